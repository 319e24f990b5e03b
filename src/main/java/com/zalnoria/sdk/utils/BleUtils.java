package com.zalnoria.sdk.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;
import java.util.Set;

/**
 * Contains static methods that perform various tasks that may need to be performed on/with BLE devices
 */
public class BleUtils {

    /**
     * Checks if BLE device is bonded (i.e. paired)
     *
     * @param address - Address of device
     * @return true if device is bonded, false otherwise
     */
    public static boolean isDeviceBonded(String address) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

        for (BluetoothDevice bluetoothDevice : pairedDevices) {
            // Addresses are compared ignoring case, so "aa:bb:cc:dd:ee:ff" matches
            // "AA:BB:CC:DD:EE:FF".
            if (bluetoothDevice.getAddress().equalsIgnoreCase(address)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Returns the bonded device with a matching address (ignoring case), or null if none is
     * bonded.
     */
    public static BluetoothDevice getBondedDevice(String address) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();

        for (BluetoothDevice bluetoothDevice : pairedDevices) {
            if (bluetoothDevice.getAddress().equalsIgnoreCase(address)) {
                return bluetoothDevice;
            }
        }
        return null;
    }

    /**
     * Converts two bytes starting from offset in arr to integer
     *
     * @param arr Array to convert
     * @param offset Offset of low
     * @return the integer value, or -1 if arr is too short
     */
    public static int twoOctetsToInteger(byte[] arr, final int offset) {
        int high, low;

        if (arr.length < offset + 2)
            return -1;

        // The low byte keeps its sign here and is masked below, so 0xFF adds 255 rather than
        // setting the upper bits.
        low = arr[offset];
        high = (arr[offset + 1] & 0xFF) << 8;

        // Little-endian: {0x34, 0x12} gives 0x1234 (4660). The result is always 0..65535, so -1
        // only means the array is too short.
        return ((high) | (low & 0xFF));
    }

    /**
     * Converts value into two octets and write them to arr
     *
     * @param arr Array to convert
     * @param offset Offset to write octets
     * @param value Integer to convert to bytes
     * @return Array with values in the offset
     */
    public static byte[] integerToTwoOctets(byte[] arr, final int offset, final int value) {

        // A short array is returned unchanged, with no error.
        if (arr.length < offset + 2)
            return arr;

        // Only the low 16 bits are written, least significant first: 0x12345 writes 0x45 then
        // 0x23.
        arr[offset] = (byte)(value & 0xFF);             // LSB
        arr[offset+1] = (byte)((value >> 8) & 0xFF);    // MSB

        return arr;
    }

    /**
     * Returns Integer value of a byte (converts from neg to pos in case of UInt8)
     */
    public static int unsignedByteToInteger(byte b) {
        // For example, (byte) 0xF0 gives 240 instead of -16.
        return b & 0xFF;
    }

    /**
     * Check if bluetooth is available
     */
    public static boolean isBluetoothAvailable()
    {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // A null adapter means the device has no Bluetooth, and the result is then false.
        return (bluetoothAdapter != null && bluetoothAdapter.isEnabled() &&
                bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON);
    }

    /**
     * Remove bond (pairing) to a device via the hidden removeBond method
     *
     * @param btDevice device to unpair
     */
    static public void removeBondDevice(BluetoothDevice btDevice) {

        try {
            // removeBond is looked up by reflection, and any exception is swallowed, so the caller
            // cannot tell whether the bond was removed.
            Method m = btDevice.getClass().getMethod("removeBond", (Class[]) null);
            m.invoke(btDevice, (Object[]) null);
        } catch (Exception e) {}
    }
}
