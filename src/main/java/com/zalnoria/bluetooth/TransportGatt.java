/*
 * Opens a Bluetooth LE GATT connection to one device, confirms that the configured service exists,
 * and then runs single characteristic reads and writes on it, reporting every outcome through the
 * native methods. open arms a 5000 ms timeout and connects on the handler. When the connection
 * succeeds, the callback clears the cached service list and waits 1000 ms before starting
 * discovery. Discovery passes the service UUIDs to the ServiceDiscoveryCallback, then
 * finishGattConnection cancels the timeout and, 500 ms later, openService checks for the service
 * and reports openDone or openFailed. Each read or write arms its own 5000 ms timeout, which the
 * matching GATT callback cancels.
 */
package com.zalnoria.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

public class TransportGatt {

    private final Context context;
    private final Handler handler;
    private final BluetoothDevice btDevice;
    private final String serviceUuid;

    private long nativePtr;

    /**
     * Wait in milliseconds between the end of discovery and the service check in openService.
     */
    private final int GATT_CONNECTED_DELAY = 500;
    /**
     * Posted only by finishGattConnection; openService then posts its check to the handler again.
     */
    private Runnable gattConnectedCallback = new Runnable() {
        @Override
        public void run() {
            openService();
        }
    };

    /**
     * Covers the whole opening sequence (connect, cache refresh, the 1000 ms wait, discovery)
     * until finishGattConnection or an early failure in open cancels it.
     */
    private final int GATT_CONNECTED_TIMEOUT = 5000;
    private Runnable gattConnectionTimeoutCallback = new Runnable() {
        @Override
        public void run() {
            debugLog("TransportGatt: opening timed out");
            // Reports the failure only; btGatt is left as it is.
            openFailed();

        }
    };

    /**
     * Wait in milliseconds after the cache refresh before discoverServices is called.
     */
    private final int GATT_SERVICE_DISCOVERY_DELAY = 1000;
    private ServiceDiscoveryCallback serviceCallback;
    private BluetoothGatt btGatt;
    /**
     * Set to true only by openService once the service is found, so a later disconnect is reported
     * as closed() rather than openFailed().
     */
    private boolean isOpen;
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            synchronized (this) {
                // A connected state with a non-success status does not match here and falls
                // through to the final branch, where it is treated as a failed connect.
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    try {
                        // hidden API: clears the cached service list before discovery
                        Method refreshMethod = btGatt.getClass().getMethod("refresh");
                        refreshMethod.invoke(gatt);
                        handler.postDelayed(() -> {
                            // If discovery cannot start, opening still goes on to openService, so
                            // the result then depends on whether the service list already holds
                            // the service.
                            if (!gatt.discoverServices()) {
                                debugLog("TransportGatt: service discovery can not be started");
                                finishGattConnection();
                            }
                        }, GATT_SERVICE_DISCOVERY_DELAY);
                    } catch (Exception ex) {
                        debugLog("TransportGatt: can not refresh GATT services");
                        finishGattConnection();
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED && isOpen) {
                    debugLog("TransportGatt: disconnected %d, %d", newState, status);
                    isOpen = false;
                    gatt.close();
                    btGatt = null;
                    closed();
                    // Removes every pending callback and message on this handler, including the
                    // connection timeout, a delayed openService and any read or write timeout.
                    handler.removeCallbacksAndMessages(null);
                } else {
                    // Also a disconnect before the service was opened, the usual form of a failed
                    // connect.
                    debugLog("TransportGatt: connection failed with %d, %d", newState, status);
                    gatt.close();
                    btGatt = null;
                    openFailed();
                    handler.removeCallbacksAndMessages(null);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            synchronized (this) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    if (serviceCallback != null) {
                        List<BluetoothGattService> services = gatt.getServices();
                        // Each UUID becomes a lowercase string, and the array is sized to the
                        // service count, so an empty service list yields an empty array.
                        List<String> serviceNames = services.stream().map(s -> s.getUuid()).map(s -> s.toString()).map(s -> s.toLowerCase()).collect(Collectors.toList());
                        serviceCallback.run(serviceNames.toArray(new String[services.size()]));
                    }
                    // Opening continues whether or not a discovery callback was supplied.
                    finishGattConnection();
                } else {
                    // Nothing else happens on failure; the connection timeout armed in open stays
                    // pending and reports openFailed when it fires.
                    debugLog("TransportGatt: service discovery failed with %d", status);
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            synchronized (this) {
                // Cancels the pending read timeout so that it does not report a second failure for
                // the read that has just finished.
                handler.removeCallbacks(readTimeoutCallback);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    readCharacteristicDone(characteristic.getUuid().toString(), characteristic.getValue());
                } else {
                    debugLog("TransportGatt: read failed with %d", status);
                    readCharacteristicFailed(characteristic.getUuid().toString());
                }
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            synchronized (this) {
                // Cancels the pending write timeout before either outcome is reported.
                handler.removeCallbacks(writeTimeoutCallback);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    writeCharacteristicDone(characteristic.getUuid().toString(), characteristic.getValue());
                } else {
                    debugLog("TransportGatt: write failed with %d", status);
                    writeCharacteristicFailed(characteristic.getUuid().toString());
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            debugLog("TransportGatt: Characteristic changed %s", characteristic.getUuid().toString());
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
            // Only successful RSSI readings are passed on; failures are dropped without a log.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                setDeviceRssi(rssi);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            // Only a successful MTU change is passed on.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                setMtuSize(mtu);
            }
        }

    };

