/*
 * Manages one BLE peripheral through RxAndroidBle. It scans and keeps the headphone results in a
 * map and a subject, pairs and then connects, and watches the connection state so that it can
 * retry within a timed window. It also runs batches of GATT operations and posts every outcome as
 * an EventBusManager event tagged with a termination key. All state lives in one shared instance:
 * the live connection, the connected and discovered flags, and mCompositeDisposable, which holds
 * the subscriptions. init must run before scanning, connecting or close, because it creates the
 * client and registers the broadcast receiver. A drop calls startReconnection unless OTA is
 * running, and submitOperations needs a live connection.
 */
package com.zalnoria.sdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.polidea.rxandroidble2.RxBleClient;
import com.polidea.rxandroidble2.RxBleConnection;
import com.polidea.rxandroidble2.RxBleDevice;
import com.polidea.rxandroidble2.exceptions.BleCharacteristicNotFoundException;
import com.polidea.rxandroidble2.exceptions.BleDisconnectedException;
import com.polidea.rxandroidble2.exceptions.BleGattCallbackTimeoutException;
import com.polidea.rxandroidble2.exceptions.BleGattCannotStartException;
import com.polidea.rxandroidble2.exceptions.BleGattCharacteristicException;
import com.polidea.rxandroidble2.scan.ScanResult;
import com.polidea.rxandroidble2.scan.ScanSettings;
import com.zalnoria.sdk.eventbus.SoundIdEventBusBundleKeys;
import com.zalnoria.sdk.eventbus.SoundIdEventBusKeys;
import com.zalnoria.sdk.utils.BleUtils;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.CompositeException;
import io.reactivex.subjects.PublishSubject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The constructor is package-private, so getInstance is the shared entry point, though other code
 * in the package can still create its own instances.
 */
class RxBleManager {

    private static final String TAG = "SoundIDLibrary";
    /**
     * isScanning treats a scan as running while this is non-null and not disposed.
     */
    private Disposable mScanSubscription;
    /**
     * A hot subject: a subscriber sees only results emitted after it subscribes, and
     * getScanResults returns the ones already collected.
     */
    private PublishSubject<ScanResult> mScanResultSubject;
    private RxBleClient mRxBleClient = null;
    /**
     * Holds every long-lived subscription so that close can end them together; once it is
     * disposed, RxJava disposes anything added later at once.
     */
    CompositeDisposable mCompositeDisposable;
    private Disposable mDeviceConnectionSubscription;
    private Disposable mConnectionStateSubscription;
    private Disposable mBondingSubscription;
    private Disposable mBluetoothStateChangesSubscription;

    /**
     * A Handler built without a Looper argument binds to the looper of the thread that created
     * this instance, so the retry timeout runs there.
     */
    Handler mConnectionRetryHandler = new Handler();

    /**
     * startReconnection posts this with a delay; if no reconnection has cancelled it by then,
     * stopReconnection(false) reports the peer as disconnected.
     */
    Runnable mConnectionRetryRunnable = this::onReconnectionTimeout;

    private RxBleConnection mRxBleConnection;

    /**
     * The retry window set by connect; a value of zero or less makes a drop report disconnection
     * at once, and disconnect sets it to zero so a user disconnect never retries.
     */
    private long mConnectionRetryMilliseconds;

    /**
     * Holds the context given to init; get() returns null once the context has been collected.
     */
    private WeakReference<Context> mContext;

    /**
     * Set in onPeerConnected and cleared in onPeerDisconnected; a DISCONNECTED state counts as a
     * drop only while this is true.
     */
    AtomicBoolean mIsConnected = new AtomicBoolean(false);

    /**
     * While true, connect goes ahead even though a connection is live; stopReconnection resets it.
     */
    AtomicBoolean mIsRetryingConnection = new AtomicBoolean(false);

    /**
     * Notification and indication subscriptions keyed by characteristic UUID string; an entry is
     * removed when its stream errors.
     */
    HashMap<String, Disposable> mNotifications;

    /**
     * Headphone scan results keyed by MAC address, so a newer result for the same device replaces
     * the older one; only clearScanDevicesResult empties it.
     */
    HashMap<String, ScanResult> mScanDevices;

    /**
     * Set when a DISCOVER_SERVICES operation succeeds and cleared in onPeerDisconnected; while
     * false, submitOperations puts a discovery operation in front of each batch.
     */
    AtomicBoolean mServicesDiscovered = new AtomicBoolean(false);

