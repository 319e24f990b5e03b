/*
 * Host-activity callbacks that Driver casts its context to, for adapter requests and BLE
 * permissions.
 */
package com.zalnoria.bluetooth;

public interface IBluetoothActivity {
    void requestBluetoothAdapter();
    boolean checkBlePermissions();
    boolean canRequestBlePermissions();
    void requestBlePermissions();
    void setBleDriver(Driver driver);
}
