package com.zalnoria.sdk.ble;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.polidea.rxandroidble2.RxBleDevice;

import io.reactivex.Completable;
import io.reactivex.disposables.Disposables;

public class BlePairingManager {


    public static class PairingFailedException extends RuntimeException { }

    /**
     * Bonds with the given device. Completes at once if the device is already bonded, otherwise
     * completes when the bond state changes to bonded and fails with {@link PairingFailedException}
     * when bonding can't be started or the bond state drops back to none.
     */
    public static Completable pairWithDevice(final Context context, final RxBleDevice rxBleDevice) {
        // Bond results arrive only as system broadcasts, so a receiver is tied to the emitter's
        // lifetime.
        return Completable.create(completionEmitter -> {

            // Already bonded, nothing to do
            if (rxBleDevice.getBluetoothDevice().getBondState() == BluetoothDevice.BOND_BONDED) {
                completionEmitter.onComplete();
                return;
            }

            BroadcastReceiver bondReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    // The bond broadcast is sent for every device, so only events for this address
                    // are acted on.
                    BluetoothDevice bondedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (bondedDevice.getAddress().equals(rxBleDevice.getBluetoothDevice().getAddress())) {
                        // A missing state extra reads as BOND_NONE and so counts as a failure;
                        // BOND_BONDING is ignored.
                        int deviceBondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                        if (deviceBondState == BluetoothDevice.BOND_BONDED) {
                            completionEmitter.onComplete();
                            abortBroadcast();
                        } else if (deviceBondState == BluetoothDevice.BOND_NONE) {
                            //Just assume that this is an error. It could potentially also be because someone unboned a device
                            completionEmitter.tryOnError(new PairingFailedException());
                            abortBroadcast();
                        }
                    }
                }
            };
            // Unregistering on dispose also runs after completion or error, so the receiver never
            // outlives the Completable.
            completionEmitter.setDisposable(Disposables.fromAction(() -> {
                context.unregisterReceiver(bondReceiver);
            }));
            // Registered before createBond so a state change fired right away is not missed.
            context.registerReceiver(bondReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));

            // createBond returns false when bonding could not be started
            boolean bonded = rxBleDevice.getBluetoothDevice().createBond();
            if (!bonded) {
                completionEmitter.tryOnError(new PairingFailedException());
            }

        });
    }
}
