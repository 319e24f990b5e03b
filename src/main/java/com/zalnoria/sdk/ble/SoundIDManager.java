package com.zalnoria.sdk.ble;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.zalnoria.sdk.eventbus.SoundIdEventBusBundleKeys;
import com.zalnoria.sdk.eventbus.SoundIdEventBusKeys;
import com.zalnoria.sdk.gaia.SoundIdGaiaManager;
import com.zalnoria.sdk.gaia.SoundIdGaiaPacket;
import com.zalnoria.sdk.services.BluetoothService;
import com.zalnoria.sdk.services.GAIABREDRService;
import com.zalnoria.sdk.services.GAIAGATTBLEService;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import io.reactivex.plugins.RxJavaPlugins;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

/**
 * Class responsible for taking care of interaction with Sound ID compatible headphones.
 */
public class SoundIDManager implements SoundIdGaiaManager.SoundIdGaiaManagerListener {

    public static int OPERATION_NOT_ATTEMPTED_KEY = -1;
    private static SoundIDManager mInstance;
    Disposable mConnectedDeviceScanDisposable;
    /**
     * Held weakly so the manager does not keep the context alive. init must run before
     * startService or stopService dereference it.
     */
    WeakReference<Context> mContext;
    // Service related
    BluetoothService mService;
    SoundIdHandler mHandler;
    SoundIdGaiaManager mSoundIdGaiaManager;
    ServiceConnection mServiceConnection;
    TransportLayer mTransportLayer = TransportLayer.TRANSPORT_BLE;
    // List of connected devices
    protected ArrayList<RxBleDevice> mConnectedDevices = new ArrayList<>();
    private int mTransport = -1;

    /**
     * Returns instance of SoundIDManager
     *
     * @return SoundIDManager
     */
    public static SoundIDManager getInstance() {
        // Created lazily on first call. This single instance is the GAIA listener given to
        // SoundIdGaiaManager and the target of SoundIdHandler.
        if (mInstance == null) {
            mInstance = new SoundIDManager();
        }
        return mInstance;
    }

