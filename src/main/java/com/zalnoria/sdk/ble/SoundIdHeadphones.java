package com.zalnoria.sdk.ble;

import android.bluetooth.BluetoothDevice;

import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.scan.ScanRecord;
import com.polidea.rxandroidble2.scan.ScanResult;

/**
 * SoundIdHeadphones representing SoundID enabled headphones. This class wraps an
 * {@link RxBleDevice} and, when created from a scan, the {@link ScanRecord}, signal strength
 * and timestamp of that scan.
 */
public class SoundIdHeadphones {
    /**
     * Bluetooth Device
     */
    protected RxBleDevice bleDevice;

    /**
     * Advertising record.
     */
    protected ScanRecord scanRecord;

    /**
     * Signal strength.
     */
    protected int rssi;

    /**
     * Associated timestamp in nanoseconds.
     */
    protected long timestampNanos;

    /**
     * Returns Bluetooth LE device name.
     *
     * @return device name as string.
     */
    public String getName() {
        // Delegates to the wrapped device, so bleDevice must be set by one of the factory methods.
        return bleDevice.getName();
    }

    /**
     * Returns mac address of the BLE device.
     *
     * @return device mac address as a string.
     */
    public String getMacAddress() {
        return bleDevice.getMacAddress();
    }

    /**
     * Exposes wrapped {@link BluetoothDevice} instance.
     *
     * @return Bluetooth LE device.
     */
    public BluetoothDevice getBluetoothDevice() {
        return bleDevice.getBluetoothDevice();
    }

    /**
     * Returns signal strength.
     *
     * @return signal strength as an integer.
     */
    public int getRssi() {
        // Value captured by the scan that created this instance, or 0 when it was created from a
        // device without a scan.
        return rssi;
    }

    /**
     * Create {@link SoundIdHeadphones} from {@link ScanResult}.
     *
     * @param scanResult scan found device and advertising data.
     * @return new instance of {@link SoundIdHeadphones} filled from passed {@code scanResult}.
     */
    protected static SoundIdHeadphones createFromScanResult(ScanResult scanResult) {
        // Copies the signal strength, advertising record and timestamp as they were at scan time;
        // later scans do not update this instance.
        SoundIdHeadphones instance = new SoundIdHeadphones();
        instance.bleDevice = scanResult.getBleDevice();
        instance.rssi = scanResult.getRssi();
        instance.scanRecord = scanResult.getScanRecord();
        instance.timestampNanos = scanResult.getTimestampNanos();
        return instance;
    }

    /**
     * Create {@link SoundIdHeadphones} from {@link RxBleDevice}.
     *
     * @param device Bluetooth Low Energy device.
     * @return new instance of {@link SoundIdHeadphones} wrapping passed Bluetooth LE device.
     */
    protected static SoundIdHeadphones createFromRxBleDevice(RxBleDevice device) {
        // Only the device is set, so scanRecord stays null and rssi and timestampNanos stay 0 for
        // instances made this way.
        SoundIdHeadphones instance = new SoundIdHeadphones();
        instance.bleDevice = device;
        return instance;
    }
}
