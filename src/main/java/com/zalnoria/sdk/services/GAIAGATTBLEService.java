/*
 * Carries GAIA over Bluetooth Low Energy GATT. connectToDevice opens a GATT client with the
 * callback below, and a successful connection starts service discovery. Discovery looks up the
 * GAIA service and its two characteristics, reports GATT support and readiness, then turns on
 * response notifications. GAIA ready follows once the descriptor write succeeds or cannot be made.
 * Notifications go to receiveGaiaBytes, outgoing packets are written to the command
 * characteristic, and MTU changes resize the upgrade's data messages.
 */
package com.zalnoria.sdk.services;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.qualcomm.qti.libraries.gaia.GAIA;

import java.util.UUID;

/**
 * GAIA over GATT: the GAIA service's command characteristic takes the packets the app sends, and
 * notifications of its response characteristic carry the device's packets. GAIA is ready once
 * those notifications are on.
 */
public class GAIAGATTBLEService extends GAIAService {

    public static final UUID GAIA_SERVICE = UUID.fromString("00001100-d102-11e1-9b23-00025b00a5a5");
    public static final UUID GAIA_COMMAND = UUID.fromString("00001101-d102-11e1-9b23-00025b00a5a5");
    public static final UUID GAIA_RESPONSE = UUID.fromString("00001102-d102-11e1-9b23-00025b00a5a5");
    public static final UUID CLIENT_CONFIGURATION = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final IBinder binder = new LocalBinder();
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic command;
    private boolean gaiaReady;

    public class LocalBinder extends Binder {
        public GAIAGATTBLEService getService() {
            return GAIAGATTBLEService.this;
        }
    }

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Only a connected state with a success status counts as connected; a connected state
            // with a failing status is ignored. Disconnected is taken whatever the status.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                setConnectionState(STATE_CONNECTED);
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Cleared so that isGaiaReady, and startUpgrade through it, treat the link as
                // gone.
                gaiaReady = false;
                setConnectionState(STATE_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(GAIA_SERVICE);
            BluetoothGattCharacteristic response = service == null ? null : service.getCharacteristic(GAIA_RESPONSE);
            command = service == null ? null : service.getCharacteristic(GAIA_COMMAND);
            // Support is true only when the service and both characteristics exist. GATT ready is
            // sent in every case, once discovery has finished.
            sendMessage(MESSAGE_GATT_SUPPORT, service != null && command != null && response != null);
            sendMessage(MESSAGE_GATT_READY, null);
            if (command == null || response == null) {
                return;
            }
            // Enabling notifications on this side alone is not enough. The descriptor write asks
            // the device to send them, and onDescriptorWrite marks GAIA ready when that write
            // succeeds.
            g.setCharacteristicNotification(response, true);
            BluetoothGattDescriptor descriptor = response.getDescriptor(CLIENT_CONFIGURATION);
            // If the descriptor is missing or the write is not accepted, GAIA is marked ready at
            // once, because no descriptor write callback follows.
            if (descriptor == null
                    || g.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) != BluetoothGatt.GATT_SUCCESS) {
                onNotificationsEnabled();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (CLIENT_CONFIGURATION.equals(descriptor.getUuid()) && status == BluetoothGatt.GATT_SUCCESS) {
                onNotificationsEnabled();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            if (GAIA_RESPONSE.equals(characteristic.getUuid())) {
                // Copied so that receivers hold their own array.
                receiveGaiaBytes(value.clone());
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            // A failed MTU change keeps the earlier data length.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // ATT header, GAIA header, upgrade message header and the last-packet flag
                setUpgradeDataLength(mtu - 3 - 4 - 3 - 1);
            }
        }
    };

    /** GATT message identifier of the RWCP status, sent with the status as a Boolean. */
    public static final int GATT_MESSAGE_RWCP_STATUS = 1;
    /**
     * Set by enableRWCP and reported by getRWCPStatus.
     */
    private boolean rwcpEnabled;

    /** Lets the upgrade use RWCP, the reliable write command protocol. */
    public void enableRWCP(boolean enable) {
        rwcpEnabled = enable;
    }

    /** Asks for the largest MTU, so upgrade messages carry more bytes. */
    public void enableMaximumMTU(boolean enable) {
        if (gatt != null) {
            // The outcome arrives later in onMtuChanged. 256 gives upgrade messages 245 data
            // bytes, and 23 gives 12. Before a connection, while gatt is null, the request is
            // dropped.
            gatt.requestMtu(enable ? 256 : 23);
        }
    }

    public void getRWCPStatus() {
        // Reaches the handlers as MESSAGE_GATT_MESSAGE with arg1 1 and the flag as obj.
        sendMessage(MESSAGE_GATT_MESSAGE, GATT_MESSAGE_RWCP_STATUS, rwcpEnabled);
    }

    private void onNotificationsEnabled() {
        gaiaReady = true;
        sendMessage(MESSAGE_GAIA_READY, null);
    }

    @Override
    public IBinder onBind(Intent intent) {
        readAddress(intent);
        return binder;
    }

    @Override
    public boolean connectToDevice(String address) {
        if (!startConnecting(address)) {
            return false;
        }
        // autoConnect is false, so the link is tried directly once. The LE transport is forced so
        // that a dual-mode device is not reached over BR/EDR.
        gatt = device.connectGatt(this, false, callback, BluetoothDevice.TRANSPORT_LE);
        return gatt != null;
    }

    @Override
    public boolean disconnectDevice() {
        if (gatt == null) {
            return false;
        }
        gatt.disconnect();
        // The client is closed and the fields cleared here, and the state is set directly, without
        // waiting for a callback.
        gatt.close();
        gatt = null;
        command = null;
        gaiaReady = false;
        setConnectionState(STATE_DISCONNECTED);
        return true;
    }

    @Override
    public int getTransport() {
        return GAIA.TRANSPORT_BLE;
    }

    @Override
    public boolean isGaiaReady() {
        return gaiaReady;
    }

    @Override
    public boolean sendGAIAPacket(byte[] packet) {
        // Needs a live client and a discovered command characteristic. Success means the write was
        // accepted for sending, and WRITE_TYPE_DEFAULT asks the device to acknowledge it.
        return gatt != null && command != null
                && gatt.writeCharacteristic(command, packet, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                == BluetoothGatt.GATT_SUCCESS;
    }
}
