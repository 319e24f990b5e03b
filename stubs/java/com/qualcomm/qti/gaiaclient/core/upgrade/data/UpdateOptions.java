/*
 * Replacement for the GAIA client library (com.qualcomm.qti.gaiaclient.core and
 * com.qualcomm.qti.libraries.upgrade, not served): it connects to a device over GAIA on RFCOMM and
 * runs a firmware upgrade there, publishing connection states, progress and the end.
 */
package com.qualcomm.qti.gaiaclient.core.upgrade.data;

import android.net.Uri;

/** What to upgrade with: the file and the largest number of packets sent before an answer. */
public class UpdateOptions {
    private final Uri mFile;
    private final int mMaxPackets;

    private UpdateOptions(Uri file, int maxPackets) {
        mFile = file;
        mMaxPackets = maxPackets;
    }

    public static UpdateOptions getDefaultOptions(Uri file, int maxPackets) {
        return new UpdateOptions(file, maxPackets);
    }

    public Uri getFile() {
        return mFile;
    }

    public int getMaxPackets() {
        return mMaxPackets;
    }
}
