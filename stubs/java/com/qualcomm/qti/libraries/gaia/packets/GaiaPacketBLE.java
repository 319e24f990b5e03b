/*
 * Replacement for the GAIA library (com.qualcomm.qti.libraries.gaia, not served): GAIA packets
 * for both transports and the request and acknowledgement handling of a GAIA client.
 */
package com.qualcomm.qti.libraries.gaia.packets;

import java.util.Arrays;

/** Over GATT a packet is vendor (2 bytes), command (2 bytes), then the payload, big-endian. */
public class GaiaPacketBLE extends GaiaPacket {
    public static final int HEADER_LENGTH = 4;

    public GaiaPacketBLE(int vendor, int command) {
        this(vendor, command, null);
    }

    public GaiaPacketBLE(int vendor, int command, byte[] payload) {
        super(vendor, command, payload);
    }

    /** Parses received bytes; null when shorter than the header. */
    public static GaiaPacketBLE fromBytes(byte[] data) {
        if (data == null || data.length < HEADER_LENGTH) {
            return null;
        }
        return new GaiaPacketBLE(u16(data, 0), u16(data, 2), Arrays.copyOfRange(data, HEADER_LENGTH, data.length));
    }

    @Override
    public GaiaPacket createAcknowledgement(int status, byte[] value) {
        return new GaiaPacketBLE(mVendor, getCommand() | com.qualcomm.qti.libraries.gaia.GAIA.ACKNOWLEDGMENT_MASK, ackPayload(status, value));
    }

    @Override
    public byte[] getBytes() {
        byte[] bytes = new byte[HEADER_LENGTH + mPayload.length];
        putHeader(bytes, 0, mVendor, mCommand);
        System.arraycopy(mPayload, 0, bytes, HEADER_LENGTH, mPayload.length);
        return bytes;
    }
}