    /**
     * A running counter; generateTerminationKey folds it into a cycle of 999 keys.
     */
    AtomicInteger mTerminationKey = new AtomicInteger(0);

    /**
     * Maps a termination key to true once handleException has recorded an error for that batch;
     * the entry is read and deleted when the batch ends.
     */
    SparseBooleanArray mErrorsHandled = new SparseBooleanArray();

    /**
     * While true, a dropped connection starts no reconnection and onPeerDisconnected is not
     * called, so mIsConnected stays true.
     */
    boolean mIsOtaRunning = false;

    /**
     * The peer recorded by onPeerConnected; onPeerDisconnected clears it and uses its MAC for the
     * DISCONNECTED event.
     */
    private RxBleDevice mDevice;

    private static RxBleManager mInstance;

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    public static RxBleManager getInstance() {
        if (mInstance == null) {
            mInstance = new RxBleManager();
        }

        return mInstance;
    }

    /**
     * The maps and the subject exist from construction, so scan lookups and getScanResultsSubject
     * work before init; the client and receiver come only from init.
     */
    RxBleManager() {
        mCompositeDisposable = new CompositeDisposable();
        mNotifications = new HashMap<>();
        mScanDevices = new HashMap<>();
        mScanResultSubject = PublishSubject.create();
    }

    /**
     * Creates the client from the context, registers mReceiver for adapter on/off broadcasts, then
     * subscribes to the client's state stream.
     */
    public void init(Context context) {
        mContext = new WeakReference<>(context);

        mRxBleClient = RxBleClient.create(mContext.get());

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        mContext.get().registerReceiver(mReceiver, filter);
        startObservingBluetoothStateChanges();
    }

    /**
     * Order: stop the scan (posting SCAN_OFF), drop the connection, dispose every tracked
     * subscription, then unregister the receiver; after this the composite disposes new
     * subscriptions at once, so the instance cannot be reused.
     */
    public void close() {
        stopBLEScan();
        disconnect();
        mCompositeDisposable.dispose();
        mContext.get().unregisterReceiver(mReceiver);
    }

    public boolean isScanning() {
        return mScanSubscription != null && !mScanSubscription.isDisposed();
    }

    /**
     * Requires a live connection subscription and a connection object; this can be true before
     * services are discovered, and the connection object is cleared when the stream errors or
     * completes.
     */
    public boolean isDeviceConnected() {
        return mDeviceConnectionSubscription != null &&
                !mDeviceConnectionSubscription.isDisposed() &&
                mRxBleConnection != null;
    }

    public RxBleClient.State getCurrentBluetoothState() {
        return mRxBleClient.getState();
    }

    /**
     * Uses the client's state stream only for side effects: READY posts READY_TO_USE, and every
     * other state posts NOT_AVAILABLE and stops any running scan. switchMap returns empty streams,
     * so nothing is emitted downstream.
     */
    private void startObservingBluetoothStateChanges() {
        Disposable bluetoothStateChangesDisposable = mBluetoothStateChangesSubscription = mRxBleClient.observeStateChanges()
                .switchMap(bluetoothState -> {
                    Log.d(TAG, "BluetoothState change: " + bluetoothState.name());

                    switch (bluetoothState) {
                        case READY:
                            /* everything should work */
                            EventBusManager.postResponse(true, SoundIdEventBusKeys.SOUNDID_BT_READY_TO_USE);
                            return Observable.empty();

                        // These states carry no code of their own and fall through to default.
                        case BLUETOOTH_NOT_AVAILABLE:
                            /* functionality is limited */
                        case LOCATION_PERMISSION_NOT_GRANTED:
                        case BLUETOOTH_NOT_ENABLED:
                        case LOCATION_SERVICES_NOT_ENABLED:
                            /* this state means that there won't be scanning results */
                        default:
                            EventBusManager.postResponse(true, SoundIdEventBusKeys.SOUNDID_BT_NOT_AVAILABLE);
                            stopBLEScan();
                            return Observable.empty();
                    }
                })
                .subscribe();

        mCompositeDisposable.add(bluetoothStateChangesDisposable);
    }

    private void stopObservingBluetoothStateChanges() {
        mBluetoothStateChangesSubscription.dispose();
    }

