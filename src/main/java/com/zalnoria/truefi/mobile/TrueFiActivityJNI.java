/*
 * Declares static native methods for activity pause and resume, captured URIs, Facebook and Google
 * login results, and requests to pause or resume playback.
 */
package com.zalnoria.truefi.mobile;

public class TrueFiActivityJNI {
    static public native void onActivityPaused();
    static public native void onActivityResumed();

    static public native boolean onUriCaptured(String uri);

    static public native void onFacebookLoginSuccess(String token);
    static public native void onFacebookLoginFailure(String error, boolean cancelled);

    static public native void onGoogleLoginSuccess(String token);
    static public native void onGoogleLoginFailure(String error, boolean cancelled);

    static public native boolean onPausePlayback();
    static public native boolean onResumePlayback();
}
