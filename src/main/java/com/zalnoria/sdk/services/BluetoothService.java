package com.zalnoria.sdk.services;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import java.io.File;

/**
 * A bound service that connects to one device and carries GAIA packets to and from it. Events go
 * to every added handler: message 0 connection state (Integer), 1 bond state (Integer), 2 GATT
 * support, 3 received GAIA bytes (byte[]), 4 GAIA ready, 5 GATT ready, 6 GATT message (arg1 id),
 * 7 upgrade message (arg1 type: 0 finished, 1 confirmation, 2 step, 3 error, 4 progress).
 */
public interface BluetoothService {
    /** The intent extra naming the device to connect to. */
    String EXTRA_DEVICE_ADDRESS = "Device Bluetooth address";

    int STATE_DISCONNECTED = 0;
    int STATE_CONNECTING = 1;
    int STATE_CONNECTED = 2;
    int STATE_DISCONNECTING = 3;

    int MESSAGE_CONNECTION_STATE = 0;
    int MESSAGE_BOND_STATE = 1;
    int MESSAGE_GATT_SUPPORT = 2;
    int MESSAGE_GAIA_PACKET = 3;
    int MESSAGE_GAIA_READY = 4;
    int MESSAGE_GATT_READY = 5;
    int MESSAGE_GATT_MESSAGE = 6;
    int MESSAGE_UPGRADE = 7;

    boolean connectToDevice(String address);

    String getMacAddressToConnect();

    boolean disconnectDevice();

    void addHandler(Handler handler);

    boolean removeHandler(Handler handler);

    BluetoothDevice getDevice();

    int getConnectionState();

    boolean isGaiaReady();

    boolean sendGAIAPacket(byte[] packet);

    /** GAIA.TRANSPORT_BLE for GATT, GAIA.TRANSPORT_BR_EDR for BR/EDR. */
    int getTransport();

    void enableUpgrade(boolean enable);

    void enableDebugLogs(boolean enable);

    void setFile(File file);

    /** Runs the upgrade with the file set, reporting through MESSAGE_UPGRADE. */
    void startUpgrade(Context context);

    void abortUpgrade();

    /** Answers a confirmation the upgrade asked for. */
    void sendConfirmation(int type, boolean confirm);
}
