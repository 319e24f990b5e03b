/*
 * Replacement for the VM upgrade library (com.qualcomm.qti.libraries.vmupgrade, not served): the
 * host side of the upgrade protocol that sends a firmware file to the device.
 */
package com.qualcomm.qti.libraries.vmupgrade;

import com.qualcomm.qti.libraries.vmupgrade.codes.ReturnCodes;

/** An upgrade failure: its type, and for an error from the device the code it sent. */
public class UpgradeError {
    public static final int NOT_READY = 1;
    public static final int PROTOCOL_EXCEPTION = 2;
    public static final int ERROR_FROM_DEVICE = 3;
    public static final int EXCEPTION = 4;
    public static final int AN_UPGRADE_IS_ALREADY_PROCESSING = 5;
    public static final int NO_FILE = 6;

    private final int mError;
    private final int mReturnCode;

    public UpgradeError(int error) {
        this(error, -1);
    }

    public UpgradeError(int error, int returnCode) {
        mError = error;
        mReturnCode = returnCode;
    }

    public int getError() {
        return mError;
    }

    public int getReturnCode() {
        return mReturnCode;
    }

    public String getString() {
        switch (mError) {
            case NOT_READY: return "The device is not ready for an upgrade.";
            case PROTOCOL_EXCEPTION: return "The device answered outside the upgrade protocol.";
            case ERROR_FROM_DEVICE: return "Error from the device: " + ReturnCodes.getReturnCodesMessage(mReturnCode);
            case EXCEPTION: return "An exception occurred during the upgrade.";
            case AN_UPGRADE_IS_ALREADY_PROCESSING: return "An upgrade is already processing.";
            case NO_FILE: return "No file to upgrade with.";
            default: return "Unknown upgrade error " + mError;
        }
    }
}
