package com.zalnoria.sdk.utils;

/**
 * Byte-order helpers for the SoundID packets, which travel inside big-endian GAIA frames.
 */
public class Utils {

    /**
     * Writes the low sizeInBytes bytes of value into target at offset; with msbFirst the most
     * significant of them comes first.
     */
    public static void copyIntIntoByteArray(int value, byte[] target, int offset, int sizeInBytes, boolean msbFirst) {
        for (int i = 0; i < sizeInBytes; i++) {
            int shift = msbFirst ? (sizeInBytes - 1 - i) * 8 : i * 8;
            target[offset + i] = (byte) (value >>> shift);
        }
    }

    /**
     * Reads sizeInBytes bytes of source at offset as an unsigned value; with msbFirst the first
     * byte is the most significant.
     */
    public static int extractIntFromByteArray(byte[] source, int offset, int sizeInBytes, boolean msbFirst) {
        int result = 0;
        for (int i = 0; i < sizeInBytes; i++) {
            int shift = msbFirst ? (sizeInBytes - 1 - i) * 8 : i * 8;
            result |= (source[offset + i] & 0xFF) << shift;
        }
        return result;
    }
}