    private final int GATT_RW_TIMEOUT = 5000;

    /**
     * Fires 5000 ms after a read starts and reports failure for the UUID stored in
     * readCharacteristicUuid, which holds only the most recently started read.
     */
    private Runnable readTimeoutCallback = new Runnable() {
        @Override
        public void run() {
            debugLog("TransportGatt: read response timed out");
            readCharacteristicFailed(readCharacteristicUuid);
        }
    };
    /**
     * Set only once readCharacteristic has started, just before the timeout is armed.
     */
    private String readCharacteristicUuid;

    /**
     * Same as the read timeout, but for writes, using writeCharacteristicUuid.
     */
    private Runnable writeTimeoutCallback = new Runnable() {
        @Override
        public void run() {
            debugLog("TransportGatt: write response timed out");
            writeCharacteristicFailed(writeCharacteristicUuid);
        }
    };
    private String writeCharacteristicUuid;

    /**
     * Only stores the arguments; nothing connects until open is called.
     */
    public TransportGatt(Context context, Handler handler, BluetoothDevice btDevice, String serviceUuid, ServiceDiscoveryCallback serviceCallback) {
        this.context = context;
        this.handler = handler;
        this.btDevice = btDevice;
        this.serviceUuid = serviceUuid;
        this.serviceCallback = serviceCallback;
    }

    public void open() {
        // The timeout is armed before the connect is posted, so it is pending while connectGatt
        // runs on the handler.
        handler.postDelayed(gattConnectionTimeoutCallback, GATT_CONNECTED_TIMEOUT);
        handler.post(new Runnable() {
            @Override
            public void run() {
                isOpen = false;
                // autoConnect is false, so this is a direct connect attempt, and TRANSPORT_LE
                // forces the LE transport.
                btGatt = btDevice.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                if (btGatt == null) {
                    // Both early failures cancel the timeout so that openFailed is reported only
                    // once.
                    handler.removeCallbacks(gattConnectionTimeoutCallback);
                    debugLog("TransportGatt: no GATT available");
                    openFailed();
                    return;
                }
                if (!btGatt.connect()) {
                    handler.removeCallbacks(gattConnectionTimeoutCallback);
                    debugLog("TransportGatt: failed to connect to GATT");
                    openFailed();
                }
            }
        });
    }

