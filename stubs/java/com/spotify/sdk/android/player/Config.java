/*
 * Stand-in for the Spotify player SDK (not served): it plays nothing from any server. It runs the
 * player's side of the calls so the app's controller code runs.
 */
package com.spotify.sdk.android.player;

import android.content.Context;

public class Config {
    final Context context;
    final String accessToken;
    final String clientId;

    public Config(Context context, String accessToken, String clientId) {
        this.context = context;
        this.accessToken = accessToken;
        this.clientId = clientId;
    }
}