    /**
     * Returns false and changes nothing if a scan is already running. The library's
     * location-services check is turned off, and every advertisement is reported in balanced scan
     * mode.
     */
    public boolean startBLEScan() {
        if (isScanning()) {
            return false;
        }

        Log.d(TAG, "startBLEScan");

        mScanSubscription = mRxBleClient.scanBleDevices(new ScanSettings.Builder()
                .setShouldCheckLocationServicesState(false)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                .build())
                .subscribe(scanResult -> {
                    // Only results that pass SoundIdOperation.isSoundIdHeadphones are stored and
                    // emitted; the rest are dropped.
                    if (SoundIdOperation.isSoundIdHeadphones(scanResult)) {
                        mScanDevices.put(scanResult.getBleDevice().getMacAddress(), scanResult);
                        mScanResultSubject.onNext(scanResult);
                    }
                }, throwable -> {
                    // A scan error ends the subscription, so isScanning turns false, but no
                    // SCAN_OFF event is posted on this path.
                    Log.e("error scanning %s", throwable.getMessage());
                });

        mCompositeDisposable.add(mScanSubscription);
        // SCAN_ON is posted as soon as the scan is subscribed, before any result arrives.
        EventBusManager.postResponse(true, SoundIdEventBusKeys.SOUNDID_BT_SCAN_ON);
        return true;
    }

    /**
     * Returns false when no scan is running; SCAN_OFF is posted only when a running scan is
     * actually stopped.
     */
    public boolean stopBLEScan() {
        if (!isScanning()) {
            return false;
        }

        Log.d(TAG, "stopBLEScan");

        mScanSubscription.dispose();
        EventBusManager.postResponse(false, SoundIdEventBusKeys.SOUNDID_BT_SCAN_OFF);
        return true;
    }

    /**
     * Returns a copy, so the caller cannot change the stored map.
     */
    public ArrayList<ScanResult> getScanResults() {
        return new ArrayList<>(mScanDevices.values());
    }

    /**
     * Returns every stored result except the given address: with A, B and C stored and B passed,
     * it returns A and C, and an unknown address returns all three. The clone is shallow, so the
     * ScanResult objects are shared.
     */
    public ArrayList<ScanResult> getScanResults(String macAddress) {
        if (mScanDevices.containsKey(macAddress)) {
            HashMap<String, ScanResult> clone = (HashMap<String, ScanResult>) mScanDevices.clone();
            clone.remove(macAddress);
            return new ArrayList<>(clone.values());
        }
        return new ArrayList<>(mScanDevices.values());
    }

    public void clearScanDevicesResult() {
        mScanDevices.clear();
    }

    /**
     * A null address is rejected; otherwise the client resolves the RxBleDevice and the overload
     * below does the work.
     */
    public boolean connect(String macAddress, long connectionRetryMilliseconds, boolean forceReconnection) {
        if (macAddress == null) {
            return false;
        }

        return connect(mRxBleClient.getBleDevice(macAddress), connectionRetryMilliseconds, forceReconnection);
    }

    /**
     * Returns true once pairing has been started, not once the peer is connected, and the outcome
     * arrives as events. It returns false when a connection is already live and no retry is in
     * progress.
     */
    public boolean connect(RxBleDevice device, long connectionRetryMilliseconds, boolean forceReconnection) {
        if (isDeviceConnected() && !mIsRetryingConnection.get()) {
            return false;
        }

        // Only after pairing completes does it request a bond, store the retry window, watch the
        // state, and then connect. The state observer is subscribed before establishConnection so
        // that the CONNECTING and CONNECTED transitions of this attempt are seen.
        mBondingSubscription = BlePairingManager.pairWithDevice(mContext.get(), device)
                .subscribe(() -> {
                    device.getBluetoothDevice().createBond();
                    mConnectionRetryMilliseconds = connectionRetryMilliseconds;

                    mConnectionStateSubscription = device.observeConnectionStateChanges()
                            .subscribe(connectionState -> {
                                Log.d(TAG, "connection state:" + connectionState.toString());
                                if (connectionState.equals(RxBleConnection.RxBleConnectionState.CONNECTED)) {
                                    onPeerConnected(device);
                                } else if (connectionState.equals(RxBleConnection.RxBleConnectionState.CONNECTING)) {
                                    EventBusManager.postResponse(false, SoundIdEventBusKeys.SOUNDID_BT_PEER_CONNECTING);
                                } else if (connectionState.equals(RxBleConnection.RxBleConnectionState.DISCONNECTED) && mIsConnected.get()) {
                                    EventBusManager.postResponse(false, SoundIdEventBusKeys.SOUNDID_BT_PEER_CONNECTION_DROPPED);

                                    if (!mIsOtaRunning)
                                        startReconnection(device);
                                }
                            }, throwable -> {
                                Bundle bundle = new Bundle();
                                bundle.putString(SoundIdEventBusBundleKeys.ERROR_MESSAGE, throwable.getMessage());
                                EventBusManager.postResponse(false, SoundIdEventBusKeys.SOUNDID_BT_CONNECTION_ERROR, bundle);
                                Log.e("Connection error %s", throwable.getMessage());
                            });

                    mCompositeDisposable.add(mConnectionStateSubscription);
                    establishConnection(device);
                }, throwable -> {
                    Bundle bundle = new Bundle();
                    bundle.putString(SoundIdEventBusBundleKeys.ERROR_MESSAGE, throwable.getMessage());
                    EventBusManager.postResponse(false, SoundIdEventBusKeys.SOUNDID_BT_BONDING_ERROR, bundle);
                    Log.e("Connection error %s", throwable.getMessage());
                });
        mCompositeDisposable.add(mBondingSubscription);
        return true;
    }

