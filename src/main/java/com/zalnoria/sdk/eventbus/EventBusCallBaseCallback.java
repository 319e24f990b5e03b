/*
 * Carries the outcome of an event: a success flag and an integer response code, plus an optional
 * payload as raw bytes or as a Bundle. Instances stay mutable, so any holder can change every
 * field after construction.
 */
package com.zalnoria.sdk.eventbus;

import android.os.Bundle;

@SuppressWarnings({"WeakerAccess", "unused"})
/*package*/class EventBusCallBaseCallback {

    private boolean mSuccess;
    private int mResponseCode;

    // Each constructor fills at most one of these two payloads; the other stays null until its
    // setter is called.
    private byte[] mData;
    private Bundle mBundle;

    public EventBusCallBaseCallback(boolean success, int responseCode) {
        mSuccess = success;
        mResponseCode = responseCode;
    }

    public EventBusCallBaseCallback(boolean success, int responseCode, byte[] data) {
        this(success, responseCode);
        mData = data;
    }

    /**
     * Keeps publishing information inside @{@link Bundle} object.
     *
     * @param success
     * @param responseCode
     * @param bundle
     */
    public EventBusCallBaseCallback(boolean success, int responseCode, Bundle bundle) {
        // Chains to the two-argument constructor, so mData stays null here.
        this(success, responseCode);
        mBundle = bundle;
    }

    public byte[] getData() {
        return mData;
    }

    public void setData(byte[] data) {
        mData = data;
    }

    public Bundle getBundle() {
        return mBundle;
    }

    public void setBundle(Bundle bundle) {
        mBundle = bundle;
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public void setResponseCode(int responseCode) {
        mResponseCode = responseCode;
    }

    public boolean hasSuccess() {
        return mSuccess;
    }

    public void setSuccess(boolean success) {
        mSuccess = success;
    }
}
