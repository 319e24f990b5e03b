/*
 * Replacement for the VM upgrade library (com.qualcomm.qti.libraries.vmupgrade, not served): the
 * host side of the upgrade protocol that sends a firmware file to the device.
 */
package com.qualcomm.qti.libraries.vmupgrade;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Runs an upgrade: synchronises with the device, starts, sends the bytes the device asks for,
 * asks the user to confirm the end of the transfer and the commit, and reports steps, progress,
 * errors and completion. Upgrade messages are an opcode, a 2-byte length and their data.
 */
public class UpgradeManager {
    // host to device
    public static final int START_REQ = 0x01, DATA = 0x04, ABORT_REQ = 0x07, TRANSFER_COMPLETE_RES = 0x0C,
            COMMIT_CFM = 0x10, SYNC_REQ = 0x13, START_DATA_REQ = 0x15, IS_VALIDATION_DONE_REQ = 0x16,
            ERROR_WARN_RES = 0x1F;
    // device to host
    public static final int START_CFM = 0x02, DATA_BYTES_REQ = 0x03, ABORT_CFM = 0x08, TRANSFER_COMPLETE_IND = 0x0B,
            COMMIT_REQ = 0x0F, ERROR_WARN_IND = 0x11, COMPLETE_IND = 0x12, SYNC_CFM = 0x14;

    /** Steps, as the resume points of the protocol. */
    public static final int STEP_DATA_TRANSFER = 0, STEP_VALIDATION = 1, STEP_TRANSFER_COMPLETE = 2,
            STEP_IN_PROGRESS = 3, STEP_COMMIT = 4;
    /** What the user is asked to confirm. */
    public static final int CONFIRMATION_TRANSFER_COMPLETE = 0, CONFIRMATION_COMMIT = 1, CONFIRMATION_BATTERY_LOW = 4;
    /** The start status of a device whose battery is too low to upgrade. */
    public static final int START_STATUS_BATTERY_LOW = 0x09;

    /** What the upgrade needs from its owner. */
    public interface UpgradeListener {
        void sendUpgradePacket(byte[] packet);

        void onStepChanged(int step);

        void onProgress(double percentage);

        void askConfirmation(int type);

        void onError(UpgradeError error);

        /** silentCommit: the device commits the upgrade itself when it next restarts. */
        void onUpgradeFinished(boolean silentCommit);

        void onUpgradeAborted();
    }

    private final UpgradeListener mListener;
    private byte[] mFile;
    private int mMaxData = 16;
    private boolean mUpgrading;

    public UpgradeManager(UpgradeListener listener) {
        mListener = listener;
    }

    public void setFile(File file) {
        try {
            mFile = file == null ? null : Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            mFile = null;
        }
    }

    /** The largest number of file bytes one DATA message carries. */
    public void setMaxDataLength(int length) {
        mMaxData = Math.max(1, length);
    }

    public boolean isUpgrading() {
        return mUpgrading;
    }

    public void startUpgrade() {
        if (mUpgrading) {
            mListener.onError(new UpgradeError(UpgradeError.AN_UPGRADE_IS_ALREADY_PROCESSING));
            return;
        }
        if (mFile == null) {
            mListener.onError(new UpgradeError(UpgradeError.NO_FILE));
            return;
        }
        mUpgrading = true;
        byte[] id = Arrays.copyOf(Integer.toHexString(Arrays.hashCode(mFile)).getBytes(), 4);
        send(SYNC_REQ, id);
    }

    public void abortUpgrade() {
        if (mUpgrading) {
            send(ABORT_REQ, new byte[0]);
        }
    }

    public void sendConfirmation(int type, boolean confirm) {
        if (!mUpgrading) {
            return;
        }
        if (!confirm) {
            send(ABORT_REQ, new byte[0]);
        } else if (type == CONFIRMATION_TRANSFER_COMPLETE) {
            mListener.onStepChanged(STEP_IN_PROGRESS);
            send(TRANSFER_COMPLETE_RES, new byte[]{0});
        } else if (type == CONFIRMATION_COMMIT) {
            send(COMMIT_CFM, new byte[]{0});
        } else if (type == CONFIRMATION_BATTERY_LOW) {
            send(START_REQ, new byte[0]);
        }
    }

