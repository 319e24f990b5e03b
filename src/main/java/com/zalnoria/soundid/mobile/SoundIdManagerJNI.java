package com.zalnoria.soundid.mobile;

/**
 * JNI wrapper methods for device's core functionalities.
 */
public class SoundIdManagerJNI {

    // Native methods for C++ API.
    static native void onBtEvent(int messageType, int RFCommChannel, String serviceUUID, byte[] serviceUUIDData, boolean success, String data);
}