    private void establishConnection(RxBleDevice device) {
        // false requests a direct connection rather than auto-connect. The connection object is
        // stored before discovery so isDeviceConnected() becomes true, and it is cleared when the
        // connection stream ends.
        mDeviceConnectionSubscription = device.establishConnection(false)
                .flatMap(connection -> {
                    mRxBleConnection = connection;
                    return mRxBleConnection.discoverServices().toObservable();
                })
                .subscribe(rxBleDeviceServices -> {
                            // READY_TO_GO means services were discovered here, but
                            // mServicesDiscovered is not set, so the first batch still starts with
                            // its own discovery operation.
                            EventBusManager.postResponse(true, SoundIdEventBusKeys.SOUNDID_BT_PEER_READY_TO_GO);
                        }, throwable -> {
                            mRxBleConnection = null;
                            EventBusManager.postResponse(false, SoundIdEventBusKeys.SOUNDID_BT_CONNECTION_ERROR);
                        },
                        () -> {
                            mRxBleConnection = null;
                        });

        mCompositeDisposable.add(mDeviceConnectionSubscription);
    }

    /**
     * With a positive window it arms the timeout and tries to connect once; a CONNECTED state
     * leads to onPeerConnected, and stopReconnection(true) then cancels the timeout. For example,
     * with 10000 ms, no connection within 10 s ends in onPeerDisconnected. With zero it reports
     * the disconnection at once.
     */
    private void startReconnection(RxBleDevice device) {
        if (mConnectionRetryMilliseconds > 0) {
            mConnectionRetryHandler.postDelayed(mConnectionRetryRunnable, mConnectionRetryMilliseconds);
            establishConnection(device);
        } else {
            stopReconnection(false);
        }
    }

    private void stopReconnection(boolean connectionMade) {
        // Passing null removes every pending callback on this handler, which here is only the
        // timeout runnable.
        mConnectionRetryHandler.removeCallbacksAndMessages(null);
        mIsRetryingConnection.set(false);

        if (!connectionMade) {
            onPeerDisconnected();
        }
    }

    private void onReconnectionTimeout() {
        stopReconnection(false);
    }

    /**
     * The peer is marked connected and recorded before the timeout is cancelled and CONNECTED is
     * posted with its MAC.
     */
    private void onPeerConnected(RxBleDevice device) {
        mIsConnected.set(true);
        mDevice = device;

        stopReconnection(true);

        Bundle bundle = new Bundle();
        bundle.putString(SoundIdEventBusBundleKeys.PEER_MAC_ADDRESS, device.getMacAddress());

        EventBusManager.postResponse(true, SoundIdEventBusKeys.SOUNDID_BT_PEER_CONNECTED, bundle);
    }

    /**
     * The three subscriptions are assigned in connect before any path that reaches here. Disposing
     * the state observer means the peer's later states go unseen until connect is called again.
     */
    private void onPeerDisconnected() {
        mIsConnected.set(false);
        Bundle bundle = null;
        if (mDevice != null) {
            bundle = new Bundle();
            bundle.putString(SoundIdEventBusBundleKeys.PEER_MAC_ADDRESS, mDevice.getMacAddress());
        }

        mDevice = null;
        mServicesDiscovered.set(false);
        mConnectionStateSubscription.dispose();
        mBondingSubscription.dispose();
        mDeviceConnectionSubscription.dispose();

        if (bundle != null) {
            EventBusManager.postResponse(false, SoundIdEventBusKeys.SOUNDID_BT_PEER_DISCONNECTED, bundle);
        } else {
            EventBusManager.postResponse(false, SoundIdEventBusKeys.SOUNDID_BT_PEER_DISCONNECTED);
        }
    }

