/*
 * Declares the native entry point for Bluetooth events with payload and address.
 */
package com.zalnoria.soundid.bluetooth;

public class SoundIdManagerJNI
{
    public static native void onBtEvent (int event, int status, String errorMessage, byte[] data, boolean announceEvent, String address);
}
