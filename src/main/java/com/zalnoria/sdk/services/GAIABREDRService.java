/*
 * Carries GAIA over a classic Bluetooth RFCOMM socket. connectToDevice checks through
 * startConnecting and starts a worker thread. That thread opens the socket, publishes it and its
 * output stream under the service lock, and reports connected and GAIA ready. It then reads into a
 * 1024-byte buffer and forwards each chunk until the stream ends or fails. disconnectDevice closes
 * the socket from another thread, which ends the blocked read. Writes hold the same lock as
 * publishing and closing, so a write and a close do not interleave.
 */
package com.zalnoria.sdk.services;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.qualcomm.qti.libraries.gaia.GAIA;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * GAIA over RFCOMM: connects to the device's GAIA service record and passes the bytes both ways.
 * GAIA is ready as soon as the socket is connected.
 */
public class GAIABREDRService extends GAIAService {

    public static final UUID GAIA_UUID = UUID.fromString("00001107-d102-11e1-9b23-00025b00a5a5");
    private static final String TAG = "GAIABREDRService";

    private final IBinder binder = new LocalBinder();
    /**
     * volatile because the reading thread compares it on each loop pass while other threads may
     * clear it.
     */
    private volatile BluetoothSocket socket;
    private OutputStream output;

    public class LocalBinder extends Binder {
        public GAIABREDRService getService() {
            return GAIABREDRService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        readAddress(intent);
        return binder;
    }

    /** Connects on a worker thread, which then reads until the link closes. */
    @Override
    public boolean connectToDevice(String address) {
        if (!startConnecting(address)) {
            return false;
        }
        // connect blocks, so it runs off the caller's thread.
        new Thread(this::connectAndRead, TAG).start();
        return true;
    }

    private void connectAndRead() {
        BluetoothSocket connecting = null;
        try {
            connecting = device.createRfcommSocketToServiceRecord(GAIA_UUID);
            connecting.connect();
            InputStream input = connecting.getInputStream();
            synchronized (this) {
                // Socket and output are published only after connect succeeds, so sendGAIAPacket
                // returns false until the link can carry bytes.
                socket = connecting;
                output = connecting.getOutputStream();
            }
            setConnectionState(STATE_CONNECTED);
            sendMessage(MESSAGE_GAIA_READY, null);
            byte[] buffer = new byte[1024];
            int read;
            // The loop stops when another thread has cleared or replaced the socket, or at end of
            // stream, where read returns -1. Empty reads are skipped. Each chunk is copied so the
            // next read cannot overwrite bytes already handed on.
            while (socket == connecting && (read = input.read(buffer)) >= 0) {
                if (read > 0) {
                    receiveGaiaBytes(Arrays.copyOf(buffer, read));
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "link closed: " + e.getMessage());
        }
        synchronized (this) {
            // Cleans up only if this thread's socket is still current or was already cleared,
            // which leaves a newer connection's socket alone. If connect failed, socket is still
            // null, so the state returns to disconnected.
            if (socket == connecting || socket == null) {
                closeSocket();
                setConnectionState(STATE_DISCONNECTED);
            }
        }
    }

    @Override
    public synchronized boolean disconnectDevice() {
        if (socket == null) {
            return false;
        }
        // setConnectionState skips repeated states, so the reading thread's later disconnected
        // report is not sent a second time.
        setConnectionState(STATE_DISCONNECTING);
        closeSocket();
        setConnectionState(STATE_DISCONNECTED);
        return true;
    }

    private synchronized void closeSocket() {
        BluetoothSocket closing = socket;
        socket = null;
        output = null;
        if (closing != null) {
            try {
                closing.close();
            } catch (IOException e) {
                Log.w(TAG, "close failed", e);
            }
        }
    }

    @Override
    public int getTransport() {
        return GAIA.TRANSPORT_BR_EDR;
    }

    @Override
    public boolean isGaiaReady() {
        // Ready exactly when connected, because no GAIA step follows the socket connect here.
        return getConnectionState() == STATE_CONNECTED;
    }

    @Override
    public synchronized boolean sendGAIAPacket(byte[] packet) {
        if (output == null) {
            return false;
        }
        try {
            output.write(packet);
            output.flush();
            return true;
        } catch (IOException e) {
            Log.w(TAG, "write failed", e);
            return false;
        }
    }
}