    /**
     * Returns false when there is no live connection or the batch is empty. flatMap subscribes
     * each operation as soon as it is emitted, without waiting for the one before to finish, so
     * this chain does not fix the completion order.
     */
    public boolean submitOperations(int terminationKey, BleOperation... bleOperations) {
        if (!isDeviceConnected() || bleOperations == null || bleOperations.length == 0) {
            return false;
        }

        BleOperation[] workingOps = bleOperations;

        if (!mServicesDiscovered.get()) {
            // The discovery operation goes first, so later operations can resolve their
            // characteristics.
            workingOps = BleOperation.addBleOperationToFirst(bleOperations, BleOperation.createBleDiscoverServicesOperation());
        }

        Observable.fromArray(workingOps)
                .flatMap(op -> createSingleOperation(terminationKey, op).toObservable())
                .doAfterTerminate(() -> {
                    Log.v("SoundIdLibrary", "submitOperations terminate " + terminationKey);
                    Bundle bundle = new Bundle();
                    bundle.putInt(SoundIdEventBusBundleKeys.SOUNDID_TERMINATION_KEY, terminationKey);
                    EventBusManager.postResponse(!mErrorsHandled.get(terminationKey, false), SoundIdEventBusKeys.BT_OPERATION_ON_TERMINATION, bundle);
                    mErrorsHandled.delete(terminationKey);
                })
                .doOnError(throwable -> handleException(throwable, terminationKey))
                .subscribe();

        return true;
    }

    /**
     * Records an error for the key for characteristic, timeout, disconnect and cannot-start
     * errors. A missing characteristic and unknown types are only logged, so the batch still
     * reports success. CompositeException is unwrapped recursively.
     */
    private void handleException(Object throwable, int terminationKey) {
        if (throwable instanceof BleGattCharacteristicException) {
            BleGattCharacteristicException exc = (BleGattCharacteristicException) throwable;
            Log.v("SoundIdLibrary", "BleGattCharacteristicException exc " + exc.characteristic.getUuid());
            mErrorsHandled.put(terminationKey, true);

            // Only a characteristic error on the device-name characteristic strips the bond and
            // disconnects; a GATT timeout below always does.
            if (exc.characteristic.getUuid().equals(SoundIdOperation.DEVICE_NAME_CHAR_UUID)) {
                removeBondAndDisconnect();
            }
        } else if (throwable instanceof BleGattCallbackTimeoutException) {
            Log.v("SoundIdLibrary", "BleGattCallbackTimeoutException exc "
                    + ((BleGattCallbackTimeoutException) throwable).getMessage());
            mErrorsHandled.put(terminationKey, true);
            removeBondAndDisconnect();
        } else if (throwable instanceof CompositeException) {
            CompositeException exc = (CompositeException) throwable;
            List<Throwable> throwables = exc.getExceptions();

            for (int i = 0; i < throwables.size(); i++) {
                handleException(throwables.get(i), terminationKey);
            }

        } else if (throwable instanceof BleDisconnectedException) {
            Log.v("SoundIdLibrary", "BleDisconnectedException exc "
                    + ((BleDisconnectedException) throwable).getMessage());
            mErrorsHandled.put(terminationKey, true);
        } else if (throwable instanceof BleCharacteristicNotFoundException) {
            Log.v("SoundIdLibrary", "BleDisconnectedException exc "
                    + ((BleCharacteristicNotFoundException) throwable).getMessage());
        } else if (throwable instanceof BleGattCannotStartException) {
            Log.v("SoundIdLibrary", "BleGattCannotStartException exc");
            mErrorsHandled.put(terminationKey, true);
        } else {
            Log.v("SoundIdLibrary", "Error happened but handled " + throwable.toString());
        }
    }

