/*
 * Hands broadcasts straight to HeadsetReceiver.onReceive and BluetoothReceiver.onReceive, then
 * reads each receiver's private interactor by reflection to check the latest value of its state
 * subject. Plug states 0 and 1 are passed through and state 2 leaves the value unchanged. For
 * Bluetooth, the adapter state is checked first, then a connection change with its previous state
 * and device.
 */
package com.zalnoria.soundid.devicedetection;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;

import com.zalnoria.soundid.devicedetection.bluetooth.domain.BluetoothInteractor;
import com.zalnoria.soundid.devicedetection.bluetooth.domain.BluetoothState;
import com.zalnoria.soundid.devicedetection.bluetooth.receiver.BluetoothReceiver;
import com.zalnoria.soundid.devicedetection.wiredaudio.domain.WiredHeadsetInteractor;
import com.zalnoria.soundid.devicedetection.wiredaudio.receiver.HeadsetReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Headset plug and Bluetooth broadcasts update their interactors. */
@RunWith(RobolectricTestRunner.class)
public class DeviceBroadcastsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The plug state goes in the "state" extra of ACTION_HEADSET_PLUG, the extra these tests
     * expect the receiver to read.
     */
    private static Intent plug(int state) {
        return new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", state);
    }

    @Test
    public void plugStatesZeroAndOneReachTheWiredInteractor() {
        // Each value differs from the one before it, and the loop ends on 1 so the unknown-state
        // check below has a known last value.
        for (int state : new int[]{1, 0, 1}) {
            // Android makes a receiver for each broadcast
            HeadsetReceiver receiver = new HeadsetReceiver();
            receiver.onReceive(context, plug(state));
            // The field names must match the receivers' private fields; renaming a field breaks
            // these reflective reads.
            WiredHeadsetInteractor interactor = ReflectionHelpers.getField(receiver, "wiredHeadsetInteractor");
            assertEquals(Integer.valueOf(state), interactor.getConnectionStateSubject().getValue());
        }
        // A new receiver still sees 1 from the earlier receivers, so the state outlives any single
        // receiver.
        HeadsetReceiver receiver = new HeadsetReceiver();
        receiver.onReceive(context, plug(2));
        WiredHeadsetInteractor interactor = ReflectionHelpers.getField(receiver, "wiredHeadsetInteractor");
        // an unknown state leaves the last one
        assertEquals(Integer.valueOf(1), interactor.getConnectionStateSubject().getValue());
    }

    @Test
    public void adapterAndConnectionStatesReachTheBluetoothInteractor() {
        BluetoothReceiver receiver = new BluetoothReceiver();
        receiver.onReceive(context, new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        BluetoothInteractor interactor = ReflectionHelpers.getField(receiver, "bluetoothInteractor");
        assertEquals(BluetoothAdapter.STATE_ON, interactor.getBluetoothStateSubject().getValue().state);

        // getRemoteDevice only needs a well-formed address; the device does not have to exist or
        // be paired.
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        // One connection-change broadcast carries the current state, the previous state and the
        // device, and the interactor keeps both states.
        receiver.onReceive(context, new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTED)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTING)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // The interactor is read again after the second broadcast, and the test expects both
        // broadcasts to be reflected in the same state subject.
        BluetoothState state = ReflectionHelpers.<BluetoothInteractor>getField(receiver, "bluetoothInteractor")
                .getBluetoothStateSubject().getValue();
        assertEquals(BluetoothAdapter.STATE_CONNECTED, state.connectionState);
        assertEquals(BluetoothAdapter.STATE_CONNECTING, state.previousConnectionState);
    }
}