    /**
     * Runs on the handler and succeeds only if the GATT object still exists and exposes the
     * configured service UUID.
     */
    private void openService() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (btGatt != null && btGatt.getService(UUID.fromString(serviceUuid)) != null) {
                    isOpen = true;
                    openDone();
                } else {
                    debugLog("TransportGatt: can not open service %s", serviceUuid);
                    openFailed();
                }

            }
        });
    }

    /**
     * Reached after successful discovery, after a failed discovery start and after a failed cache
     * refresh, so all three paths end in the same service check.
     */
    private void finishGattConnection() {
        handler.removeCallbacks(gattConnectionTimeoutCallback);
        handler.postDelayed(gattConnectedCallback, GATT_CONNECTED_DELAY);

    }

    /**
     * Without force, the GATT object is kept until the disconnect callback closes it and reports
     * closed(). With force, it is closed and cleared at once.
     */
    public void close(boolean force) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (btGatt != null) {
                    btGatt.disconnect();
                    if (force) {
                        btGatt.close();
                        btGatt = null;
                    }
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
     * Every path reports exactly one immediate result, except a successfully started read, which
     * waits for onCharacteristicRead or the 5000 ms timeout.
     */
    public void readCharacteristicData(String characteristicUuid) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (btGatt != null) {
                    BluetoothGattService service = btGatt.getService(UUID.fromString(serviceUuid));
                    if (service != null) {
                        BluetoothGattCharacteristic ch = service.getCharacteristic(UUID.fromString(characteristicUuid));
                        if (ch != null) {
                            // Turns on local notification delivery for this characteristic before
                            // the read is issued.
                            btGatt.setCharacteristicNotification(ch, true);
                            if (btGatt.readCharacteristic(ch)) {
                                // The UUID is stored before the timeout is armed, so the timeout
                                // can report which characteristic failed.
                                readCharacteristicUuid = characteristicUuid;
                                handler.postDelayed(readTimeoutCallback, GATT_RW_TIMEOUT);
                            } else {
                                debugLog("TransportGatt: read failed - characteristic read can not be started");
                                readCharacteristicFailed(characteristicUuid);
                            }
                        } else {
                            debugLog("TransportGatt: read failed - characteristic not found");
                            readCharacteristicFailed(characteristicUuid);
                        }
                    } else {
                        debugLog("TransportGatt: read failed - service not open");
                        readCharacteristicFailed(characteristicUuid);
                    }
                } else {
                    debugLog("TransportGatt: read failed - GATT connection is not established");
                    readCharacteristicFailed(characteristicUuid);
                }
            }
        });
    }

    /**
     * Mirrors readCharacteristicData. The data is set on the characteristic before the write
     * starts, and WRITE_TYPE_DEFAULT asks for a response from the device, which arrives as
     * onCharacteristicWrite.
     */
    public void writeCharacteristicData(String characteristicUuid, byte[] data) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (btGatt != null) {
                    BluetoothGattService service = btGatt.getService(UUID.fromString(serviceUuid));
                    if (service != null) {
                        BluetoothGattCharacteristic ch = service.getCharacteristic(UUID.fromString(characteristicUuid));
                        if (ch != null) {
                            ch.setValue(data);
                            ch.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                            if (btGatt.writeCharacteristic(ch)) {
                                writeCharacteristicUuid = characteristicUuid;
                                handler.postDelayed(writeTimeoutCallback, GATT_RW_TIMEOUT);
                            } else {
                                debugLog("TransportGatt: write failed - characteristic write can not be started");
                                writeCharacteristicFailed(characteristicUuid);
                            }
                        } else {
                            debugLog("TransportGatt: write failed - characteristic not found");
                            writeCharacteristicFailed(characteristicUuid);
                        }
                    } else {
                        debugLog("TransportGatt: write failed - service not open");
                        writeCharacteristicFailed(characteristicUuid);
                    }
                } else {
                    debugLog("TransportGatt: write failed - GATT connection is not established");
                    writeCharacteristicFailed(characteristicUuid);
                }
            }
        });
    }

    /**
     * These native methods receive every open, close, read, write, RSSI and MTU result, along with
     * the log text.
     */
    private native void openDone();

    private native void openFailed();

    private native void closed();

    private native void writeCharacteristicDone(String ch, byte[] data);

    private native void writeCharacteristicFailed(String ch);

    private native void readCharacteristicDone(String ch, byte[] data);

    private native void readCharacteristicFailed(String ch);

    private native void debugLog(String str);

    private native void setDeviceRssi(int rssi);

    private native void setMtuSize(int mtu);

    /**
     * Formats the message before passing it to the native log; for example, ("failed with %d, %d",
     * 0, 8) becomes "failed with 0, 8".
     */
    private void debugLog(String str, Object... args) {
        debugLog(String.format(str, args));
    }

    /**
     * Receives the UUIDs of all discovered services as lowercase strings, before the open result
     * is reported.
     */
    public interface ServiceDiscoveryCallback {

        void run(String[] services);

    }

}