    /** Takes one upgrade message from the device. */
    public void receiveUpgradeMessage(byte[] message) {
        if (!mUpgrading) {
            return;
        }
        if (message.length < 3 || ((message[1] & 0xFF) << 8 | (message[2] & 0xFF)) != message.length - 3) {
            fail(new UpgradeError(UpgradeError.PROTOCOL_EXCEPTION));
            return;
        }
        byte[] data = Arrays.copyOfRange(message, 3, message.length);
        switch (message[0] & 0xFF) {
            case SYNC_CFM:
                send(START_REQ, new byte[0]);
                break;
            case START_CFM:
                if (data.length > 0 && data[0] == START_STATUS_BATTERY_LOW) {
                    mListener.askConfirmation(CONFIRMATION_BATTERY_LOW);
                    return;
                }
                if (data.length < 1 || data[0] != 0) {
                    fail(new UpgradeError(UpgradeError.NOT_READY));
                    return;
                }
                mListener.onStepChanged(STEP_DATA_TRANSFER);
                send(START_DATA_REQ, new byte[0]);
                break;
            case DATA_BYTES_REQ:
                sendData(u32(data, 0), u32(data, 4));
                break;
            case TRANSFER_COMPLETE_IND:
                mListener.onStepChanged(STEP_TRANSFER_COMPLETE);
                mListener.askConfirmation(CONFIRMATION_TRANSFER_COMPLETE);
                break;
            case COMMIT_REQ:
                mListener.onStepChanged(STEP_COMMIT);
                mListener.askConfirmation(CONFIRMATION_COMMIT);
                break;
            case COMPLETE_IND:
                mUpgrading = false;
                mListener.onUpgradeFinished(data.length > 0 && data[0] == 1);
                break;
            case ABORT_CFM:
                mUpgrading = false;
                mListener.onUpgradeAborted();
                break;
            case ERROR_WARN_IND:
                int code = data.length >= 2 ? ((data[0] & 0xFF) << 8 | (data[1] & 0xFF)) : -1;
                send(ERROR_WARN_RES, Arrays.copyOf(data, 2));
                fail(new UpgradeError(UpgradeError.ERROR_FROM_DEVICE, code));
                break;
            default:
                fail(new UpgradeError(UpgradeError.PROTOCOL_EXCEPTION));
        }
    }

    /** Sends the bytes the device asked for, from offset, the last message flagged. */
    private void sendData(int length, int offset) {
        int end = Math.min(mFile.length, offset + length);
        for (int start = offset; start < end; start += mMaxData) {
            int stop = Math.min(end, start + mMaxData);
            byte[] data = new byte[1 + stop - start];
            data[0] = (byte) (stop == mFile.length ? 1 : 0);
            System.arraycopy(mFile, start, data, 1, stop - start);
            send(DATA, data);
            mListener.onProgress(100.0 * stop / mFile.length);
        }
        if (end == mFile.length) {
            mListener.onStepChanged(STEP_VALIDATION);
            send(IS_VALIDATION_DONE_REQ, new byte[0]);
        }
    }

    private void fail(UpgradeError error) {
        mUpgrading = false;
        mListener.onError(error);
    }

    private void send(int opcode, byte[] data) {
        byte[] message = new byte[3 + data.length];
        message[0] = (byte) opcode;
        message[1] = (byte) (data.length >> 8);
        message[2] = (byte) data.length;
        System.arraycopy(data, 0, message, 3, data.length);
        mListener.sendUpgradePacket(message);
    }

    static int u32(byte[] data, int offset) {
        if (data.length < offset + 4) {
            return 0;
        }
        return (data[offset] & 0xFF) << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8
                | (data[offset + 3] & 0xFF);
    }
}
