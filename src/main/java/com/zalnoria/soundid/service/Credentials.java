/*
 * Parcelable user record with a name and an optional subscription end date. The date is sent as
 * epoch milliseconds, with -1 standing for null, and the only constructor reads from a Parcel.
 */
package com.zalnoria.soundid.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Credentials implements Parcelable {

    public String userName;
    public Date subscriptionEndPeriod;

    protected Credentials(Parcel in) {
        userName = in.readString();
        long subscriptionEndMillis = in.readLong();
        // A Date exactly -1 ms from the epoch would also come back as null, since that value is
        // the null marker.
        subscriptionEndPeriod =  subscriptionEndMillis == -1 ? null : new Date(subscriptionEndMillis);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userName);
        dest.writeLong(subscriptionEndPeriod != null ? subscriptionEndPeriod.getTime() : -1);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Credentials> CREATOR = new Creator<Credentials>() {
        @Override
        public Credentials createFromParcel(Parcel in) {
            return new Credentials(in);
        }

        @Override
        public Credentials[] newArray(int size) {
            return new Credentials[size];
        }
    };
}
