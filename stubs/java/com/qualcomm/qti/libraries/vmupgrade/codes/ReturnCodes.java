/*
 * Replacement for the VM upgrade library (com.qualcomm.qti.libraries.vmupgrade, not served): the
 * host side of the upgrade protocol that sends a firmware file to the device.
 */
package com.qualcomm.qti.libraries.vmupgrade.codes;

/** The error codes a device sends in an error indication. */
public final class ReturnCodes {
    public static final int SUCCESS = 0x00;
    public static final int ERROR_UNKNOWN_ID = 0x11;
    public static final int ERROR_WRONG_LENGTH = 0x13;
    public static final int ERROR_INVALID_SYNC_ID = 0x16;
    public static final int ERROR_BATTERY_LOW = 0x21;
    public static final int ERROR_PARTITION_HEADER = 0x30;
    public static final int ERROR_FILE_TOO_BIG = 0x3B;

    private ReturnCodes() {
    }

    public static String getReturnCodesMessage(int code) {
        switch (code) {
            case SUCCESS: return "Success";
            case ERROR_UNKNOWN_ID: return "Unknown identifier";
            case ERROR_WRONG_LENGTH: return "Wrong length";
            case ERROR_INVALID_SYNC_ID: return "Invalid synchronisation identifier";
            case ERROR_BATTERY_LOW: return "Battery too low";
            case ERROR_PARTITION_HEADER: return "Invalid upgrade file header";
            case ERROR_FILE_TOO_BIG: return "File too big";
            default: return String.format("Unknown return code 0x%02X", code);
        }
    }
}