    /**
     * Method which initializes SoundIDManager - should be called as soon as your application is
     * started.
     *
     * @param context Application context.
     */
    public void init(Context context) {
        mContext = new WeakReference<>(context);
        // Installs a process-wide RxJava error handler that discards errors. Without it, RxJava
        // rethrows errors that reach no subscriber, such as those from the bare subscribe() calls
        // below. Changing it affects every Rx chain in the app.
        RxJavaPlugins.setErrorHandler(throwable -> {
        });
        mHandler = new SoundIdHandler();
        RxBleManager.getInstance().init(context);
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                // 0 marks the GATT/BLE service and 1 the BR/EDR service; the value is handed to
                // SoundIdGaiaManager. If the class name matches neither, mService keeps its
                // previous value and transport stays 0.
                int transport = 0;
                if (className.getClassName().equals(GAIAGATTBLEService.class.getName())) {
                    mService = ((GAIAGATTBLEService.LocalBinder) service).getService();
                } else if (className.getClassName().equals(GAIABREDRService.class.getName())) {
                    transport = 1;
                    mService = ((GAIABREDRService.LocalBinder) service).getService();
                }

                // mService stays null if the bound class matched neither service, and then nothing
                // is connected.
                if (mService != null) {
                    initService();
                    /*
                     * We must be sure to initialize GAIA connection before start the connection
                     */
                    mSoundIdGaiaManager = new SoundIdGaiaManager(mInstance, transport);
                    mService.connectToDevice(mService.getMacAddressToConnect());
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
            }
        };
    }

    /**
     * Adds a handler to BluetoothService
     */
    private void initService() {
        mService.addHandler(mHandler);
    }

    /**
     * Generates a termination key used to tell the responses of different operations apart.
     *
     * @return termination key
     */
    public int generateTerminationKey() {
        // Keys come from RxBleManager for both transports, so BLE and GAIA operations draw from
        // one generator.
        return RxBleManager.getInstance().generateTerminationKey();
    }

    /**
     * Needs to be called after use of Sound ID compatible headphones. Disconnects headphones, and unregisters from EventBus.
     */
    public void close() {
        // The BLE connection is closed first, then the GAIA service is stopped, which only acts if
        // it is bound.
        RxBleManager.getInstance().close();
        EventBus.getDefault().unregister(this);
        stopService();
    }

    /**
     * Starts BLE scan and collects headphones which are already connected to the device.
     *
     * @return <b>TRUE</b> if <i>discoverHeadphones</i> operation is initiated,<b>FALSE</b>
     * otherwise
     */
    public boolean discoverHeadphones() {
        // The previous subscription is disposed first so two subscriptions never append to
        // mConnectedDevices at once.
        if (this.mConnectedDeviceScanDisposable != null
                && !this.mConnectedDeviceScanDisposable.isDisposed())
            this.mConnectedDeviceScanDisposable.dispose();

        RxBleManager.getInstance().startBLEScan();
        // Cleared after disposing so the list holds only this run's devices.
        this.mConnectedDevices.clear();

        this.mConnectedDeviceScanDisposable = RxBleManager.getInstance().discoverConnectedDevices()
                .subscribe(device -> {
                    mConnectedDevices.add(device);
                }, throwable -> {
                    Log.e("SoundIDManager",
                            "Unable to discover devices: " + throwable.toString());
                });
        // Always true, whatever the scan start or the subscription does. Subscription errors are
        // only logged.
        return true;
    }

    /**
     * Used to stop active BLE scan in progresses initiated by {@link #discoverHeadphones()} method.
     *
     * @return <b>TRUE</b> if scan procedure is stopped, <b>FALSE</b> otherwise
     */
    public boolean stopDiscovering() {
        if (this.mConnectedDeviceScanDisposable != null
                && !this.mConnectedDeviceScanDisposable.isDisposed())
            this.mConnectedDeviceScanDisposable.dispose();

        return RxBleManager.getInstance().stopBLEScan();
    }

    /**
     * Used to check if headphones discovery is in progress.
     *
     * @return <b>TRUE</b> if headphones discovery is currently on going, <b>FALSE</b> otherwise
     */
    public boolean isDiscovering() {
        return RxBleManager.getInstance().isScanning();
    }

    /**
     * Clears headphones discovery result determined by previous scan result.
     */
    public void clearHeadphonesResult() {
        if (this.mConnectedDeviceScanDisposable != null
                && !this.mConnectedDeviceScanDisposable.isDisposed()) {
            this.mConnectedDeviceScanDisposable.dispose();
        }

        RxBleManager.getInstance().clearScanDevicesResult();
    }

    /**
     * Returns a list of Sound ID headphones found during discovery procedure.
     *
     * @return The list of discovered headphones
     */
    public ArrayList<SoundIdHeadphones> getHeadphonesFound() {
        // Reading results ends collection of already-connected devices, so devices that report
        // afterwards are not added until discoverHeadphones runs again.
        if (this.mConnectedDeviceScanDisposable != null) {
            this.mConnectedDeviceScanDisposable.dispose();
        }

        ArrayList<SoundIdHeadphones> result = new ArrayList<>();
        // Already-connected devices are listed first, then scan results are merged by MAC address.
        // A match only updates scanRecord and rssi on the existing entry; unmatched results are
        // appended. Example: connected [A] and scanned [A, B] give [A with A's scan record and
        // rssi, B]. A MAC seen twice in the scan updates one entry rather than adding a second.
        for (RxBleDevice device : this.mConnectedDevices) {
            result.add(SoundIdHeadphones.createFromRxBleDevice(device));
        }

        ArrayList<ScanResult> scannedDevices = RxBleManager.getInstance().getScanResults();
        for (int i = 0; i < scannedDevices.size(); i++) {
            boolean isDeviceAlreadyDiscovered = false;
            for (SoundIdHeadphones con : result) {
                if (con.bleDevice.getMacAddress()
                        .equals(scannedDevices.get(i).getBleDevice().getMacAddress())) {
                    con.scanRecord = scannedDevices.get(i).getScanRecord();
                    con.rssi = scannedDevices.get(i).getRssi();
                    isDeviceAlreadyDiscovered = true;
                    break;
                }
            }
            if (!isDeviceAlreadyDiscovered) {
                result.add(SoundIdHeadphones.createFromScanResult(scannedDevices.get(i)));
            }
        }

        return result;
    }

    /**
     * Establishes a Bluetooth connection to a discovered headphone object. If using
     * dual-transport headphones, call {@link #selectPreferredTransport(TransportLayer)} - default transport is set to BLE.
     *
     * @param headphones      Sound ID compatible headphones object to connect to
     * @param timeoutInMillis The timeout in milliseconds which is added to BLE connection.
     * @param autoConnect     A boolean indicating whether to automatically connect to the BLE
     *                        device as soon as it is found.
     * @return <b>TRUE</b> operation is successfully initiated, <b>FALSE</b> otherwise
     */
    public boolean connect(SoundIdHeadphones headphones, long timeoutInMillis,
                           boolean autoConnect) {
        // Over GAIA, timeoutInMillis and autoConnect are ignored; only the MAC address is used to
        // bind the BR/EDR service.
        if (this.mTransportLayer == TransportLayer.TRANSPORT_BLE) {
            return RxBleManager.getInstance().connect(headphones.bleDevice, timeoutInMillis,
                    autoConnect);
        } else {
            return startService(headphones.bleDevice.getMacAddress());
        }
    }

    /**
     * Establishes a Bluetooth connection to a headphone by macAddress. If using
     * dual-transport headphones, call {@link #selectPreferredTransport(TransportLayer)} - default transport is set to BLE.
     *
     * @param macAddress      mac address of headphone device
     * @param timeoutInMillis The timeout in milliseconds which is added to BLE connection.
     * @param autoConnect     A boolean indicating whether to automatically connect to the BLE
     *                        device as soon as it is found.
     * @return <b>TRUE</b> operation is successfully initiated, <b>FALSE</b> otherwise
     */
    public boolean connect(String macAddress, long timeoutInMillis, boolean autoConnect) {
        if (this.mTransportLayer == TransportLayer.TRANSPORT_BLE) {
            return RxBleManager.getInstance().connect(macAddress, timeoutInMillis, autoConnect);
        } else {
            return startService(macAddress);
        }
    }

    /**
     * Gets the connected headphones
     *
     * @return Returns the instance of BluetoothDevice
     */
    public BluetoothDevice getConnectedHeadphone() {
        if (this.mTransportLayer == TransportLayer.TRANSPORT_BLE) {
            RxBleDevice device = RxBleManager.getInstance().getConnectedDevice();
            return device == null ? null : device.getBluetoothDevice();
        } else {
            // On GAIA the service is bound only between a successful connect and disconnect.
            return this.mService == null ? null : this.mService.getDevice();
        }
    }

    /**
     * Used to check whether Sound ID compatible headphones are connected.
     *
     * @return <b>TRUE</b> if headphones are connected, <b>FALSE</b> otherwise
     */
    public boolean isHeadphoneConnected() {
        if (this.mTransportLayer == TransportLayer.TRANSPORT_BLE) {
            return RxBleManager.getInstance().isDeviceConnected();
        } else {
            return this.mService != null
                    && this.mService.getDevice() != null
                    && this.mService.getConnectionState() == BluetoothService.STATE_CONNECTED;
        }
    }

    /**
     * Disconnects headphones.
     *
     * @return <b>TRUE</b> if operation is successfully initiated, <b>FALSE</b> otherwise
     */
    public boolean disconnect() {
        if (this.mTransportLayer == TransportLayer.TRANSPORT_BLE) {
            return RxBleManager.getInstance().disconnect();
        } else {
            // Returns false when no GAIA manager or service is present.
            return stopService();
        }
    }

    /**
     * In case of dual transport headphones, each SoundID operation can be initiated over BLE or
     * GAIA transport depending on which one is set. The default is set to BLE. You may change
     * this setting at any point by using this function. <i>When changing transport layer, the
     * current connection is closed.</i>
     *
     * @param transport Transport
     */
    public void selectPreferredTransport(TransportLayer transport) {
        // Selecting the transport already in use keeps the current connection.
        if (this.mTransportLayer == transport) {
            return;
        } else {
            // Disconnect runs before the field changes because disconnect() dispatches on
            // mTransportLayer. Swapping these lines would tear down the new transport instead of
            // the old one and leave the old connection open.
            disconnect();
            this.mTransportLayer = transport;
        }
    }

    /**
     * Returns transport layer over which SoundID commands are send. BLE transport is set
     * as default.
     *
     * @return <i>TRANSPORT_BLE</i> or <i>TRANSPORT_GAIA</i>.
     */
    public TransportLayer getPreferredTransport() {
        return this.mTransportLayer;
    }

    /**
     * Reads headphones firmware version.
     *
     * @param terminationKey Termination key. It is used to distinguish operation which is being
     *                       executed.
     * @return <b>TRUE</b> if operation is successfully initiated, <b>FALSE</b> otherwise
     */
    public boolean readFwVersion(final int terminationKey) {
        if (isGaiaSelectedAndReady()) {
            Single<byte[]> gaiaOperation = this.mSoundIdGaiaManager.readFwVersion();

            if (gaiaOperation == null) {
                return false;
            }
            // GAIA operations only run when GAIA is selected and ready. If GAIA is selected but
            // not ready, the BLE SoundIdOperation path in the else branch is used instead. A null
            // Single means the manager could not start the operation and false is returned without
            // posting. Success and failure post the same response code and differ only in the
            // boolean. The failure bundle carries the termination key but no result.
            gaiaOperation.doOnSuccess(result -> {
                final Bundle data = new Bundle();
                data.putInt(SoundIdEventBusBundleKeys.SOUNDID_TERMINATION_KEY, terminationKey);
                data.putByteArray(SoundIdEventBusBundleKeys.SOUNDID_RESULT, result);
                EventBusManager.postResponse(true,
                        SoundIdEventBusKeys.SOUNDID_READ_DEVICE_FW_VERSION, data);
            }).doOnError(error -> {
                final Bundle data = new Bundle();
                data.putInt(SoundIdEventBusBundleKeys.SOUNDID_TERMINATION_KEY, terminationKey);
                EventBusManager.postResponse(false,
                        SoundIdEventBusKeys.SOUNDID_READ_DEVICE_FW_VERSION, data);
            }).subscribe();
            return true;
        } else {
            return SoundIdOperation.readFwVersion(terminationKey);
        }
    }

    /**
     * Used to read the name of a discovered Sound ID compatible headphones.
     *
     * @param terminationKey Termination key. It is used to distinguish operation which is being
     *                       executed.
     * @return <b>TRUE</b> if operation is successfully initiated, <b>FALSE</b> otherwise
     */
    public boolean readHeadphonesName(final int terminationKey) {
        if (isGaiaSelectedAndReady()) {
            Single<byte[]> gaiaOperation = this.mSoundIdGaiaManager.readDeviceName();

            if (gaiaOperation == null) {
                return false;
            }

            gaiaOperation.doOnSuccess(result -> {
                final Bundle data = new Bundle();
                data.putInt(SoundIdEventBusBundleKeys.SOUNDID_TERMINATION_KEY, terminationKey);
                data.putByteArray(SoundIdEventBusBundleKeys.SOUNDID_RESULT, result);
                EventBusManager.postResponse(true, SoundIdEventBusKeys.SOUNDID_READ_DEVICE_NAME,
                        data);
            }).doOnError(error -> {
                final Bundle data = new Bundle();
                data.putInt(SoundIdEventBusBundleKeys.SOUNDID_TERMINATION_KEY, terminationKey);
                EventBusManager.postResponse(false, SoundIdEventBusKeys.SOUNDID_READ_DEVICE_NAME,
                        data);
            }).subscribe();
            return true;
        } else {
            return SoundIdOperation.readDeviceName(terminationKey);
        }
    }

    /**
     * Used to set the name of a discovered Sound ID compatible headphones.
     *
     * @param headphonesNewName new name for headphones
     * @param terminationKey    Termination key. It is used to distinguish operation which is being
     *                          executed.
     * @return <b>TRUE</b> if operation is successfully initiated, <b>FALSE</b> otherwise
     */
    public boolean setHeadphonesName(final String headphonesNewName, final int terminationKey) {
        if (isGaiaSelectedAndReady()) {
            Completable gaiaOperation =
                    this.mSoundIdGaiaManager.setDeviceName(headphonesNewName);
            if (gaiaOperation == null) {
                return false;
            }

            gaiaOperation.doOnComplete(() -> {
                final Bundle data = new Bundle();
                data.putInt(SoundIdEventBusBundleKeys.SOUNDID_TERMINATION_KEY, terminationKey);
                EventBusManager.postResponse(true, SoundIdEventBusKeys.SOUNDID_WRITE_DEVICE_NAME,
                        data);
            }).doOnError(error -> {
                final Bundle data = new Bundle();
                data.putInt(SoundIdEventBusBundleKeys.SOUNDID_TERMINATION_KEY, terminationKey);
                EventBusManager.postResponse(false, SoundIdEventBusKeys.SOUNDID_WRITE_DEVICE_NAME,
                        data);
            }).subscribe();
            return true;
        } else {
            return SoundIdOperation.setDeviceName(headphonesNewName, terminationKey);
        }
    }

    /**
     * Used to read product ID.
     *
     * @param terminationKey Termination key. It is used to distinguish operation which is being
     *                       executed.
     * @return <b>TRUE</b> if operation is successfully initiated, <b>FALSE</b> otherwise
     */
    public boolean readHeadphonesProductID(final int terminationKey) {
        if (isGaiaSelectedAndReady()) {
            Single<byte[]> gaiaOperation = this.mSoundIdGaiaManager.readProductId();
            if (gaiaOperation == null) {
                return false;
            }
            gaiaOperation.doOnSuccess(result -> {
                final Bundle data = new Bundle();
                data.putInt(SoundIdEventBusBundleKeys.SOUNDID_TERMINATION_KEY, terminationKey);
                data.putByteArray(SoundIdEventBusBundleKeys.SOUNDID_RESULT, result);
                EventBusManager.postResponse(true,
                        SoundIdEventBusKeys.SOUNDID_OPERATION_READ_PRODUCT_ID, data);
            }).doOnError(error -> {
                final Bundle data = new Bundle();
                data.putInt(SoundIdEventBusBundleKeys.SOUNDID_TERMINATION_KEY, terminationKey);
                EventBusManager.postResponse(false,
                        SoundIdEventBusKeys.SOUNDID_OPERATION_READ_PRODUCT_ID, data);
            }).subscribe();
            return true;
        } else {
            return SoundIdOperation.readProductId(terminationKey);
        }
    }

    /**
     * Used to read headphones capabilities.
     *
     * @param terminationKey Termination key. It is used to distinguish operation which is being
     *                       executed.
     * @return <b>TRUE</b> if operation is successfully initiated, <b>FALSE</b> otherwise
     */
    public boolean readHeadphonesCapabilities(final int terminationKey) {
        if (isGaiaSelectedAndReady()) {
            Single<byte[]> gaiaOperation = this.mSoundIdGaiaManager.readCapabilities();
            if (gaiaOperation == null) {
                return false;
            }
            gaiaOperation.doOnSuccess(result -> {
                final Bundle data = new Bundle();
                data.putInt(SoundIdEventBusBundleKeys.SOUNDID_TERMINATION_KEY, terminationKey);
                data.putByteArray(SoundIdEventBusBundleKeys.SOUNDID_RESULT, result);
                EventBusManager.postResponse(true,
                        SoundIdEventBusKeys.SOUNDID_OPERATION_READ_CAPABILITIES, data);
            }).doOnError(error -> {
                final Bundle data = new Bundle();
                data.putInt(SoundIdEventBusBundleKeys.SOUNDID_TERMINATION_KEY, terminationKey);
                EventBusManager.postResponse(false,
                        SoundIdEventBusKeys.SOUNDID_OPERATION_READ_CAPABILITIES, data);
            }).subscribe();
            return true;
        } else {
            return SoundIdOperation.readCapabilities(terminationKey);
        }
    }

    /**
     * Used to check whether Sound ID feature is enabled on connected Sound ID compatible
     * headphones. The result byte is 1 if Sound ID is enabled, 0 otherwise.
     *
     * @param terminationKey Termination key. It is used to distinguish operation that is being
     *                       executed.
     * @return <b>TRUE</b> if operation is successfully initiated, <b>FALSE</b> otherwise
     */
    public boolean isSoundIDProcessingEnabled(final int terminationKey) {
        if (isGaiaSelectedAndReady()) {
            Single<Boolean> gaiaOperation = this.mSoundIdGaiaManager.isSoundIdEnabled();
            if (gaiaOperation == null) {
                return false;
            }
            gaiaOperation
                    .doOnSuccess(result -> {
                        final Bundle data = new Bundle();
                        data.putInt(SoundIdEventBusBundleKeys.SOUNDID_TERMINATION_KEY, terminationKey);
                        data.putByteArray(SoundIdEventBusBundleKeys.SOUNDID_RESULT,
                                new byte[]{(byte) (result ? 0x01 : 0x00)});
                        EventBusManager
                                .postResponse(true, SoundIdEventBusKeys.SOUNDID_OPERATION_READ_STATUS,
                                        data);
                    }).doOnError(error -> {
                final Bundle data = new Bundle();
                data.putInt(SoundIdEventBusBundleKeys.SOUNDID_TERMINATION_KEY, terminationKey);
                EventBusManager.postResponse(false,
                        SoundIdEventBusKeys.SOUNDID_OPERATION_READ_STATUS, data);
            }).subscribe();
            return true;
        } else {
            return SoundIdOperation.isSoundIdEnabled(terminationKey);
        }
    }

    /**
     * Used to enable or disable Sound ID process on connected Sound ID compatible headphones.
     *
     * @param enable         <b>TRUE</b> if enabling Sound ID process on connected headphones,
     *                       <b>FALSE</b> if disabling.
     * @param terminationKey Termination key. It is used to distinguish operation which is being
     *                       executed.
     * @return <b>TRUE</b> if operation is successfully initiated, <b>FALSE</b> otherwise
     */
    public boolean enableSoundIDProcessing(boolean enable, final int terminationKey) {
        if (isGaiaSelectedAndReady()) {
            Completable gaiaOperation = this.mSoundIdGaiaManager.enableSoundId(enable);
            if (gaiaOperation == null) {
                return false;
            }
            gaiaOperation.doOnComplete(() -> {
                final Bundle data = new Bundle();
                data.putInt(SoundIdEventBusBundleKeys.SOUNDID_TERMINATION_KEY, terminationKey);
                EventBusManager.postResponse(true,
                        SoundIdEventBusKeys.SOUNDID_OPERATION_WRITE_STATUS, data);
            }).doOnError(error -> {
                final Bundle data = new Bundle();
                data.putInt(SoundIdEventBusBundleKeys.SOUNDID_TERMINATION_KEY, terminationKey);
                EventBusManager.postResponse(false,
                        SoundIdEventBusKeys.SOUNDID_OPERATION_WRITE_STATUS, data);
            }).subscribe();
            return true;
        } else {
            return SoundIdOperation.enableSoundId(enable, terminationKey);
        }
    }

    /**
     * Used to subscribe to Sound ID status of connected headphones. Not available when GAIA
     * transport is selected and ready.
     *
     * @param terminationKey Termination key. It is used to distinguish operation
     *                       which is being executed.
     * @return <b>TRUE</b> if operation is successfully initiated, <b>FALSE</b> otherwise
     */
    public boolean subscribeSoundIDProcessing(final int terminationKey) {
        // When GAIA is selected but not ready, this still goes through the BLE operation.
        if (isGaiaSelectedAndReady()) {
            return false;
        } else {
            return SoundIdOperation.subscribeSoundIdProcessing(terminationKey);
        }
    }

    /**
     * Returns currently selected Sound ID profile in headphones.
     *
     * @param terminationKey Termination key. It is used to distinguish operation which is being
     *                       executed.
     * @return <b>TRUE</b> if operation is successfully initiated, <b>FALSE</b> otherwise
     */
    public boolean getSelectedProfileIndex(final int terminationKey) {
        if (isGaiaSelectedAndReady()) {
            Single<Integer> gaiaOperation = this.mSoundIdGaiaManager.getSoundIDProfileIndex();
            if (gaiaOperation == null) {
                return false;
            }
            gaiaOperation.doOnSuccess(result -> {
                final Bundle data = new Bundle();
                data.putInt(SoundIdEventBusBundleKeys.SOUNDID_TERMINATION_KEY, terminationKey);
                data.putByteArray(SoundIdEventBusBundleKeys.SOUNDID_RESULT,
                        new byte[]{result.byteValue()});
                EventBusManager.postResponse(true,
                        SoundIdEventBusKeys.SOUNDID_OPERATION_READ_PROFILE, data);
            }).doOnError(error -> {
                final Bundle data = new Bundle();
                data.putInt(SoundIdEventBusBundleKeys.SOUNDID_TERMINATION_KEY, terminationKey);
                EventBusManager.postResponse(false,
                        SoundIdEventBusKeys.SOUNDID_OPERATION_READ_PROFILE, data);
            }).subscribe();
            return true;
        } else {
            return SoundIdOperation.getSoundIDProfileIndex(terminationKey);
        }
    }

    /**
     * Used to set the currently active profile index on Sound ID compatible headphones.
     *
     * @param profileIndex   Profile index for active profile
     * @param terminationKey Termination key. It is used to distinguish operation which is being
     *                       executed.
     * @return <b>TRUE</b> if operation is successfully initiated, <b>FALSE</b> otherwise
     */
    public boolean setSelectedProfileIndex(final int profileIndex,
                                           final int terminationKey) {
        if (isGaiaSelectedAndReady()) {
            Completable gaiaOperation =
                    this.mSoundIdGaiaManager.setSoundIDProfileIndex(profileIndex);
            if (gaiaOperation == null) {
                return false;
            }
            gaiaOperation.doOnComplete(() -> {
                final Bundle data = new Bundle();
                data.putInt(SoundIdEventBusBundleKeys.SOUNDID_TERMINATION_KEY, terminationKey);
                EventBusManager.postResponse(true,
                        SoundIdEventBusKeys.SOUNDID_OPERATION_WRITE_CURRENT_INDEX, data);
            }).doOnError(error -> {
                final Bundle data = new Bundle();
                data.putInt(SoundIdEventBusBundleKeys.SOUNDID_TERMINATION_KEY, terminationKey);
                EventBusManager.postResponse(false,
                        SoundIdEventBusKeys.SOUNDID_OPERATION_WRITE_CURRENT_INDEX, data);
            }).subscribe();
            return true;
        } else {
            return SoundIdOperation.setSoundIDProfileIndex(profileIndex, terminationKey);
        }
    }

    /**
     * Used to subscribe to Sound ID profile index of connected headphones. Not available when
     * GAIA transport is selected and ready.
     *
     * @param terminationKey Termination key. It is used to distinguish operation
     *                       which is being executed.
     * @return <b>TRUE</b> if operation is successfully initiated, <b>FALSE</b> otherwise
     */
    public boolean subscribeSelectedProfileIndex(final int terminationKey) {
        if (isGaiaSelectedAndReady()) {
            return false;
        } else {
            return SoundIdOperation.subscribeSoundIDProfileIndex(terminationKey);
        }
    }

    /**
     * Used to subscribe to Sound ID profile write status of connected headphones. Not available
     * when GAIA transport is selected and ready.
     *
     * @param terminationKey Termination key. It is used to distinguish operation
     *                       which is being executed.
     * @return <b>TRUE</b> if operation is successfully initiated, <b>FALSE</b> otherwise
     */
    public boolean subscribeProfileWriteStatus(final int terminationKey) {
        if (isGaiaSelectedAndReady()) {
            return false;
        } else {
            return SoundIdOperation.subscribeSoundIdProfileWriteStatus(terminationKey);
        }
    }

    /**
     * Used to set the current profile slot on Sound ID compatible headphones.
     *
     * @param slotNumber     Slot number (position in the list of available profiles in the
     *                       headphones memory)
     * @param terminationKey Termination key. It is used to distinguish operation which is being
     *                       executed.
     * @return <b>TRUE</b> if operation is successfully initiated, <b>FALSE</b> otherwise
     */
    @Deprecated
    public boolean setCurrentProfileSlot(final int slotNumber, final int terminationKey) {
        if (isGaiaSelectedAndReady()) {
            Completable gaiaOperation =
                    this.mSoundIdGaiaManager.setCurrentProfileSlot(slotNumber);
            if (gaiaOperation == null) {
                return false;
            }
            gaiaOperation.doOnComplete(() -> {
                final Bundle data = new Bundle();
                data.putInt(SoundIdEventBusBundleKeys.SOUNDID_TERMINATION_KEY, terminationKey);
                EventBusManager.postResponse(true,
                        SoundIdEventBusKeys.SOUNDID_OPERATION_WRITE_CURRENT_PROFILE_SLOT, data);
            }).doOnError(error -> {
                final Bundle data = new Bundle();
                data.putInt(SoundIdEventBusBundleKeys.SOUNDID_TERMINATION_KEY, terminationKey);
                EventBusManager.postResponse(false,
                        SoundIdEventBusKeys.SOUNDID_OPERATION_WRITE_CURRENT_PROFILE_SLOT, data);
            }).subscribe();
            return true;
        } else {
            return SoundIdOperation.setCurrentProfileSlot(slotNumber, terminationKey);
        }
    }

    /**
     * Writes user data as Sound ID profile on Sound ID compatible headphones.
     *
     * @param data           Byte array containing information to be inserted in Sound ID profile
     *                       (user data)
     * @param terminationKey Termination key. It is used to distinguish operation which is being
     *                       executed.
     * @return <b>TRUE</b> if operation is successfully initiated, <b>FALSE</b> otherwise
     */
    @Deprecated
    public boolean writeProfileDataToSlot(final byte[] data,
                                          final int terminationKey) {
        if (isGaiaSelectedAndReady()) {
            Completable gaiaOperation = this.mSoundIdGaiaManager.writeProfileToSlot(data);
            // An empty array returns false and posts nothing, although the manager's
            // writeProfileToSlot has already been called to build the Completable. The length
            // check exists only in this GAIA branch; the BLE fallback receives the array as given.
            if (gaiaOperation == null || data.length == 0) {
                return false;
            }
            gaiaOperation.doOnComplete(() -> {
                final Bundle dataBundle = new Bundle();
                dataBundle.putInt(SoundIdEventBusBundleKeys.SOUNDID_TERMINATION_KEY, terminationKey);
                EventBusManager.postResponse(true,
                        SoundIdEventBusKeys.SOUNDID_OPERATION_WRITE_PROFILE_DATA, dataBundle);
            }).doOnError(error -> {
                final Bundle dataBundle = new Bundle();
                dataBundle.putInt(SoundIdEventBusBundleKeys.SOUNDID_TERMINATION_KEY, terminationKey);
                EventBusManager.postResponse(false,
                        SoundIdEventBusKeys.SOUNDID_OPERATION_WRITE_PROFILE_DATA, dataBundle);
            }).subscribe();
            return true;
        } else {
            return SoundIdOperation.writeProfileDataToSlot(data, terminationKey);
        }
    }

    /**
     * Writes user data as Sound ID profile to a slot on Sound ID compatible headphones.
     *
     * @param data           Byte array containing information to be inserted in Sound ID profile
     *                       (user data)
     * @param profileSlot    Profile slot.
     * @param terminationKey Termination key. It is used to distinguish operation which is being
     *                       executed.
     * @return <b>TRUE</b> if operation is successfully initiated, <b>FALSE</b> otherwise
     */
    public boolean writeProfileToSlot(final byte[] data,
                                      final int profileSlot,
                                      final int terminationKey) {
        if (isGaiaSelectedAndReady()) {
            Completable gaiaOperation = this.mSoundIdGaiaManager.writeProfileToSlot(data, profileSlot);
            if (gaiaOperation == null || data.length == 0) {
                return false;
            }
            gaiaOperation.doOnComplete(() -> {
                final Bundle dataBundle = new Bundle();
                dataBundle.putInt(SoundIdEventBusBundleKeys.SOUNDID_TERMINATION_KEY, terminationKey);
                // The same response code as writeProfileDataToSlot is used, so the termination key
                // is what separates the two writes.
                EventBusManager.postResponse(true,
                        SoundIdEventBusKeys.SOUNDID_OPERATION_WRITE_PROFILE_DATA, dataBundle);
            }).doOnError(error -> {
                final Bundle dataBundle = new Bundle();
                dataBundle.putInt(SoundIdEventBusBundleKeys.SOUNDID_TERMINATION_KEY, terminationKey);
                EventBusManager.postResponse(false,
                        SoundIdEventBusKeys.SOUNDID_OPERATION_WRITE_PROFILE_DATA, dataBundle);
            }).subscribe();
            return true;
        } else {
            return SoundIdOperation.writeProfileToSlot(data, profileSlot, terminationKey);
        }
    }

    /**
     * Queries an already inserted profile among the ones found in headphones.
     *
     * @param date           Profile date to match
     * @param terminationKey Termination key. It is used to distinguish operation which is being
     *                       executed.
     * @return <b>TRUE</b> if operation is successfully initiated, <b>FALSE</b> otherwise
     */
    public boolean querySoundIDProfile(final byte[] date, final int terminationKey) {
        if (isGaiaSelectedAndReady()) {
            Single<Integer> gaiaOperation = this.mSoundIdGaiaManager.querySoundIdProfile(date);
            if (gaiaOperation == null) {
                return false;
            }
            gaiaOperation.doOnSuccess(result -> {
                final Bundle data = new Bundle();
                data.putInt(SoundIdEventBusBundleKeys.SOUNDID_TERMINATION_KEY, terminationKey);
                data.putByteArray(SoundIdEventBusBundleKeys.SOUNDID_RESULT,
                        new byte[]{result.byteValue()});
                // The same response code as getSelectedProfileIndex is used here, so listeners can
                // only tell the two results apart by termination key.
                EventBusManager.postResponse(true,
                        SoundIdEventBusKeys.SOUNDID_OPERATION_READ_PROFILE, data);
            }).doOnError(error -> {
                final Bundle data = new Bundle();
                data.putInt(SoundIdEventBusBundleKeys.SOUNDID_TERMINATION_KEY, terminationKey);
                EventBusManager.postResponse(false,
                        SoundIdEventBusKeys.SOUNDID_OPERATION_READ_PROFILE, data);
            }).subscribe();
            return true;
        } else {
            return SoundIdOperation.querySoundIdProfile(date, terminationKey);
        }
    }

    /**
     * Used to query the status of a profile write request.
     *
     * @param terminationKey Termination key. It is used to distinguish operation which is being
     *                       executed.
     * @return <b>TRUE</b> if operation is successfully initiated, <b>FALSE</b> otherwise
     */
    public boolean queryProfileWriteStatus(final int terminationKey) {
        if (isGaiaSelectedAndReady()) {
            Single<byte[]> gaiaOperation = this.mSoundIdGaiaManager.queryProfileWriteStatus();
            if (gaiaOperation == null) {
                return false;
            }
            gaiaOperation.doOnSuccess(result -> {
                final Bundle data = new Bundle();
                data.putInt(SoundIdEventBusBundleKeys.SOUNDID_TERMINATION_KEY, terminationKey);
                data.putByteArray(SoundIdEventBusBundleKeys.SOUNDID_RESULT, result);
                EventBusManager.postResponse(true,
                        SoundIdEventBusKeys.SOUNDID_OPERATION_PROFILE_WRITE_STATUS, data);
            }).doOnError(error -> {
                final Bundle data = new Bundle();
                data.putInt(SoundIdEventBusBundleKeys.SOUNDID_TERMINATION_KEY, terminationKey);
                EventBusManager.postResponse(false,
                        SoundIdEventBusKeys.SOUNDID_OPERATION_PROFILE_WRITE_STATUS, data);
            }).subscribe();
            return true;
        } else {
            return SoundIdOperation.queryProfileWriteStatus(terminationKey);
        }
    }

    /**
     * Changes the OTA state of the connected headphones.
     *
     * @param otaOff <b>TRUE</b> to turn OTA off, <b>FALSE</b> to turn it on
     */
    public void setOtaState(boolean otaOff) {
        RxBleManager.getInstance().changeOtaState(otaOff);
    }

    @Override
    public boolean sendGAIAPacket(byte[] data) {
        // Returns false when no service is bound.
        return this.mService != null && this.mService.sendGAIAPacket(data);
    }

    @Override
    public void onControlNotSupported() {

    }

    @Override
    public void onIncorrectState() {

    }

    @Override
    public void onGaiaSoundIdNotification(SoundIdGaiaPacket packet) {
        final Bundle data = new Bundle();
        // Notifications are unsolicited, so they carry termination key 0. The event code comes
        // from the packet rather than from a fixed value.
        data.putInt(SoundIdEventBusBundleKeys.SOUNDID_TERMINATION_KEY, 0);
        data.putByteArray(SoundIdEventBusBundleKeys.SOUNDID_RESULT,
                packet.getPayload());
        EventBusManager.postResponse(true,
                packet.getNotificationEventBusKeyFromCharId(), data);
    }

    @Override
    public void onGaiaSoundIdConnected() {
        EventBusManager.postResponse(true, SoundIdEventBusKeys.SOUNDID_BT_PEER_READY_TO_GO);
    }

    @Override
    public void onGaiaSoundIdDisconnected() {
        EventBusManager.postResponse(true, SoundIdEventBusKeys.SOUNDID_GAIA_DISCONNECTED);
    }

    private boolean stopService() {
        // Needs both a GAIA manager and a bound service. Otherwise nothing is reset or unbound and
        // false is returned, which is what disconnect() reports over GAIA.
        if (this.mSoundIdGaiaManager != null && this.mService != null) {
            this.mSoundIdGaiaManager.reset();
            this.mService.disconnectDevice();
            // Depends on the weakly held context from init still being reachable.
            mContext.get().unbindService(mServiceConnection);
            // Clearing mService here is what lets startService bind again, because it only binds
            // when mService is null. onServiceDisconnected is empty, so this is the only place the
            // field is reset.
            this.mService = null;
            return true;
        } else {
            return false;
        }
    }

    private boolean startService(String macaddress) {
        // Binds only when no service is held, so a second GAIA connect returns false until
        // disconnect or state 0 unbinds it. A true result means binding started. The connection
        // itself happens later in onServiceConnected, which connects to the service's
        // getMacAddressToConnect().
        if (this.mService == null) {
            this.mTransport = BluetoothDevice.TRANSPORT_BREDR;

            Intent startGAIAService = new Intent(mContext.get(), GAIABREDRService.class);
            startGAIAService.putExtra("Device Bluetooth address", macaddress);
            return mContext.get().bindService(startGAIAService, mServiceConnection,
                    Context.BIND_AUTO_CREATE);
        } else {
            return false;
        }
    }

    private void getInformationFromDevice() {
        // The feature query runs only when the service reports GAIA ready and a GAIA manager
        // exists. It is triggered by handler message 4.
        if (this.mService != null && this.mService.isGaiaReady()) {
            if (mSoundIdGaiaManager != null) {
                this.mSoundIdGaiaManager.getSupportedFeatures();
            }
        }
    }

    private boolean isGaiaSelectedAndReady() {
        // Both conditions are required. Choosing TRANSPORT_GAIA alone does not route operations to
        // GAIA until the service and manager report Sound ID support.
        return (this.mTransportLayer == TransportLayer.TRANSPORT_GAIA)
                && isSoundIdGaiaReady();
    }

    public boolean isSoundIdGaiaReady() {
        return this.mService != null && this.mService.isGaiaReady()
                && this.mSoundIdGaiaManager != null
                && this.mSoundIdGaiaManager.isGaiaSoundIdSupported();
    }

    /**
     * BLE goes through RxBleManager; GAIA goes through the bound BR/EDR service and
     * SoundIdGaiaManager.
     */
    public enum TransportLayer {
        TRANSPORT_BLE, TRANSPORT_GAIA
    }

    /**
     * The no-argument Handler constructor binds to the Looper of the creating thread, so init must
     * run on a thread that has one (normally the main thread). It is static and reaches the
     * manager through getInstance().
     */
    private static class SoundIdHandler extends Handler {

        SoundIdHandler() {
        }

        @Override
        public void handleMessage(final Message message) {
            int id = message.what;
            // Connection state, GAIA packet and GAIA ready are handled, and all others are ignored.
            // message.obj must be an Integer for the connection state and a byte array for a
            // packet.
            if (id == BluetoothService.MESSAGE_CONNECTION_STATE) {
                // Connection state change
                final int state = (Integer) message.obj;
                if (state == BluetoothService.STATE_CONNECTED) {
                    EventBusManager.postResponse(false, SoundIdEventBusKeys.SOUNDID_BT_PEER_CONNECTED);
                } else if (state == BluetoothService.STATE_CONNECTING) {
                    EventBusManager.postResponse(false, SoundIdEventBusKeys.SOUNDID_BT_PEER_CONNECTING);
                } else if (state == BluetoothService.STATE_DISCONNECTED) {
                    // On disconnection the service is unbound before the event is posted, so listeners
                    // already see mService as null.
                    getInstance().stopService();
                    EventBusManager.postResponse(false, SoundIdEventBusKeys.SOUNDID_BT_PEER_DISCONNECTED);
                }
            } else if (id == BluetoothService.MESSAGE_GAIA_PACKET) {
                // Received GAIA packet
                byte[] readBuff = (byte[]) message.obj;
                // This relies on the manager created in onServiceConnected before connectToDevice
                // was called.
                getInstance().mSoundIdGaiaManager.onReceiveGAIAPacket(readBuff);
            } else if (id == BluetoothService.MESSAGE_GAIA_READY) {
                // GAIA is ready
                getInstance().getInformationFromDevice();
            }
        }
    }
}
