package com.zalnoria.soundid.spotify;

// native callbacks for the optional authentication process with Spotify
public class SpotifyAuthController {

    /**
     * Implemented in native code; its library must be loaded before these are called.
     */
    static public native void onSpotifyCodeReceived(String code);
    static public native void onSpotifyEvent(int event);
    static public native void onSpotifyAuthCanceled();
}
