/*
 * Opens an RFCOMM socket to a device's service record and carries raw bytes both ways, reporting
 * to native code. open connects on a new thread while a 5000 ms handler timeout waits to close the
 * socket if the connect hangs. Once connected, a second thread runs pollingLoop, which reads up to
 * 1024 bytes at a time and posts each chunk to the handler as incomingData. writeData writes at
 * once and arms a 5000 ms timeout that writeFinished cancels. close clears isRunning and closes
 * the streams, which ends the reader, and the reader then reports closed.
 */
package com.zalnoria.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class TransportRfcomm {

    private final Context context;
    private final Handler handler;
    private final BluetoothDevice btDevice;
    private final String serviceUuid;

    private long nativePtr;

    private Runnable openingTimeoutCallback = new Runnable() {
        @Override
        public void run() {
            debugLog("TransportRfcomm: opening timed out");
            // Closing the socket ends the blocked connect, whose failure reports openFailed().
            try {
                btSocket.close();
            } catch (IOException e) {
                // If closing the socket throws, the failure is reported here directly.
                openFailed();
            }
        }
    };

    /**
     * Armed by each writeData call and cancelled only by writeFinished.
     */
    private Runnable writeDataTimeoutCallback = new Runnable() {
        @Override
        public void run() {
            debugLog("TransportRfcomm: write data timed out without response");
            writeDataFailed();
        }
    };

    /**
     * Reader buffer size; for example, 1500 bytes arriving together are delivered in at least two
     * incomingData chunks.
     */
    private final int MAX_BUFFER_SIZE = 1024;
    private final int RFCOMM_WRITE_TIMEOUT = 5000;
    private final int RFCOMM_CONNECT_TIMEOUT = 5000;

    private ServiceDiscoveryCallback serviceCallback;
    private BluetoothSocket btSocket;
    private InputStream inputStream;
    private OutputStream outputStream;

    /**
     * The reader, run on a new thread by each open.
     */
    private Runnable pollingLoop = new Runnable() {
        @Override
        public void run() {
            isRunning = true;
            try {
                byte[] buf = new byte[MAX_BUFFER_SIZE];
                int avail;
                while (isRunning && inputStream != null) {
                    if ((avail = inputStream.read(buf)) > 0) {
                        // Copies the bytes out because buf is overwritten by the next read before
                        // the posted runnable may run.
                        final byte[] data = new byte[avail];
                        System.arraycopy(buf, 0, data, 0, avail);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                incomingData(data);
                            }
                        });
                    }
                }
            } catch (IOException e) {
                debugLog("TransportRfcomm: reader failed with exception: " + e.getMessage());
                isRunning = false;
            }
            // Reached when close clears isRunning or nulls the stream, or when a read throws;
            // closed() is reported from the reader thread.
            isOpen = false;
            closed();
        }
    };

    /**
     * Set to true at the start of open, so a second open is refused until the reader ends or close
     * clears it.
     */
    private boolean isOpen;
    private boolean isRunning;

    public TransportRfcomm(Context context, Handler handler, BluetoothDevice btDevice, String serviceUuid, ServiceDiscoveryCallback serviceCallback) {

        this.context = context;
        this.handler = handler;
        this.btDevice = btDevice;
        this.serviceUuid = serviceUuid;
        this.serviceCallback = serviceCallback;
    }

    /**
     * Returns false if an open is already in progress or done; true only means a connect attempt
     * has started.
     */
    public boolean open() {
        if (isOpen) {
            return false;
        }
        isOpen = true;
        handler.postDelayed(openingTimeoutCallback, RFCOMM_CONNECT_TIMEOUT);
        // Connecting runs on its own thread, so the handler's thread stays free for the timeout.
        new Thread(new Runnable() {
            @Override
            public void run() {

                try {
                    btSocket = btDevice.createRfcommSocketToServiceRecord(UUID.fromString(serviceUuid));
                    // Blocks until the connection succeeds, fails or the socket is closed.
                    btSocket.connect();
                    inputStream = btSocket.getInputStream();
                    outputStream = btSocket.getOutputStream();
                    new Thread(pollingLoop).start();
                    handler.removeCallbacks(openingTimeoutCallback);
                    openDone();
                } catch (IOException e) {
                    handler.removeCallbacks(openingTimeoutCallback);
                    debugLog("TransportRfcomm: IOException occured: " + e.getMessage());
                    openFailed();
                } catch (IllegalArgumentException e) {
                    handler.removeCallbacks(openingTimeoutCallback);
                    debugLog("TransportRfcomm: IllegalArgumentException occured: " + e.getMessage());
                    openFailed();
                }

            }
        }).start();

        return true;
    }

    public void close(boolean force) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // When the reader is running, closing the input stream unblocks its read, and the
                // reader itself reports closed().
                if (isRunning) {
                    isRunning = false;
                    try {
                        inputStream.close();
                        inputStream = null;
                    } catch (IOException e) {
                        debugLog("TransportRfcomm: can't close input stream, exception: " + e.getMessage());
                        inputStream = null;
                        // The reader may not stop if the stream cannot be closed, so closed() is
                        // reported here.
                        isOpen = false;
                        closed();
                    }
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        debugLog("TransportRfcomm: can't close output stream, exception: " + e.getMessage());
                    }
                    outputStream = null;
                } else {
                    // Without a running reader, nothing else would report the close, so it is
                    // reported directly.
                    isOpen = false;
                    closed();
                }

            }
        });

    }

    public String getServiceUuid() {
        return this.serviceUuid;
    }

    public String getDeviceAddress() {
        return this.btDevice.getAddress();
    }

    /**
     * Synchronized so that concurrent callers do not interleave bytes; with no output stream, the
     * call does nothing and reports nothing.
     */
    public synchronized void writeData(byte[] data) {
        if (outputStream != null) {
            try {
                outputStream.write(data);
                outputStream.flush();
                // Each call posts another timeout; writeFinished removes all pending copies at
                // once.
                handler.postDelayed(writeDataTimeoutCallback, RFCOMM_WRITE_TIMEOUT);
            } catch (IOException e) {
                debugLog("TransportRfcomm: failed to write message: " + e.getMessage());
                writeDataFailed();
            }
        }
    }

    /**
     * To be called when the response to a write has arrived, so that the write timeout does not
     * report writeDataFailed.
     */
    public void writeFinished() {
        handler.removeCallbacks(writeDataTimeoutCallback);
    }


    /**
     * These native methods receive the open, close, incoming-data and write-failure results, along
     * with the log text.
     */
    private native void openDone();

    private native void openFailed();

    private native void writeDataFailed();

    private native void closed();

    private native void incomingData(byte[] data);

    private native void debugLog(String str);

    private void debugLog(String str, Object... args) {
        debugLog(String.format(str, args));
    }

    public interface ServiceDiscoveryCallback {

        void run(String[] services);

    }

}
