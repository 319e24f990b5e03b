/*
 * Replacement for the GAIA library (com.qualcomm.qti.libraries.gaia, not served): GAIA packets
 * for both transports and the request and acknowledgement handling of a GAIA client.
 */
package com.qualcomm.qti.libraries.gaia.packets;

import com.qualcomm.qti.libraries.gaia.GAIA;

/** A GAIA packet: vendor, command and payload; an acknowledgement's first payload byte is its status. */
public abstract class GaiaPacket {
    final int mVendor;
    final int mCommand;
    final byte[] mPayload;

    GaiaPacket(int vendor, int command, byte[] payload) {
        mVendor = vendor;
        mCommand = command;
        mPayload = payload == null ? new byte[0] : payload;
    }

    public int getVendorId() {
        return mVendor;
    }

    /** The command without the acknowledgement flag. */
    public int getCommand() {
        return mCommand & GAIA.COMMAND_MASK;
    }

    public int getCommandId() {
        return mCommand;
    }

    public byte[] getPayload() {
        return mPayload;
    }

    public boolean isAcknowledgement() {
        return (mCommand & GAIA.ACKNOWLEDGMENT_MASK) != 0;
    }

    /** The status of an acknowledgement, -1 for other packets. */
    public int getStatus() {
        return isAcknowledgement() && mPayload.length > 0 ? mPayload[0] & 0xFF : -1;
    }

    /** The event of a notification, -1 for other packets. */
    public int getEvent() {
        return getCommand() == GAIA.COMMAND_EVENT_NOTIFICATION && mPayload.length > 0 ? mPayload[0] & 0xFF : -1;
    }

    /** The acknowledgement of this packet with the given status and value. */
    public abstract GaiaPacket createAcknowledgement(int status, byte[] value);

    /** The bytes to send on the packet's transport. */
    public abstract byte[] getBytes();

    static byte[] ackPayload(int status, byte[] value) {
        byte[] payload = new byte[1 + (value == null ? 0 : value.length)];
        payload[0] = (byte) status;
        if (value != null) {
            System.arraycopy(value, 0, payload, 1, value.length);
        }
        return payload;
    }

    static void putHeader(byte[] target, int offset, int vendor, int command) {
        target[offset] = (byte) (vendor >> 8);
        target[offset + 1] = (byte) vendor;
        target[offset + 2] = (byte) (command >> 8);
        target[offset + 3] = (byte) command;
    }

    static int u16(byte[] source, int offset) {
        return ((source[offset] & 0xFF) << 8) | (source[offset + 1] & 0xFF);
    }
}
