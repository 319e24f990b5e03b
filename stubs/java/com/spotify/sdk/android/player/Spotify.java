/*
 * Stand-in for the Spotify player SDK (not served): it plays nothing from any server. It runs the
 * player's side of the calls so the app's controller code runs.
 */
package com.spotify.sdk.android.player;

import android.os.Handler;
import android.os.Looper;

public class Spotify {
    /** Builds the player and hands it to the observer on the main thread, as the SDK does. */
    public static SpotifyPlayer getPlayer(final SpotifyPlayer.Builder builder, Object owner,
                                          final SpotifyPlayer.InitializationObserver observer) {
        final SpotifyPlayer player = new SpotifyPlayer(builder);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                observer.onInitialized(player);
                player.login(builder.config.accessToken);
            }
        });
        return player;
    }
}