    /**
     * Maps one operation to a Single on the live connection. Every branch posts the result or the
     * error message under the operation's own event key, with the characteristic UUID and the
     * batch's termination key attached.
     */
    private Single createSingleOperation(int terminationKey, BleOperation bleOperation) {
        if (bleOperation.mBleOperation == BleOperation.BleOperationType.DISCOVER_SERVICES_OPERATION) {
            return mRxBleConnection.discoverServices()
                    .doOnError(throwable -> {
                        Bundle b = new Bundle();
                        b.putString(SoundIdEventBusBundleKeys.ERROR_MESSAGE, throwable.getMessage());
                        b.putString(SoundIdEventBusBundleKeys.SOUNDID_CHAR_UUID, bleOperation.mCharacteristicUuid.toString());
                        b.putInt(SoundIdEventBusBundleKeys.SOUNDID_TERMINATION_KEY, terminationKey);
                        EventBusManager.postResponse(false, bleOperation.mEventBusKey, b);
                    })
                    .doOnSuccess(rxBleDeviceServices -> {
                        Log.d(TAG, "services discovered");
                        mServicesDiscovered.set(true);
                    });

        } else if (bleOperation.mBleOperation == BleOperation.BleOperationType.READ_OPERATION) {
            return mRxBleConnection.readCharacteristic(bleOperation.mCharacteristicUuid)
                    .doOnError(throwable -> {
                        Bundle b = new Bundle();
                        b.putString(SoundIdEventBusBundleKeys.ERROR_MESSAGE, throwable.getMessage());
                        b.putString(SoundIdEventBusBundleKeys.SOUNDID_CHAR_UUID, bleOperation.mCharacteristicUuid.toString());
                        b.putInt(SoundIdEventBusBundleKeys.SOUNDID_TERMINATION_KEY, terminationKey);
                        EventBusManager.postResponse(false, bleOperation.mEventBusKey, b);
                    })
                    .doOnSuccess(bytes -> {
                        Log.v("readCharacteristic %s", bleOperation.mCharacteristicUuid.toString());
                        Bundle b = new Bundle();
                        b.putString(SoundIdEventBusBundleKeys.SOUNDID_CHAR_UUID, bleOperation.mCharacteristicUuid.toString());
                        b.putInt(SoundIdEventBusBundleKeys.SOUNDID_TERMINATION_KEY, terminationKey);
                        b.putByteArray(SoundIdEventBusBundleKeys.SOUNDID_RESULT, bytes);
                        EventBusManager.postResponse(true, bleOperation.mEventBusKey, b);
                    });
        } else if (bleOperation.mBleOperation == BleOperation.BleOperationType.WRITE_OPERATION) {
            return mRxBleConnection.writeCharacteristic(bleOperation.mCharacteristicUuid, bleOperation.mData)
                    .doOnError(throwable -> {
                        Bundle b = new Bundle();
                        b.putString(SoundIdEventBusBundleKeys.ERROR_MESSAGE, throwable.getMessage());
                        b.putString(SoundIdEventBusBundleKeys.SOUNDID_CHAR_UUID, bleOperation.mCharacteristicUuid.toString());
                        b.putInt(SoundIdEventBusBundleKeys.SOUNDID_TERMINATION_KEY, terminationKey);
                        EventBusManager.postResponse(false, bleOperation.mEventBusKey, b);
                    })
                    .doOnSuccess(bytes -> {
                        Log.v("writeCharacteristic %s", bleOperation.mCharacteristicUuid.toString());
                        // mNotifyOnlyOnError suppresses only the success event; failures are still
                        // posted.
                        if (!bleOperation.mNotifyOnlyOnError) {
                            Bundle b = new Bundle();
                            b.putString(SoundIdEventBusBundleKeys.SOUNDID_CHAR_UUID, bleOperation.mCharacteristicUuid.toString());
                            b.putInt(SoundIdEventBusBundleKeys.SOUNDID_TERMINATION_KEY, terminationKey);
                            b.putByteArray(SoundIdEventBusBundleKeys.SOUNDID_RESULT, bytes);
                            EventBusManager.postResponse(true, bleOperation.mEventBusKey, b);
                        }
                    });
        } else if (bleOperation.mBleOperation == BleOperation.BleOperationType.LONG_WRITE_OPERATION) {
            // The long-write builder may split the data into several writes; lastOrError turns its
            // Observable into a Single holding the last emitted value and fails if nothing is
            // emitted.
            return mRxBleConnection.createNewLongWriteBuilder()
                    .setCharacteristicUuid(bleOperation.mCharacteristicUuid)
                    .setBytes(bleOperation.mData)
                    .build()
                    .lastOrError()
                    .doOnError(throwable -> {
                        Bundle b = new Bundle();
                        b.putString(SoundIdEventBusBundleKeys.SOUNDID_CHAR_UUID, bleOperation.mCharacteristicUuid.toString());
                        b.putString(SoundIdEventBusBundleKeys.ERROR_MESSAGE, throwable.getMessage());
                        b.putInt(SoundIdEventBusBundleKeys.SOUNDID_TERMINATION_KEY, terminationKey);
                        EventBusManager.postResponse(false, bleOperation.mEventBusKey, b);
                    })
                    .doOnSuccess(bytes -> {
                        Bundle b = new Bundle();
                        b.putString(SoundIdEventBusBundleKeys.SOUNDID_CHAR_UUID, bleOperation.mCharacteristicUuid.toString());
                        b.putInt(SoundIdEventBusBundleKeys.SOUNDID_TERMINATION_KEY, terminationKey);
                        b.putByteArray(SoundIdEventBusBundleKeys.SOUNDID_RESULT, bytes);
                        EventBusManager.postResponse(true, bleOperation.mEventBusKey, b);
                    });
        } else if (bleOperation.mBleOperation == BleOperation.BleOperationType.SUBSCRIBE_NOTIFICATION_OPERATION) {
            // The Single succeeds as soon as setupNotification emits its inner Observable, so the
            // batch counts the setup as done. Values that arrive later are posted under the same
            // key for as long as the subscription lives. After success the emitter reports
            // disposed, so a later stream error reaches only the event bus and the map, not the
            // batch.
            return Single.create(emitter -> {
                Disposable disposable = mRxBleConnection.setupNotification(bleOperation.mCharacteristicUuid)
                        .doOnNext(notificationObservable -> emitter.onSuccess(true))
                        .flatMap(notificationObservable -> notificationObservable)
                        .subscribe(notificationValue -> {
                                    Bundle b = new Bundle();
                                    b.putString(SoundIdEventBusBundleKeys.SOUNDID_CHAR_UUID, bleOperation.mCharacteristicUuid.toString());
                                    b.putInt(SoundIdEventBusBundleKeys.SOUNDID_TERMINATION_KEY, terminationKey);
                                    b.putByteArray(SoundIdEventBusBundleKeys.SOUNDID_RESULT, notificationValue);
                                    EventBusManager.postResponse(true, bleOperation.mEventBusKey, b);
                                },
                                throwable -> {
                                    Bundle b = new Bundle();
                                    b.putString(SoundIdEventBusBundleKeys.SOUNDID_CHAR_UUID, bleOperation.mCharacteristicUuid.toString());
                                    b.putString(SoundIdEventBusBundleKeys.ERROR_MESSAGE, throwable.getMessage());
                                    b.putInt(SoundIdEventBusBundleKeys.SOUNDID_TERMINATION_KEY, terminationKey);
                                    EventBusManager.postResponse(false, bleOperation.mEventBusKey, b);
                                    if (emitter != null && !emitter.isDisposed()) {
                                        emitter.onError(throwable);
                                    }
                                    mNotifications.remove(bleOperation.mCharacteristicUuid.toString());
                                });
                // Keyed by UUID string, so setting up the same characteristic again replaces the
                // stored subscription with the new one.
                mNotifications.put(bleOperation.mCharacteristicUuid.toString(), disposable);
            });
        } else if (bleOperation.mBleOperation == BleOperation.BleOperationType.SUBSCRIBE_INDICATION_OPERATION) {
            // Works like the notification branch, using setupIndication.
            return Single.create(emitter -> {
                Disposable disposable = mRxBleConnection.setupIndication(bleOperation.mCharacteristicUuid)
                        .doOnNext(notificationObservable -> emitter.onSuccess(true))
                        .flatMap(notificationObservable -> notificationObservable)
                        .subscribe(notificationValue -> {
                                    Bundle b = new Bundle();
                                    b.putString(SoundIdEventBusBundleKeys.SOUNDID_CHAR_UUID, bleOperation.mCharacteristicUuid.toString());
                                    b.putInt(SoundIdEventBusBundleKeys.SOUNDID_TERMINATION_KEY, terminationKey);
                                    b.putByteArray(SoundIdEventBusBundleKeys.SOUNDID_RESULT, notificationValue);
                                    EventBusManager.postResponse(true, bleOperation.mEventBusKey, b);
                                },
                                throwable -> {
                                    Bundle b = new Bundle();
                                    b.putString(SoundIdEventBusBundleKeys.SOUNDID_CHAR_UUID, bleOperation.mCharacteristicUuid.toString());
                                    b.putString(SoundIdEventBusBundleKeys.ERROR_MESSAGE, throwable.getMessage());
                                    b.putInt(SoundIdEventBusBundleKeys.SOUNDID_TERMINATION_KEY, terminationKey);
                                    EventBusManager.postResponse(false, bleOperation.mEventBusKey, b);
                                    if (emitter != null && !emitter.isDisposed()) {
                                        emitter.onError(throwable);
                                    }
                                    mNotifications.remove(bleOperation.mCharacteristicUuid.toString());
                                });
                mNotifications.put(bleOperation.mCharacteristicUuid.toString(), disposable);
            });
        }

        return null;
    }

