/*
 * Static native callbacks for pausing and resuming playback, service creation and destruction, and
 * music volume changes given as current and maximum.
 */
package com.zalnoria.truefi.mobile;

public class TrueFiServiceJNI {
    static public native boolean onPausePlayback();
    static public native boolean onResumePlayback();
    static public native void onCreate();
    static public native void onDestroy();
    static public native void onVolumeChanged(int current, int maxVolume);
}
