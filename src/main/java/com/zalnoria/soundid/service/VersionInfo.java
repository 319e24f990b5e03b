package com.zalnoria.soundid.service;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Sent across the AIDL interface. The field order in writeToParcel and VersionInfo(Parcel) must
 * match.
 */
public class VersionInfo implements Parcelable {

    public String serviceVersion;
    public String effectVersion;
    public String buildName;

    //- parcelable

    public static final Parcelable.Creator<VersionInfo> CREATOR =
            new Parcelable.Creator<VersionInfo>() {
                public VersionInfo createFromParcel(Parcel in) {
                    return new VersionInfo(in);
               }

                public VersionInfo[] newArray(int size) {
                    return new VersionInfo[size];
                }
            };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(serviceVersion);
        dest.writeString(effectVersion);
		dest.writeString(buildName);
		// do not forget to update VersionInfo(Parcel) because fields must be parcelled in the same order
	}

	// non-numeric parts count as 0
	private static int strToInt(String s) {
		int v = 0;
		try { v = Integer.parseInt(s); }
		catch(NumberFormatException e) { v = 0; }
		return v;
	}

	// Negative value means s0 < s1, zero means versions are equal, positive means s0 > s1
	public static int CompareVersions(String s0, String s1) {
		String[] parts0 = (s0 != null) ? s0.split("\\.") : new String[0];
		String[] parts1 = (s1 != null) ? s1.split("\\.") : new String[0];
		for (int k = 0; k < Math.min(parts0.length, parts1.length); k++) {
			int v0 = strToInt(parts0[k]), v1 = strToInt(parts1[k]);
			int cmp = Integer.compare(v0, v1);
			if (cmp != 0)
				return cmp;
		}
		return Integer.compare(parts0.length, parts1.length);
	}

    public VersionInfo(String serviceVersion, String effectVersion, String buildName) {
        this.serviceVersion = serviceVersion;
        this.effectVersion = effectVersion;
        this.buildName = buildName;
	}

    protected VersionInfo(Parcel in) {
        serviceVersion = in.readString();
        effectVersion = in.readString();
		// expect another string if the version is at least 1.0.7

		if (CompareVersions(serviceVersion, "1.0.7") >= 0)
			buildName = in.readString();
		// do not forget to update writeToParcel() because fields must be parcelled in the same order
    }

}
