/*
 * Launcher activity that starts the headphones SDK, subscribes to the default EventBus and
 * forwards each SDK event to native code through SoundIdManagerJNI. It also serves the Bluetooth
 * driver bridge. The driver registers with setBleDriver, asks for the adapter or permissions, and
 * gets the outcome from onActivityResult and onRequestPermissionsResult. A denial is remembered,
 * so later requests are offered only while the system would still show its dialog.
 */
package com.zalnoria.soundid.mobile;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.zalnoria.bluetooth.Driver;
import com.zalnoria.bluetooth.IBluetoothActivity;
import com.zalnoria.sdk.ble.SoundIDManager;
import com.zalnoria.sdk.eventbus.SoundIdEvent;
import com.zalnoria.sdk.eventbus.SoundIdEventBusBundleKeys;
import com.zalnoria.soundid.bluetooth.SoundIdManagerJNI;
import com.zalnoria.truefi.mobile.BaseActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * The app's launcher activity. Qt's C++ core lives in the main native library loaded here. The
 * headphones SDK starts with it and its events go on to the core; the Bluetooth driver bridge asks
 * this activity for the adapter and the Bluetooth permissions.
 */
public class SoundIdActivity extends BaseActivity implements IBluetoothActivity {

    /**
     * These codes tell the two result callbacks which request an answer belongs to.
     */
    public static final int REQUEST_ENABLE_BLUETOOTH = 17;
    public static final int REQUEST_BLE_PERMISSIONS = 18;

    static {
        // Loaded once when the class is first used, before any native call from onSoundIdEvent can
        // run.
        System.loadLibrary("SoundID");
    }

    private Driver bleDriver;
    private boolean blePermissionsDenied = false;
    private OtauManager otauManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is given the application context, which outlives this activity.
        SoundIDManager.getInstance().init(getApplicationContext());
        EventBus.getDefault().register(this);
        otauManager = new OtauManager(this);
    }

    /** The firmware update that Qt's C++ core drives. */
    public OtauManager getOtauManager() {
        return otauManager;
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate, so the bus stops calling this activity once it
        // is destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Hands each headphones SDK event to the C++ core: its response code, success, error message,
     * result bytes and peer address.
     */
    @Subscribe
    public void onSoundIdEvent(SoundIdEvent<?> event) {
        Bundle extras = event.getBundle();
        byte[] data = event.getData();
        String errorMessage = null;
        String address = null;
        if (extras != null) {
            // A result in the bundle replaces the event's own data, even a null one stored under
            // that key. Without a bundle, the error message and address go on as null.
            data = extras.containsKey(SoundIdEventBusBundleKeys.SOUNDID_RESULT)
                    ? extras.getByteArray(SoundIdEventBusBundleKeys.SOUNDID_RESULT) : data;
            errorMessage = extras.getString(SoundIdEventBusBundleKeys.ERROR_MESSAGE);
            address = extras.getString(SoundIdEventBusBundleKeys.PEER_MAC_ADDRESS);
        }
        // Success is passed as 1 or 0.
        SoundIdManagerJNI.onBtEvent(event.getResponseCode(), event.hasSuccess() ? 1 : 0, errorMessage, data, true, address);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == REQUEST_ENABLE_BLUETOOTH && bleDriver != null) {
            BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            // A refusal reaches the driver as a null adapter.
            bleDriver.onBluetoothAdapterResponse(resultCode == RESULT_OK ? manager.getAdapter() : null);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_BLE_PERMISSIONS) {
            // An empty result array, which the system returns when the request is interrupted,
            // counts as denied. Otherwise every permission must be granted.
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            // Read by canRequestBlePermissions.
            blePermissionsDenied = !granted;
            if (bleDriver != null) {
                bleDriver.onPermissionRequestResponse(granted);
            }
        }
    }

    @Override
    public void requestBluetoothAdapter() {
        // The system dialog's answer comes back to onActivityResult under
        // REQUEST_ENABLE_BLUETOOTH.
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH);
    }

    @Override
    public boolean checkBlePermissions() {
        // Every permission for this API level must be granted, and the first missing one returns
        // false.
        for (String permission : blePermissions()) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * After a denial the system shows the request again only while it asks for a rationale.
     */
    @Override
    public boolean canRequestBlePermissions() {
        // Until a denial is recorded in this activity instance, a request is always offered.
        if (!blePermissionsDenied) {
            return true;
        }
        for (String permission : blePermissions()) {
            if (shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void requestBlePermissions() {
        requestPermissions(blePermissions(), REQUEST_BLE_PERMISSIONS);
    }

    @Override
    public void setBleDriver(Driver driver) {
        bleDriver = driver;
    }

    private static String[] blePermissions() {
        // From API 31 scanning and connecting need their own permissions. Below that, BLE scanning
        // needs fine location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }
}
