/*
 * Mutable holder for an adapter state, a connection state, a previous connection state and a
 * device name, with -1 marking an unset number. deviceName is never null, because every
 * constructor and the setter replace null with an empty string.
 */
package com.zalnoria.soundid.devicedetection.bluetooth.domain;

public class BluetoothState {

    public int state;
    public int connectionState;
    public int previousConnectionState;
    public String deviceName;

    public BluetoothState() {
        this.state = -1;
        this.connectionState = -1;
        this.previousConnectionState = -1;
        this.deviceName = "";
    }

    public BluetoothState(int state, int connectionState, int previousConnectionState, String deviceName) {
        this.state = state;
        this.connectionState = connectionState;
        this.previousConnectionState = previousConnectionState;
        if(deviceName != null){
            this.deviceName = deviceName;
        }else{
            this.deviceName = "";
        }
    }

    /**
     * The interactor's seed form: previous connection state stays -1 and the name stays empty.
     */
    public BluetoothState(int state, int connectionState) {
        this.state = state;
        this.connectionState = connectionState;
        this.previousConnectionState = -1;
        this.deviceName = "";
    }

    public void setDeviceName(String deviceName) {
        if(deviceName == null){
            this.deviceName = "";
        }else{
            this.deviceName = deviceName;
        }
    }
}
