/*
 * Connects Android Bluetooth adapter state, BLE permissions and LE scanning to native code. The
 * constructor registers the driver for adapter on/off broadcasts and hands it to the hosting
 * activity, which must implement IBluetoothActivity. Adapter requests and permission checks are
 * delegated to that activity, and onBluetoothAdapterResponse takes an adapter back from it.
 * startDiscovery runs on the main-looper handler: it reports devices already connected over GATT,
 * then starts an unfiltered LE scan that turns each result into a Device for onDeviceDiscovered.
 * The scan ends through the timeout or stopDiscovery, either of which leads to onDiscoveryDone,
 * and bleScanRunning stops scans from overlapping.
 */
package com.zalnoria.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.neovisionaries.bluetooth.ble.advertising.ADPayloadParser;
import com.neovisionaries.bluetooth.ble.advertising.ADStructure;
import com.neovisionaries.bluetooth.ble.advertising.ServiceData;
import com.neovisionaries.bluetooth.ble.advertising.UUIDs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

public class Driver extends BroadcastReceiver {

    private final Context context;
    private final Handler handler;
    /**
     * Cached by onBluetoothAdapterResponse, getAdapterState and requestEnableAdapter, and may be
     * null; startDiscovery needs it non-null and ON.
     */
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothLeScanner bluetoothLeScanner;
    /**
     * Set and cleared inside handler runnables; isDiscovering reads it directly.
     */
    private boolean bleScanRunning;
    private long requestTimeout;

    /**
     * A single instance, because stopScan identifies the scan by this callback.
     */
    private ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            List<ADStructure> structures =
                    ADPayloadParser.getInstance().parse(result.getScanRecord().getBytes());

