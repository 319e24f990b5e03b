/*
 * Reads integers of one, two or four bytes in sequence from a byte array, starting at a
 * caller-given offset and advancing a shared read position.
 */
package com.zalnoria.sdk.utils;

public class Unpacker {

    byte[] mData;
    int mProgress;

    public Unpacker(byte[] data, int offset) {
        mData = data;
        mProgress = offset;
    }

    public boolean isFinished() {
        return mData.length == mProgress;
    }

    public int unpackU8() {
        return readFrom(1);
    }

    public int unpackU16() {
        return readFrom(2);
    }

    int unpackU32() {
        return readFrom(4);
    }

    /**
     * Copies everything from the current position to the end and moves the position there, so
     * isFinished becomes true; returns an empty array when nothing remains.
     */
    public byte[] unpackRestAsBuffer() {
        byte[] res = new byte[mData.length-mProgress];
        System.arraycopy(mData, mProgress, res, 0, res.length);

        mProgress += res.length;

        return res;

    }

    int readFrom(int sizeInBytes) {
        if (sizeInBytes > mData.length - mProgress) {
            throw new IndexOutOfBoundsException("Run out of space in target buffer");
        }

        int res = Utils.extractIntFromByteArray(mData, mProgress, sizeInBytes, true);

        mProgress += sizeInBytes;

        return res;
    }
}