    /**
     * Returns null whenever there is no live connection, even if mDevice is still set.
     */
    public RxBleDevice getConnectedDevice() {
        return isDeviceConnected() ? mDevice : null;
    }

    /**
     * Removes the bond through BleUtils, then disconnects, taking the device from
     * getConnectedDevice.
     */
    private void removeBondAndDisconnect() {
        BluetoothDevice bluetoothDevice = RxBleManager.getInstance().getConnectedDevice().getBluetoothDevice();
        BleUtils.removeBondDevice(bluetoothDevice);
        disconnect();
    }

    /**
     * The window is zeroed first, so the DISCONNECTED state caused by disposing takes the
     * immediate path in startReconnection and posts DISCONNECTED without retrying.
     */
    public boolean disconnect() {
        if (!isDeviceConnected()) {
            return false;
        }

        mConnectionRetryMilliseconds = 0;
        mDeviceConnectionSubscription.dispose();

        return true;
    }

    /**
     * Returns -1 when there is no live connection.
     */
    public int getMtu() {
        if (!isDeviceConnected()) {
            return -1;
        }

        return mRxBleConnection.getMtu();
    }

    public PublishSubject<ScanResult> getScanResultsSubject() {
        return mScanResultSubject;
    }

    /**
     * getAndAdd returns the old count, so counts 0 and 998 give TERMINATION_KEY_FIRST and
     * FIRST+998, and count 999 gives FIRST again. Once the counter passes Integer.MAX_VALUE it
     * turns negative, and % then gives negative remainders, so the keys fall below FIRST.
     */
    public synchronized int generateTerminationKey() {
        return mTerminationKey.getAndAdd(1) % 999 + SoundIdEventBusKeys.TERMINATION_KEY_FIRST;
    }

