/*
 * Adds an extra value of any type T to the base event result. Only the four-argument constructor
 * and setExtraData set it, so it is null otherwise.
 */
package com.zalnoria.sdk.eventbus;

import android.os.Bundle;

@SuppressWarnings({"unused", "WeakerAccess"})
public class SoundIdEvent<T> extends EventBusCallBaseCallback {

    private T mExtraData;

    public SoundIdEvent(boolean success, int responseCode) {
        super(success, responseCode);
    }

    public SoundIdEvent(boolean success, int responseCode, byte[] data) {
        super(success, responseCode, data);
    }

    public SoundIdEvent(boolean success, int responseCode, Bundle bundle) {
        super(success, responseCode, bundle);
    }

    // Chains through the byte-array constructor, so mBundle stays null.
    public SoundIdEvent(boolean success, int responseCode, byte[] data, T extraData) {
        this(success, responseCode, data);
        mExtraData = extraData;
    }

    public T getExtraData() {
        return mExtraData;
    }

    public void setExtraData(T extraData) {
        mExtraData = extraData;
    }
}
