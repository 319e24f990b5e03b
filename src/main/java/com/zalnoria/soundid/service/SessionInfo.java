/*
 * Carries one audio session's id, owning package, app name and started flag between processes as a
 * Parcelable. writeToParcel flattens the four fields, and CREATOR rebuilds an object from them
 * through the protected Parcel constructor.
 */
package com.zalnoria.soundid.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One audio session that SoundID personalizes: its id, the app it belongs to, and whether its
 * effect control session has started.
 */
public class SessionInfo implements Parcelable {

    public int sessionId;
    public String packageName;
    public String appName;
    public boolean isStarted;

    public SessionInfo(int sessionId, String packageName, String appName, boolean isStarted) {
        this.sessionId = sessionId;
        this.packageName = packageName;
        this.appName = appName;
        this.isStarted = isStarted;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Reordering one side without
     * the other shifts every later field.
     */
    protected SessionInfo(Parcel in) {
        sessionId = in.readInt();
        packageName = in.readString();
        appName = in.readString();
        // The flag travels as one byte, 1 for true and 0 for false; any nonzero byte reads back as
        // true.
        isStarted = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(sessionId);
        dest.writeString(packageName);
        dest.writeString(appName);
        dest.writeByte((byte) (isStarted ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SessionInfo> CREATOR = new Creator<SessionInfo>() {
        @Override
        public SessionInfo createFromParcel(Parcel in) {
            return new SessionInfo(in);
        }

        @Override
        public SessionInfo[] newArray(int size) {
            return new SessionInfo[size];
        }
    };
}
