package com.zalnoria.soundid.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

/**
 * Carries a Handler.Callback to the audio effect service. In the same process the callback itself
 * is used; across processes it travels as a Messenger, and the messages it handles are sent back
 * to the callback on the main thread of the process that made it.
 */
public class ListenerCallback implements Parcelable {

    private static final String TAG = "ListenerCallback";

    private final Handler.Callback callback;

    public ListenerCallback(Handler.Callback callback) {
        this.callback = callback;
    }

    protected ListenerCallback(Parcel in) {
        final Messenger messenger = Messenger.readMessengerOrNullFromParcel(in);
        callback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    messenger.send(Message.obtain(msg));
                } catch (RemoteException e) {
                    Log.e(TAG, "Could not send the message back", e);
                }
                return true;
            }
        };
    }

    public Handler.Callback getCallback() {
        return callback;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Messenger.writeMessengerOrNullToParcel(new Messenger(new Handler(Looper.getMainLooper(), callback)), dest);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ListenerCallback> CREATOR = new Creator<ListenerCallback>() {
        @Override
        public ListenerCallback createFromParcel(Parcel in) {
            return new ListenerCallback(in);
        }

        @Override
        public ListenerCallback[] newArray(int size) {
            return new ListenerCallback[size];
        }
    };
}
