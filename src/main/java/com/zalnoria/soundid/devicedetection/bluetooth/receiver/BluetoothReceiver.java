/*
 * Turns Bluetooth adapter broadcasts into BluetoothState updates. Each onReceive builds a fresh
 * BluetoothInteractor from the given context, copies values from the intent into this receiver's
 * single state object, and passes that object to the interactor.
 */
package com.zalnoria.soundid.devicedetection.bluetooth.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalnoria.soundid.devicedetection.bluetooth.domain.BluetoothInteractor;
import com.zalnoria.soundid.devicedetection.bluetooth.domain.BluetoothState;

public class BluetoothReceiver extends BroadcastReceiver {

    /**
     * Reused across calls on this instance, so fields an action does not touch keep their earlier
     * values.
     */
    private final BluetoothState state = new BluetoothState();
    private BluetoothInteractor bluetoothInteractor;


    @Override
    public void onReceive(Context context, Intent intent) {
        if(intent == null){
            return;
        }
        Log.d("WIR_DEB", intent.getAction());

        bluetoothInteractor = new BluetoothInteractor(context);

        if(intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
            // If the extra is missing, the state falls back to STATE_OFF. The connection extras
            // below fall back to STATE_DISCONNECTED.
            state.state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF);
        }
        if(intent.getAction().equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)){
            state.connectionState = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED);
            state.previousConnectionState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE, BluetoothAdapter.STATE_DISCONNECTED);
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            state.setDeviceName(device.getName());
        }

        // The same object is emitted on every call, so a subscriber holding an earlier item sees
        // its fields change afterwards.
        bluetoothInteractor.updateBluetoothState(state);

    }
}
