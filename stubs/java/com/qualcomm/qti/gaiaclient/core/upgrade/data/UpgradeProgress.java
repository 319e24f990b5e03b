/*
 * Replacement for the GAIA client library (com.qualcomm.qti.gaiaclient.core and
 * com.qualcomm.qti.libraries.upgrade, not served): it connects to a device over GAIA on RFCOMM and
 * runs a firmware upgrade there, publishing connection states, progress and the end.
 */
package com.qualcomm.qti.gaiaclient.core.upgrade.data;

import com.qualcomm.qti.libraries.upgrade.data.ConfirmationOptions;
import com.qualcomm.qti.libraries.upgrade.data.EndType;

/** One step of an upgrade: a state, upload progress, a confirmation asked for, or the end. */
public class UpgradeProgress {
    private final UpgradeInfoType mType;
    private UpgradeState mState;
    private double mUploadProgress;
    private UpgradeConfirmation mConfirmation;
    private ConfirmationOptions[] mOptions = new ConfirmationOptions[0];
    private EndType mEndType;

    private UpgradeProgress(UpgradeInfoType type) {
        mType = type;
    }

    public static UpgradeProgress state(UpgradeState state) {
        UpgradeProgress progress = new UpgradeProgress(UpgradeInfoType.STATE);
        progress.mState = state;
        return progress;
    }

    public static UpgradeProgress upload(double percentage) {
        UpgradeProgress progress = new UpgradeProgress(UpgradeInfoType.UPLOAD_PROGRESS);
        progress.mUploadProgress = percentage;
        return progress;
    }

    public static UpgradeProgress confirmation(UpgradeConfirmation confirmation, ConfirmationOptions... options) {
        UpgradeProgress progress = new UpgradeProgress(UpgradeInfoType.CONFIRMATION);
        progress.mConfirmation = confirmation;
        progress.mOptions = options;
        return progress;
    }

    public static UpgradeProgress end(EndType endType) {
        UpgradeProgress progress = new UpgradeProgress(UpgradeInfoType.END);
        progress.mEndType = endType;
        return progress;
    }

    public UpgradeInfoType getType() {
        return mType;
    }

    public UpgradeState getState() {
        return mState;
    }

    public double getUploadProgress() {
        return mUploadProgress;
    }

    public UpgradeConfirmation getConfirmation() {
        return mConfirmation;
    }

    public ConfirmationOptions[] getOptions() {
        return mOptions;
    }

    public EndType getEndType() {
        return mEndType;
    }
}
