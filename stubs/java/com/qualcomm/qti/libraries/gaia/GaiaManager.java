/*
 * Replacement for the GAIA library (com.qualcomm.qti.libraries.gaia, not served): GAIA packets
 * for both transports and the request and acknowledgement handling of a GAIA client.
 */
package com.qualcomm.qti.libraries.gaia;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.qualcomm.qti.libraries.gaia.packets.GaiaPacket;
import com.qualcomm.qti.libraries.gaia.packets.GaiaPacketBLE;
import com.qualcomm.qti.libraries.gaia.packets.GaiaPacketBREDR;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Sends requests and waits for their acknowledgements: an acknowledgement completes the oldest
 * pending request of its command, and a request still pending after ACKNOWLEDGEMENT_TIMEOUT_MS
 * is reported as not acknowledged. Over RFCOMM the received bytes are a stream, cut here into
 * frames.
 */
public abstract class GaiaManager {
    public static final long ACKNOWLEDGEMENT_TIMEOUT_MS = 2000;
    private static final String TAG = "GaiaManager";

    private final int mTransport;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Pending> mPending = new ArrayList<>();
    private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();
    private boolean mShowDebugLogs;

    private final class Pending implements Runnable {
        final GaiaPacket packet;

        Pending(GaiaPacket packet) {
            this.packet = packet;
        }

        @Override
        public void run() {
            synchronized (mPending) {
                if (!mPending.remove(this)) {
                    return;
                }
            }
            hasNotReceivedAcknowledgementPacket(packet);
        }
    }

    public GaiaManager(int transport) {
        mTransport = transport;
    }

    public int getTransportType() {
        return mTransport;
    }

    public void showDebugLogs(boolean show) {
        mShowDebugLogs = show;
    }

    /** Sends the packet; a request other than an acknowledgement then waits for its own. */
    public void createRequest(GaiaPacket packet) {
        byte[] bytes;
        try {
            bytes = packet.getBytes();
        } catch (IllegalArgumentException e) {
            onSendingFailed(packet);
            return;
        }
        Pending pending = null;
        if (!packet.isAcknowledgement()) {
            pending = new Pending(packet);
            synchronized (mPending) {
                mPending.add(pending);
            }
        }
        if (mShowDebugLogs) {
            Log.d(TAG, "send command " + Integer.toHexString(packet.getCommandId()));
        }
        if (!sendGAIAPacket(bytes)) {
            if (pending != null) {
                synchronized (mPending) {
                    mPending.remove(pending);
                }
            }
            onSendingFailed(packet);
        } else if (pending != null) {
            mHandler.postDelayed(pending, ACKNOWLEDGEMENT_TIMEOUT_MS);
        }
    }

    /** Acknowledges a received packet with the given status. */
    public void createAcknowledgmentRequest(GaiaPacket packet, int status, byte[] value) {
        createRequest(packet.createAcknowledgement(status, value));
    }

    /** Takes the bytes the transport received: one packet over GATT, part of a stream over RFCOMM. */
    public void onReceiveGAIAPacket(byte[] data) {
        if (mTransport == GAIA.TRANSPORT_BLE) {
            GaiaPacket packet = GaiaPacketBLE.fromBytes(data);
            if (packet != null) {
                receivePacket(packet);
            }
            return;
        }
        mReceived.write(data, 0, data.length);
        while (true) {
            byte[] buffer = mReceived.toByteArray();
            int start = 0;
            while (start < buffer.length && (buffer[start] & 0xFF) != GaiaPacketBREDR.SOF) {
                start++;
            }
            int length = GaiaPacketBREDR.frameLength(buffer, start, buffer.length - start);
            if (length <= 0 || buffer.length - start < length) {
                mReceived.reset();
                mReceived.write(buffer, start, buffer.length - start);
                return;
            }
            mReceived.reset();
            mReceived.write(buffer, start + length, buffer.length - start - length);
            byte[] frame = new byte[length];
            System.arraycopy(buffer, start, frame, 0, length);
            GaiaPacket packet = GaiaPacketBREDR.fromBytes(frame);
            if (packet != null) {
                receivePacket(packet);
            }
        }
    }

    private void receivePacket(GaiaPacket packet) {
        if (mShowDebugLogs) {
            Log.d(TAG, "received command " + Integer.toHexString(packet.getCommandId()));
        }
        if (!packet.isAcknowledgement()) {
            if (!manageReceivedPacket(packet)) {
                createAcknowledgmentRequest(packet, GAIA.NOT_SUPPORTED, null);
            }
            return;
        }
        Pending pending = null;
        synchronized (mPending) {
            for (Iterator<Pending> iterator = mPending.iterator(); iterator.hasNext(); ) {
                Pending candidate = iterator.next();
                if (candidate.packet.getCommand() == packet.getCommand()) {
                    iterator.remove();
                    pending = candidate;
                    break;
                }
            }
        }
        if (pending == null) {
            Log.w(TAG, "acknowledgement without request: " + Integer.toHexString(packet.getCommand()));
            return;
        }
        mHandler.removeCallbacks(pending);
        if (packet.getStatus() == GAIA.SUCCESS) {
            receiveSuccessfulAcknowledgement(packet);
        } else {
            receiveUnsuccessfulAcknowledgement(packet);
        }
    }

    /** Forgets pending requests and partly received bytes. */
    public void reset() {
        synchronized (mPending) {
            for (Pending pending : mPending) {
                mHandler.removeCallbacks(pending);
            }
            mPending.clear();
        }
        mReceived.reset();
    }

    protected abstract void receiveSuccessfulAcknowledgement(GaiaPacket packet);

    protected abstract void receiveUnsuccessfulAcknowledgement(GaiaPacket packet);

    protected abstract void hasNotReceivedAcknowledgementPacket(GaiaPacket packet);

    protected abstract void onSendingFailed(GaiaPacket packet);

    /** Returns true when the packet was handled. */
    protected abstract boolean manageReceivedPacket(GaiaPacket packet);

    protected abstract boolean sendGAIAPacket(byte[] packet);
}
