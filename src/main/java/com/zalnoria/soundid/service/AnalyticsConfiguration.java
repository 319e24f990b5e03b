/*
 * Parcelable analytics settings: an enabled flag plus five identifier strings. The no-argument
 * constructor gives a disabled record with every identifier null, and the five-string constructor
 * gives an enabled one. The parcel constructor and writeToParcel must handle the fields in the
 * same order. equals compares the flag and every string, and toString prints them all.
 */
package com.zalnoria.soundid.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

public class AnalyticsConfiguration implements Parcelable {

    public boolean isEnabled;
    public String computerId;
    public String userAccountId;
    public String soundIdProfileId;
    public String productName;
    public String productVersion;

    /**
     * The empty configuration: analytics disabled, with every identifier null.
     */
    public AnalyticsConfiguration(){
        isEnabled = false;
        computerId = null;
        userAccountId = null;
        soundIdProfileId = null;
        productName = null;
        productVersion = null;
    }

    /**
     * The argument order (productName, productVersion, soundIdProfileId) differs from the field
     * and parcel order, so callers must pass positions carefully.
     */
    public AnalyticsConfiguration(String computerId, String userAccountId, String productName, String productVersion, String soundIdProfileId){
        isEnabled = true;
        this.computerId = computerId;
        this.userAccountId = userAccountId;
        this.soundIdProfileId = soundIdProfileId;
        this.productName = productName;
        this.productVersion = productVersion;
    }

    protected AnalyticsConfiguration(Parcel in) {
        // The boolean travels as an int, where 1 means true and any other value means false. The
        // strings are read in the same order writeToParcel writes them, with soundIdProfileId
        // before productName.
        isEnabled = in.readInt() == 1;
        computerId = in.readString();
        userAccountId = in.readString();
        soundIdProfileId = in.readString();
        productName = in.readString();
        productVersion = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(isEnabled?1:0);
        dest.writeString(computerId);
        dest.writeString(userAccountId);
        dest.writeString(soundIdProfileId);
        dest.writeString(productName);
        dest.writeString(productVersion);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AnalyticsConfiguration> CREATOR = new Creator<AnalyticsConfiguration>() {
        @Override
        public AnalyticsConfiguration createFromParcel(Parcel in) {
            return new AnalyticsConfiguration(in);
        }

        @Override
        public AnalyticsConfiguration[] newArray(int size) {
            return new AnalyticsConfiguration[size];
        }
    };

    /**
     * This takes an AnalyticsConfiguration rather than an Object, so it overloads equals and is
     * chosen only when the argument's static type is AnalyticsConfiguration. Objects.equals counts
     * two nulls as equal.
     */
    public boolean equals(AnalyticsConfiguration otherConfig){
        return  otherConfig.isEnabled == isEnabled &&
                Objects.equals(otherConfig.userAccountId, userAccountId) &&
                Objects.equals(otherConfig.computerId, computerId) &&
                Objects.equals(otherConfig.productName, productName) &&
                Objects.equals(otherConfig.productVersion, productVersion) &&
                Objects.equals(otherConfig.soundIdProfileId, soundIdProfileId);
    }


    @Override
    public String toString() {
        return "AnalyticsConfiguration{" +
                "isEnabled=" + isEnabled +
                ", computerId='" + computerId + '\'' +
                ", userAccountId='" + userAccountId + '\'' +
                ", soundIdProfileId='" + soundIdProfileId + '\'' +
                ", productName='" + productName + '\'' +
                ", productVersion='" + productVersion + '\'' +
                '}';
    }
}
