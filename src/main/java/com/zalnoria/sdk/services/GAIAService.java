package com.zalnoria.sdk.services;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What both GAIA services share: the device to connect to, taken from the bind intent, the
 * connection state and the handlers that hear of events.
 */
abstract class GAIAService extends Service implements BluetoothService {

    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    private String macAddressToConnect;
    protected BluetoothDevice device;
    private volatile int connectionState = STATE_DISCONNECTED;

    /** Called by onBind: remembers the device named in the intent. */
    protected void readAddress(Intent intent) {
        if (intent != null && intent.hasExtra(EXTRA_DEVICE_ADDRESS)) {
            macAddressToConnect = intent.getStringExtra(EXTRA_DEVICE_ADDRESS);
        }
    }

    /** The remote device of that address, or null when there is no adapter or it is invalid. */
    protected BluetoothDevice remoteDevice(String address) {
        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (adapter == null || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return null;
        }
        macAddressToConnect = address;
        return adapter.getRemoteDevice(address);
    }

    protected void setConnectionState(int state) {
        if (connectionState != state) {
            connectionState = state;
            sendMessage(MESSAGE_CONNECTION_STATE, state);
        }
    }

    protected void sendMessage(int what, Object obj) {
        for (Handler handler : handlers) {
            handler.obtainMessage(what, obj).sendToTarget();
        }
    }

    protected void sendMessage(int what, int arg1, Object obj) {
        for (Handler handler : handlers) {
            handler.obtainMessage(what, arg1, 0, obj).sendToTarget();
        }
    }

    @Override
    public String getMacAddressToConnect() {
        return macAddressToConnect;
    }

    @Override
    public void addHandler(Handler handler) {
        if (!handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    @Override
    public boolean removeHandler(Handler handler) {
        return handlers.remove(handler);
    }

    @Override
    public BluetoothDevice getDevice() {
        return device;
    }

    @Override
    public int getConnectionState() {
        return connectionState;
    }

    @Override
    public void onDestroy() {
        disconnectDevice();
        super.onDestroy();
    }
}
