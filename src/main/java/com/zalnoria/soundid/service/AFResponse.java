/*
 * Parcelable pair of float arrays, frequencies and magnitudes, that can be sent between processes.
 * Both directions handle frequencies first, then magnitudes. The constructors keep the given
 * arrays by reference, and the getters return them without copying.
 */
package com.zalnoria.soundid.service;

import android.os.Parcel;
import android.os.Parcelable;

public class AFResponse  implements Parcelable {

    private float[] freq;
    private float[] mag;

    public AFResponse(float [] f, float[] m){
        freq = f;
        mag = m;
    }

    /**
     * The read order must match writeToParcel, and a null array written by writeFloatArray comes
     * back as null.
     */
    protected AFResponse(Parcel in) {
        freq = in.createFloatArray();
        mag = in.createFloatArray();
    }


    public float[] getFrequencies(){
        return freq;
    }
    public float[] getMagnitudes(){
        return mag;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloatArray(freq);
        dest.writeFloatArray(mag);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AFResponse> CREATOR = new Creator<AFResponse>() {
        @Override
        public AFResponse createFromParcel(Parcel in) {
            return new AFResponse(in);
        }

        @Override
        public AFResponse[] newArray(int size) {
            return new AFResponse[size];
        }
    };
}
