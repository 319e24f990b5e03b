/*
 * Replacement for the GAIA library (com.qualcomm.qti.libraries.gaia, not served): GAIA packets
 * for both transports and the request and acknowledgement handling of a GAIA client.
 */
package com.qualcomm.qti.libraries.gaia.packets;

import com.qualcomm.qti.libraries.gaia.GAIA;

import java.util.Arrays;

/**
 * Over RFCOMM a packet is framed: start of frame 0xFF, version 1, flags (bit 0: a checksum byte
 * follows), payload length, vendor (2 bytes), command (2 bytes), payload, then the optional
 * checksum, the XOR of every byte before it.
 */
public class GaiaPacketBREDR extends GaiaPacket {
    public static final int SOF = 0xFF;
    public static final int VERSION = 1;
    public static final int FLAG_CHECKSUM = 0x01;
    public static final int HEADER_LENGTH = 8;
    public static final int MAX_PAYLOAD = 254;

    private final boolean mChecksum;

    public GaiaPacketBREDR(int vendor, int command, boolean checksum) {
        this(vendor, command, null, checksum);
    }

    public GaiaPacketBREDR(int vendor, int command, byte[] payload, boolean checksum) {
        super(vendor, command, payload);
        mChecksum = checksum;
    }

    /**
     * The length of the frame that starts at offset, or 0 while its header is incomplete; -1 when
     * the bytes there are no frame.
     */
    public static int frameLength(byte[] data, int offset, int available) {
        if (available < 1) {
            return 0;
        }
        if ((data[offset] & 0xFF) != SOF) {
            return -1;
        }
        if (available < 4) {
            return 0;
        }
        return HEADER_LENGTH + (data[offset + 3] & 0xFF) + ((data[offset + 2] & FLAG_CHECKSUM) != 0 ? 1 : 0);
    }

    /** Parses one whole frame; null when it is malformed or its checksum is wrong. */
    public static GaiaPacketBREDR fromBytes(byte[] frame) {
        int length = frameLength(frame, 0, frame.length);
        if (length <= 0 || frame.length != length || (frame[1] & 0xFF) != VERSION) {
            return null;
        }
        boolean checksum = (frame[2] & FLAG_CHECKSUM) != 0;
        if (checksum && xor(frame, length - 1) != frame[length - 1]) {
            return null;
        }
        int payloadLength = frame[3] & 0xFF;
        return new GaiaPacketBREDR(u16(frame, 4), u16(frame, 6),
                Arrays.copyOfRange(frame, HEADER_LENGTH, HEADER_LENGTH + payloadLength), checksum);
    }

    @Override
    public GaiaPacket createAcknowledgement(int status, byte[] value) {
        return new GaiaPacketBREDR(mVendor, getCommand() | GAIA.ACKNOWLEDGMENT_MASK, ackPayload(status, value), mChecksum);
    }

    @Override
    public byte[] getBytes() {
        if (mPayload.length > MAX_PAYLOAD) {
            throw new IllegalArgumentException("GAIA payload longer than " + MAX_PAYLOAD);
        }
        byte[] bytes = new byte[HEADER_LENGTH + mPayload.length + (mChecksum ? 1 : 0)];
        bytes[0] = (byte) SOF;
        bytes[1] = VERSION;
        bytes[2] = (byte) (mChecksum ? FLAG_CHECKSUM : 0);
        bytes[3] = (byte) mPayload.length;
        putHeader(bytes, 4, mVendor, mCommand);
        System.arraycopy(mPayload, 0, bytes, HEADER_LENGTH, mPayload.length);
        if (mChecksum) {
            bytes[bytes.length - 1] = xor(bytes, bytes.length - 1);
        }
        return bytes;
    }

    private static byte xor(byte[] data, int length) {
        byte result = 0;
        for (int i = 0; i < length; i++) {
            result ^= data[i];
        }
        return result;
    }
}
