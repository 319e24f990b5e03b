/*
 * Parcelable configuration that holds a name and either an opaque effect byte array or a pair of
 * left and right AFResponse curves. writeToParcel sends each null as an empty placeholder, and the
 * parcel constructor turns those empty values back into null. After reading, a record that has
 * both forms, only one curve, or no name keeps only its name. isEmpty then reports such a record
 * as empty.
 */
package com.zalnoria.soundid.service;

import android.os.Parcel;
import android.os.Parcelable;

public class Configuration implements Parcelable {

    public String name;
    public byte[] effectConfiguration;
    public AFResponse left;
    public AFResponse right;

    public Configuration(){
        name = null;
        effectConfiguration = null;
        left = null;
        right = null;
    }

    public Configuration(String name, AFResponse left, AFResponse right){
        this.name = name;
        this.effectConfiguration = null;
        this.left = left;
        this.right = right;
    }

    public Configuration(String name, byte[] effectConfiguration){
        this.name = name;
        this.effectConfiguration = effectConfiguration;
        this.left = null;
        this.right = null;
    }

    /**
     * Empty when there is no name or when neither form is complete. For example, a name with
     * effectConfiguration null, left set and right null gives true. A name with a byte array gives
     * false whatever the curves hold.
     */
    public boolean isEmpty() {
        return name == null || (effectConfiguration == null && (left == null || right == null));
    }

    protected Configuration(Parcel in) {
        name = in.readString();
        effectConfiguration = in.createByteArray();
        // readValue can rebuild an AFResponse because writeValue records its Parcelable type, and
        // this class loader lets it find AFResponse.
        left = (AFResponse) in.readValue(AFResponse.class.getClassLoader());
        right = (AFResponse) in.readValue(AFResponse.class.getClassLoader());

        // empty values in the parcel stand for null
        if(effectConfiguration.length == 0) {
            effectConfiguration = null;
        }
        // Only the frequencies decide emptiness, so a response with no frequencies reads back as
        // null whatever its magnitudes hold.
        if(left.getFrequencies().length == 0) {
            left = null;
        }
        if(right.getFrequencies().length == 0) {
            right = null;
        }

        // drop inconsistent configurations
        if (name == null || name.isEmpty() ||
                ((effectConfiguration != null && (left != null || right != null)) || ((left == null) ^ (right == null)))) {
            // Reached when the name is null or empty, when a byte array and a curve are both
            // present, or when exactly one curve is present (the XOR). The name itself is kept.
            effectConfiguration = null;
            left = null;
            right = null;
        }
    }

    @Override
    public String toString() {

        // Each array is summarised by its last element only, so frequencies {20, 1000, 20000} show
        // as 20000.0. A missing or zero-length array prints as empty, and a null name prints as
        // null.
        String configString = name;
        if(left != null && left.getFrequencies() != null && left.getFrequencies().length > 0) {
            configString += ", left frequencies " +left.getFrequencies()[left.getFrequencies().length-1];
        } else {
            configString += ", left frequencies are empty";
        }
        if(left != null && left.getMagnitudes() != null && left.getMagnitudes().length > 0) {
            configString += ", left magnitudes " +left.getMagnitudes()[left.getMagnitudes().length-1];
        } else {
            configString += ", left magnitudes are empty";
        }

        if(right != null && right.getFrequencies() != null && right.getFrequencies().length > 0) {
            configString += ", right frequencies " +right.getFrequencies()[right.getFrequencies().length-1];
        } else {
            configString += ", right frequencies are empty";
        }
        if(right != null && right.getMagnitudes() != null && right.getMagnitudes().length > 0) {
            configString += ", right magnitudes " +right.getMagnitudes()[right.getMagnitudes().length-1];
        } else {
            configString += ", right magnitudes are empty";
        }

        if(effectConfiguration != null && effectConfiguration.length > 0) {
            configString += ", effectConfiguration " + effectConfiguration[effectConfiguration.length-1];
        } else {
            configString += ", effectConfiguration is empty";
        }

        return configString;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        // write an empty array instead of null
        dest.writeByteArray(effectConfiguration == null ? new byte[]{} : effectConfiguration);
        // write an empty response instead of null
        dest.writeValue(left == null ? new AFResponse(new float[]{}, new float[]{}) : left);
        dest.writeValue(right == null ? new AFResponse(new float[]{}, new float[]{}) : right);
    }


    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Configuration> CREATOR = new Creator<Configuration>() {
        @Override
        public Configuration createFromParcel(Parcel in) {
            return new Configuration(in);
        }

        @Override
        public Configuration[] newArray(int size) {
            return new Configuration[size];
        }
    };
}
