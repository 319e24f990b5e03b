/*
 * Builds outgoing SoundID requests and parses incoming SoundID packets carried inside GAIA
 * messages. The factories create requests, and getBuffer lazily serializes them into a 4-byte
 * header (8-bit opcode, 16-bit characteristic index, 8-bit sequence) plus an optional payload.
 * fromPacket skips the leading GAIA byte, splits off the response flag, checks both indices
 * against the enum sizes, and keeps notifications raw. Responses also carry a 16-bit GATT result,
 * and read responses carry a payload. mBuffer is cached state: once a packet is received or built,
 * getBuffer returns that same array.
 */
package com.zalnoria.sdk.gaia;

import android.bluetooth.BluetoothGatt;

import com.zalnoria.sdk.eventbus.SoundIdEventBusKeys;
import com.zalnoria.sdk.utils.Packer;
import com.zalnoria.sdk.utils.Unpacker;

public class SoundIdGaiaPacket {

    static int COMMAND_HEADER_SIZE = 4;
    private static final int SOUND_ID_MIN_PAYLOAD_SIZE = 4;
    /**
     * The high bit of the opcode byte marks a response; for example, 0x81 parses as a response
     * with opcode 1.
     */
    private static final int SOUND_ID_RESPONSE_FLAG = 0x80;

    /**
     * Holds the wire form of the packet. It stays null for a new request until getBuffer builds
     * it.
     */
    byte[] mBuffer;

    private SoundIdGaiaManager.SoundIdOpcode mOpcode;
    private SoundIdGaiaManager.SoundIdCharId mCharId;
    private boolean mIsAck;
    private int mSeq;
    private int mGattResult;
    private byte[] mPayload;

    private SoundIdGaiaPacket(byte[] buffer, SoundIdGaiaManager.SoundIdOpcode opcode, SoundIdGaiaManager.SoundIdCharId charId, boolean isAck, int seq, int gattResult, byte[] payload) {
        mBuffer = buffer;
        mOpcode = opcode;
        mCharId = charId;
        mIsAck = isAck;
        mSeq = seq;
        mGattResult = gattResult;
        mPayload = payload;
    }

    public static SoundIdGaiaPacket createWriteRequest(SoundIdGaiaManager.SoundIdCharId charId, int seq, byte[] payload) {
        return new SoundIdGaiaPacket(null, SoundIdGaiaManager.SoundIdOpcode.SOUND_ID_WRITE_OPCODE, charId, false, seq, 0, payload);
    }

    public static SoundIdGaiaPacket createReadRequest(SoundIdGaiaManager.SoundIdCharId charId, int seq) {
        return new SoundIdGaiaPacket(null, SoundIdGaiaManager.SoundIdOpcode.SOUND_ID_READ_OPCODE, charId, false, seq, 0, null);
    }


    public byte[] getPayload() {
        return mPayload;
    }

    /**
     * Requests and notifications store a result of 0, which equals GATT_SUCCESS, so they also
     * report success here.
     */
    public boolean didSucceed() {
        return mGattResult == BluetoothGatt.GATT_SUCCESS;
    }

    public int getGattResult() {
        return mGattResult;
    }

    public SoundIdGaiaManager.SoundIdCharId getCharId() {
        return mCharId;
    }

    public boolean isAck() {
        return mIsAck;
    }

    public int getSeq() {
        return mSeq;
    }

    public SoundIdGaiaManager.SoundIdOpcode getOpcode() {
        return mOpcode;
    }

    /**
     * Only notifications are mapped; any other opcode or unmapped characteristic yields 0.
     */
    public int getNotificationEventBusKeyFromCharId() {
        if (mOpcode != SoundIdGaiaManager.SoundIdOpcode.SOUND_ID_NOTIFY_OPCODE) {
            return 0;
        }
        switch (mCharId) {
            case SOUND_ID_PROFILE_WRITE_STATUS_CHAR_ID:
                return SoundIdEventBusKeys.SOUNDID_NOTIFY_PROFILE_WRITE_STATUS;
            default:
                return 0;
        }
    }

    public byte[] getBuffer() {

        if (mBuffer != null) {
            return mBuffer;
        }
        // An ack has no wire form here, so null tells the caller there is nothing to send.
        if (mIsAck) {
            return null;
        }

        if (mOpcode == SoundIdGaiaManager.SoundIdOpcode.SOUND_ID_NOTIFY_OPCODE){
            return null; // notification cannot be sent
        }

        // A 3-byte write payload gives a 7-byte buffer, and a read request gives just the 4-byte
        // header.
        byte[] buffer = new byte[COMMAND_HEADER_SIZE + (mPayload == null ? 0 : mPayload.length)];

        Packer p = new Packer(buffer);
        // Enum ordinals go on the wire, so reordering SoundIdOpcode or SoundIdCharId changes the
        // protocol.
        p.packU8(mOpcode.ordinal());
        p.packU16(mCharId.ordinal());
        p.packU8(mSeq);

        if (mPayload != null) {
            p.packBuffer(mPayload);
        }
        mBuffer = buffer;
        return mBuffer;
    }

    /**
     * Returns null for input that is too short, an unknown opcode or characteristic, a
     * non-notification that is not a response, or trailing bytes.
     */
    public static SoundIdGaiaPacket fromPacket(byte[] buffer) {
        // The header follows the GAIA status or event byte.
        if (buffer.length < 1 + SOUND_ID_MIN_PAYLOAD_SIZE) {  // nothing to do here
            return null;
        }

        // unpack data from the buffer, starting after the first byte
        Unpacker u = new Unpacker(buffer, 1);

        int opCode = u.unpackU8();
        boolean isResponse = (opCode & SOUND_ID_RESPONSE_FLAG) == SOUND_ID_RESPONSE_FLAG;
        // The flag must be cleared before the range check, or every response would fail as an
        // invalid opcode.
        opCode &= (~SOUND_ID_RESPONSE_FLAG);


        if (opCode >= SoundIdGaiaManager.SoundIdOpcode.values().length || opCode < 0) {
            return null; //not valid value
        }

        SoundIdGaiaManager.SoundIdOpcode op = SoundIdGaiaManager.SoundIdOpcode.values()[opCode];

        int charIdIndex = u.unpackU16();

        if (charIdIndex >= SoundIdGaiaManager.SoundIdCharId.values().length || charIdIndex < 0) {
            return null; //not valid value
        }

        int seq = u.unpackU8();

        // A notification keeps everything after the header as its payload, with a result of 0 and
        // the flag bit stored as isAck.
        if (op == SoundIdGaiaManager.SoundIdOpcode.SOUND_ID_NOTIFY_OPCODE) {
            return new SoundIdGaiaPacket(buffer,
                    op,
                    SoundIdGaiaManager.SoundIdCharId.values()[charIdIndex],
                    isResponse,
                    seq,
                    0,
                    u.unpackRestAsBuffer()); //do not parse it further, this is not a command
        }


        if (!isResponse) {
            return null;
        }

        int gattResult = u.unpackU16();
        byte[] payload = null;
        // Only read responses take a payload, so a write response with extra bytes leaves the
        // unpacker unfinished and is rejected below.
        if (op == SoundIdGaiaManager.SoundIdOpcode.SOUND_ID_READ_OPCODE) {
            payload = u.unpackRestAsBuffer();
        }

        if (!u.isFinished()) {
            return null;
        }
        return new SoundIdGaiaPacket(buffer, op, SoundIdGaiaManager.SoundIdCharId.values()[charIdIndex], isResponse, seq, gattResult, payload);
    }


}
