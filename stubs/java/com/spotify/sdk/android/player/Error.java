/*
 * Stand-in for the Spotify player SDK (not served): it plays nothing from any server. It runs the
 * player's side of the calls so the app's controller code runs.
 */
package com.spotify.sdk.android.player;

public enum Error {
    kSpErrorOk,
    kSpErrorFailed,
    kSpErrorNotLoggedIn,
    kSpErrorAPIRateLimited,
    kSpErrorLoginBadCredentials
}
