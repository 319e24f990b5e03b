/*
 * Writes integers of one, two or four bytes and raw byte arrays one after another into a
 * caller-supplied array, advancing a shared write position from index zero.
 */
package com.zalnoria.sdk.utils;

public class Packer {

    byte[] mData;
    int mProgress;

    public Packer(byte[] targetBuffer) {
        mData = targetBuffer;
        mProgress = 0;
    }

    boolean isFinished() {
        return mData.length == mProgress;
    }

    public void packU8(int value) {
        copyInto(value, 1);
    }

    public void packU16(int value) {
        copyInto(value, 2);
    }

    void packU32(int value) {
        copyInto(value, 4);
    }

    /**
     * Room is checked before writing, so an oversized value throws and leaves buffer and position
     * unchanged; with 3 bytes left, packU32 is rejected.
     */
    void copyInto(int value, int sizeInBytes) {
        if (sizeInBytes > mData.length - mProgress) {
            throw new IndexOutOfBoundsException("Run out of space in target buffer");
        }

        Utils.copyIntIntoByteArray(value, this.mData, mProgress, sizeInBytes, true);

        mProgress += sizeInBytes;
    }

    public void packBuffer(byte[] value) {
        if (value.length > mData.length - mProgress) {
            throw new IndexOutOfBoundsException("Run out of space in target buffer");
        }

        System.arraycopy(value, 0, mData, mProgress, value.length);

        mProgress += value.length;
    }
}