    /**
     * Listens to system adapter broadcasts, separately from the client's state stream, so one
     * power change can produce events from both. Only STATE_OFF and STATE_ON post events; the
     * transitional states are only logged.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // When the extra is missing, ERROR is used, which matches no case, so nothing
                // happens.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        Log.d(TAG, "BT STATE_OFF");
                        EventBusManager.postResponse(false, SoundIdEventBusKeys.SOUNDID_BT_STATE_OFF);
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        Log.d(TAG, "BT STATE_TURNING_OFF");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        Log.d(TAG, "BT STATE_ON");
                        EventBusManager.postResponse(true, SoundIdEventBusKeys.SOUNDID_BT_STATE_ON);
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        Log.d(TAG, "BT STATE_TURNING_ON");
                        break;
                }
            }
        }
    };

    /**
     * Set around OTA so that a drop during the update does not start reconnection.
     */
    public void changeOtaState(boolean isRunning) {
        mIsOtaRunning = isRunning;
    }

    /**
     * Lists the devices that the system reports as connected over GATT, keeps the LE and dual-mode
     * ones, and emits each that SoundIdOperation.isSoundIdHeadphones confirms. merge emits matches
     * as their checks finish, so the order is not fixed, and an empty list completes at once.
     */
    public Observable<RxBleDevice> discoverConnectedDevices() {
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.get().getSystemService(Context.BLUETOOTH_SERVICE);
        List<BluetoothDevice> bluetoothDevices = bluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
        List<Observable<RxBleDevice>> observableList = new ArrayList<>();

        for (BluetoothDevice dev : bluetoothDevices) {
            RxBleDevice bleDevice = mRxBleClient.getBleDevice(dev.getAddress());

            // For each listed device, this disposes the manager's own connection subscription,
            // which drops any live connection whenever at least one GATT device is found.
            if (mDeviceConnectionSubscription != null) {
                mDeviceConnectionSubscription.dispose();
            }

            if (dev.getType() == BluetoothDevice.DEVICE_TYPE_LE || dev.getType() == BluetoothDevice.DEVICE_TYPE_DUAL) {
                observableList.add(SoundIdOperation.isSoundIdHeadphones(bleDevice)
                        .flatMap(ok -> {
                            if (ok) {
                                return Observable.just(bleDevice);
                            }

                            return Observable.empty();
                        }));
            }
        }

        return Observable.merge(observableList);
    }
}
