/*
 * Stand-in for the Spotify player SDK (not served): it plays nothing from any server. It runs the
 * player's side of the calls so the app's controller code runs.
 */
package com.spotify.sdk.android.player;

public interface ConnectionStateCallback {
    void onLoggedIn();

    void onLoggedOut();

    void onLoginFailed(Error error);

    void onTemporaryError();

    void onConnectionMessage(String message);
}