            // Both service-data UUIDs and UUID-list entries are added in lowercase, and duplicates
            // are kept; a UUID that appears in a service list and also in service data is added
            // twice.
            List<String> discoveredServices = new ArrayList<String>();
            for (ADStructure structure : structures) {
                if (structure instanceof ServiceData) {
                    discoveredServices.add(((ServiceData) structure).getServiceUUID().toString().toLowerCase());

                }
                if(structure instanceof  UUIDs) {
                    for(UUID uuid: ((UUIDs) structure).getUUIDs()) {
                        discoveredServices.add(uuid.toString().toLowerCase());
                    }
                }
            }
            // With CALLBACK_TYPE_ALL_MATCHES, a peer that advertises repeatedly produces a new
            // Device and a new onDeviceDiscovered call for each result.
            onDeviceDiscovered(new Device(bluetoothAdapter, result.getDevice(), context, handler, discoveredServices.toArray(new String[discoveredServices.size()])));
        }
    };

    // Accessed from native code
    private long nativePtr;

    /**
     * The context is cast to IBluetoothActivity, so any other context throws ClassCastException.
     * The handler uses the main looper, so all posted Bluetooth work runs on the main thread.
     */
    public Driver(long nativePtr, Context context) {
        this.nativePtr = nativePtr;
        this.context = context;
        this.handler = new Handler(context.getMainLooper());

        context.registerReceiver(this, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        ((IBluetoothActivity) context).setBleDriver(this);
    }

    /**
     * A null adapter is reported to native code as STATE_OFF.
     */
    public void onBluetoothAdapterResponse(BluetoothAdapter adapter) {
        this.bluetoothAdapter = adapter;
        if (this.bluetoothAdapter != null) {
            onAdapterStateChanged(this.bluetoothAdapter.getState());
        } else {
            onAdapterStateChanged(BluetoothAdapter.STATE_OFF);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) { return; }
        // A broadcast without EXTRA_STATE is reported as STATE_OFF.
        if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            onAdapterStateChanged(
                    intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        }
    }

    private native void onAdapterStateChanged(int state);
    private native void onDeviceDiscovered(Device d);
    private native void onDiscoveryDone();
    public native void onPermissionRequestResponse(boolean granted);

    /**
     * Fetches the adapter from the system on every call and caches it, which gives startDiscovery
     * an adapter to check.
     */
    public int getAdapterState() {
        BluetoothManager blueManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = blueManager.getAdapter();
        if (bluetoothAdapter != null) {
            return bluetoothAdapter.getState();
        }
        return BluetoothAdapter.STATE_OFF;
    }


    /**
     * Asks the activity for the adapter both when none exists and when it is not STATE_ON.
     */
    public void requestEnableAdapter() {
        //check if bluetooth is supported by the device and enable it
        BluetoothManager blueManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = blueManager.getAdapter();
        if (bluetoothAdapter != null) {
            if (bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
                ((IBluetoothActivity) context).requestBluetoothAdapter();
            }
        } else {
            ((IBluetoothActivity) context).requestBluetoothAdapter();
        }
    }

    /**
     * Reports devices the system already has connected for the given profile, using their cached
     * UUIDs; devices of unknown type are skipped, and null UUIDs give an empty array.
     */
    private void discoverConnectedDevices(int profile) {
        BluetoothManager blueManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
        List<BluetoothDevice> devices = blueManager.getConnectedDevices(profile);
        for(BluetoothDevice d: devices) {
            if (d.getType() != BluetoothDevice.DEVICE_TYPE_UNKNOWN) {
                List<String> discoveredServices = new ArrayList<String>();
                if (d.getUuids() != null) {
                    discoveredServices
                            = Arrays.stream(d.getUuids())
                                .map(x -> x.toString())
                                .map(x -> x.toLowerCase())
                                .collect(Collectors.toList());
                }
                onDeviceDiscovered(new Device(bluetoothAdapter, d, context, handler, discoveredServices.toArray(new String[discoveredServices.size()])));
            }
        }
    }

    /**
     * Calls stopDiscovery, which posts the actual stop, so the stop is queued behind work already
     * waiting on the handler.
     */
    private final Runnable discoveryTimeoutCall = new Runnable() {
        @Override
        public void run() {
            stopDiscovery();
        }
    };

    public boolean isDiscovering() {
        return bleScanRunning;
    }

    /**
     * Repeated calls during a running scan are ignored, including their new timeout. If the
     * adapter is missing or not ON, the call returns without calling onDiscoveryDone.
     */
    public void startDiscovery(long timeout) {
        requestTimeout = timeout;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (bleScanRunning) {
                    return;
                }

                if (bluetoothAdapter == null || bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
                    return;
                }

                // Set before any work, so any later start posted while this scan runs returns
                // early.
                bleScanRunning = true;

                discoverConnectedDevices(BluetoothProfile.GATT);

                bluetoothLeScanner = bluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();

                // The timeout counts from here; for example, 10000 ends the scan about 10 s after
                // it starts.
                handler.postDelayed(discoveryTimeoutCall, timeout);

                // Low latency, all matches and aggressive matching report as many advertisements
                // as the scanner allows.
                ScanSettings scanSettings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                        .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                        .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT)
                        .build();
                // Null filters mean every advertiser nearby is reported.
                bluetoothLeScanner.startScan(null, scanSettings, scanCallback);

            }
        });
    }

    /**
     * Acts only once a scan has created the scanner. The stop is posted, so it runs after a start
     * that is already queued.
     */
    public void stopDiscovery() {
        if (bluetoothLeScanner != null) {

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // An earlier stop ends this scan, so its timeout must not end the next one.
                    handler.removeCallbacks(discoveryTimeoutCall);
                    bluetoothLeScanner.stopScan(scanCallback);
                    // Cleared so that the next startDiscovery is not ignored.
                    bleScanRunning = false;
                    onDiscoveryDone();
                }
            });

        }
    }

    public boolean checkPermissions() {
        return ((IBluetoothActivity)context).checkBlePermissions();
    }

    public boolean canRequestPermissions() {
        return ((IBluetoothActivity)context).canRequestBlePermissions();
    }

    /**
     * Registers the driver with the activity again before asking, so the activity holds this
     * driver when the permission answer comes back.
     */
    public void requestPermissions() {
        IBluetoothActivity activity = ((IBluetoothActivity)context);
        activity.setBleDriver(this);
        activity.requestBlePermissions();
    }
}
