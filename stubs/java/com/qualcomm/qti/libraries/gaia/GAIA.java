/*
 * Replacement for the GAIA library (com.qualcomm.qti.libraries.gaia, not served): GAIA packets
 * for both transports and the request and acknowledgement handling of a GAIA client.
 */
package com.qualcomm.qti.libraries.gaia;

/** GAIA protocol values. */
public final class GAIA {
    public static final int ACKNOWLEDGMENT_MASK = 0x8000;
    public static final int COMMAND_MASK = 0x7FFF;
    public static final int COMMAND_REGISTER_NOTIFICATION = 0x4001;
    public static final int COMMAND_EVENT_NOTIFICATION = 0x4003;
    public static final int VENDOR_QUALCOMM = 0x000A;

    /** Acknowledgement status: the first payload byte of an acknowledgement. */
    public static final int SUCCESS = 0;
    public static final int NOT_SUPPORTED = 1;
    public static final int INCORRECT_STATE = 6;

    public static final int TRANSPORT_BLE = 0;
    public static final int TRANSPORT_BR_EDR = 1;

    private GAIA() {
    }
}
