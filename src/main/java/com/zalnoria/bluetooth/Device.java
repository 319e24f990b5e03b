/*
 * Wraps one Android Bluetooth device and reports bonding, connection and service-discovery
 * outcomes to native code through the native methods at the end. Bonding and connecting run as
 * runnables on the shared handler, so they are ordered with the rest of the Bluetooth work posted
 * there. startBonding listens for bond-state broadcasts for this device's address and then calls
 * createBond. connect arms a timeout, then reports success only if the device is bonded. Each
 * opened transport gets a callback that forwards its discovered service UUIDs to the native side.
 */
package com.zalnoria.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

public class Device {

    /**
     * Set true only by connect when the device is bonded, and false by disconnect; isConnect reads
     * it.
     */
    private boolean isConnected = false;

    private final Context context;
    private final Handler handler;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    /**
     * Driver passes lowercase UUID strings, taken from the advertisement or from the device's
     * cached UUIDs.
     */
    private String[] discoveredServiceUuids;
    /**
     * Kept as a single instance so connect can cancel it by identity with removeCallbacks; if it
     * fires, the native side receives a connection failure.
     */
    private Runnable connectTimeoutCall = new Runnable() {
        @Override
        public void run() {
            debugLog("Device: device connection timed out");
            deviceConnectionFailed();
        }
    };

    // Accessed from native code
    private long nativePtr;

    public Device(BluetoothAdapter adapter, BluetoothDevice device, Context context, Handler handler, String[] discoveredServiceUuids) {
        this.adapter = adapter;
        this.device = device;
        this.context = context;
        this.handler = handler;
        this.discoveredServiceUuids = discoveredServiceUuids;
    }

    public String getName() {
        return device.getName();
    }

    public String getAddress() {
        return device.getAddress();
    }

    /**
     * A device that is still BOND_BONDING counts as not bonded here.
     */
    public synchronized boolean isBonded() {
        return device.getBondState() == BluetoothDevice.BOND_BONDED;
    }

    /**
     * The native side is told through bondingStateChanged in every path: already bonded,
     * createBond refused, and every broadcast for this device, including the intermediate
     * BOND_BONDING one.
     */
    public void startBonding() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isBonded()) {
                    debugLog("Device: [%s] start creating a bond", device.getAddress());

                    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context context, Intent intent) {
                            BluetoothDevice intentDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            // The bond-state broadcast covers all devices, so the address
                            // comparison keeps only this one.
                            if (intentDevice.getAddress().equals(device.getAddress())) {
                                // A missing extra defaults to BOND_NONE, which is logged as a
                                // failure and unregisters the receiver.
                                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                                if (bondState == BluetoothDevice.BOND_BONDED) {
                                    debugLog("Device: [%s] device bond created", device.getAddress());
                                } else if (bondState == BluetoothDevice.BOND_NONE) {
                                    debugLog("Device: [%s] creating a bond failed", device.getAddress());
                                }
                                // Bonding has ended either way, so this receiver is done.
                                if (bondState != BluetoothDevice.BOND_BONDING) {
                                    Device.this.context.unregisterReceiver(this);
                                }
                                bondingStateChanged();
                            }
                        }
                    };
                    // The receiver is registered before createBond so that no state change the
                    // call triggers arrives before anyone is listening.
                    context.registerReceiver(broadcastReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
                    if (!device.createBond()) {
                        // When createBond returns false no bonding broadcasts follow, so the
                        // receiver is removed here instead of in onReceive.
                        context.unregisterReceiver(broadcastReceiver);
                        debugLog("Device: [%s] device failed to bond", device.getAddress());
                        bondingStateChanged();
                    }
                } else {
                    debugLog("Device: [%s] device already bonded", device.getAddress());
                    bondingStateChanged();
                }
            }
        });
    }

    /**
     * No link is opened here; "connected" means the device is bonded. The timeout is posted first,
     * and the check posted after it cancels the timeout in both branches, so the timeout failure
     * is not reported as well.
     */
    public void connect(long timeoutMillis) {
        handler.postDelayed(connectTimeoutCall, timeoutMillis);

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!isBonded()) {
                    handler.removeCallbacks(connectTimeoutCall);
                    debugLog("Device: [%s] connection failed - device has not been bonded", device.getAddress());
                    deviceConnectionFailed();
                } else {
                    debugLog("Device: [%s] device has been bonded", device.getAddress());
                    handler.removeCallbacks(connectTimeoutCall);
                    isConnected = true;
                    deviceConnected();
                }
            }
        });
    }

    /**
     * Only clears the flag and notifies native code; transports opened earlier are not closed
     * here.
     */
    public void disconnect() {
        isConnected = false;
        deviceDisconnected();
    }

    public boolean isConnect() {
        return this.isConnected;
    }

    /**
     * Each call builds a new transport; UUIDs it discovers are passed to native code through
     * setDiscoveredServices.
     */
    public synchronized TransportGatt openGattService(String uuid) {
        return new TransportGatt(context, handler, device, uuid, new TransportGatt.ServiceDiscoveryCallback() {
            @Override
            public void run(String[] uuids) {
                setDiscoveredServices(uuids);
            }
        });
    }

    public synchronized TransportRfcomm openRfcommService(String uuid) {
        return new TransportRfcomm(context, handler, device, uuid, new TransportRfcomm.ServiceDiscoveryCallback() {
            @Override
            public void run(String[] uuids) {
                setDiscoveredServices(uuids);
            }
        });
    }

    /**
     * The string is always run through String.format, so a literal % in the format needs escaping
     * even when there are no arguments.
     */
    private void debugLog(String format, Object... args) {
        debugLog(String.format(format, args));
    }

    private native void deviceConnected();
    private native void deviceDisconnected();
    private native void setDiscoveredServices(String[] uuids);
    private native void deviceConnectionFailed();
    private native void bondingStateChanged();
    private native void debugLog(String text);
}
