/*
 * Declares native entry points for Spotify authorization results: an event code, a received
 * authorization code, or cancellation.
 */
package com.zalnoria.truefi.mobile;

public class SpotifyAuthController {
    public static native void onSpotifyEvent(int eventCode);

    public static native void onSpotifyCodeReceived(String code);

    public static native void onSpotifyAuthCanceled();
}
