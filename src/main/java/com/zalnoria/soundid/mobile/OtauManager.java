package com.zalnoria.soundid.mobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Message;

import com.qualcomm.qti.libraries.gaia.GAIA;
import com.qualcomm.qti.libraries.vmupgrade.UpgradeError;
import com.qualcomm.qti.libraries.vmupgrade.codes.ReturnCodes;
import com.zalnoria.sdk.ble.SoundIDManager;
import com.zalnoria.sdk.services.BluetoothService;
import com.zalnoria.sdk.services.GAIABREDRService;
import com.zalnoria.sdk.services.GAIAGATTBLEService;

import java.io.File;

import timber.log.Timber;

/**
 * OtauManager can be used to perform the Over The Air (OTA) update.
 */
public class OtauManager{

    /** Ota service. */
    BluetoothService mOtaService = null;

    /** Handler used to receive information from Bluetooth service. */
    private ActivityHandler mHandler;

    /** Reference to the running activity. */
    SoundIdActivity mActivity;

    /** Service connection used to interact with Bluetooth service. */
    private final ServiceConnection mServiceConnection = new OtaServiceConnection(this);

    /** The transport by which we are currently accessing the remote device. */
    private int mTransport = -1;

    OtauManager(SoundIdActivity activity) {

        this.mActivity = activity;
        // The handler holds only a weak reference back to this manager.
        this.mHandler = new ActivityHandler(this);
    }

    public boolean isActivityPaused() {
        // ActivityHandler uses this to drop service messages while the activity is paused.
        return mActivity.isPaused();
    }

    /**
     * Used to initiate the Ota update procedure. The device address is retrieved using SDK interface for connected headphones, and used here to init the GAIA upgrade manager.
     */
    public void initiateOtaService() {

        // Any exception in this block, including one thrown while reading the headphones address,
        // aborts and is reported through errorOccured. abortOtau does nothing if no service is
        // bound yet.
        try {
            // Save ota settings to shared preferences
            SharedPreferences preferences = mActivity.getSharedPreferences("GaiaControlPreferences",
                    Context.MODE_PRIVATE);

            SharedPreferences.Editor editor = preferences.edit();
            // Transport 0: GATT.
            editor.putInt("Transport type", 0);
            // startGaiaService and initOtaService read this value back under the same preference
            // file and key, so those strings must match.
            editor.putString("Device Bluetooth address", SoundIDManager.getInstance().getConnectedHeadphone().getAddress());
            // apply updates the in-memory preferences at once, so startGaiaService below already
            // sees the new values.
            editor.apply();

            // Disable SoundId engine for ota procedure.
            SoundIDManager.getInstance().setOtaState(true);

            // Start and bind to ota service.
            if (mOtaService == null) { startGaiaService(); }
        } catch (Exception ex) {
            abortOtau();
            errorOccured();
        }
    }

    /**
     * Start the OTA upgrade using the given file and
     * the application handler defined.
     */
    public void startUpgrade(String otaFileName) {

        // Does nothing until the service is bound, and the caller is not told.
        if (mOtaService == null) { return; }

        // If the transport used to access the remote device is the GATT one, then enable RWCP.
        if (mOtaService.getTransport() == GAIA.TRANSPORT_BLE) {
            ((GAIAGATTBLEService) mOtaService).enableRWCP(true);
            ((GAIAGATTBLEService) mOtaService).enableMaximumMTU(true);
        }
        File upgradeFile = new File(otaFileName);
        mOtaService.setFile(upgradeFile);
        mOtaService.startUpgrade(mActivity);
    }

    /**
     * Called when user decide to abort update.
     */
    public void abortOtau() {

        if(mOtaService == null) { return; }

        // Only reached once a service is bound.
        mOtaService.abortUpgrade();
    }

    /**
     * Called to cleanup Ota Service.
     */
    public void cleanupOtaService() {

        // Enable SoundId engine after OTA.
        SoundIDManager.getInstance().setOtaState(false);

        // Stop service.
        if (mOtaService != null) {
            // The handler is removed while the reference is still available. Nulling the field
            // before unbinding makes startUpgrade and abortOtau return early afterwards.
            mOtaService.removeHandler(mHandler);
            mOtaService = null;
            mActivity.unbindService(mServiceConnection);
        }
    }

    /**
     * This method starts and binds to Ota update service.
     *
     * @return true, if the binding to the service was requested successfully, false otherwise.
     */
    private boolean startGaiaService() {

        Timber.d("startGaiaService");

        SharedPreferences pref = mActivity.getSharedPreferences("GaiaControlPreferences", Context.MODE_PRIVATE);
        // The empty default fails the length check below.
        String deviceAddress = pref.getString("Device Bluetooth address", "");

        if ((deviceAddress.length() == 0) || !BluetoothAdapter.checkBluetoothAddress(deviceAddress)) {
            Timber.d("no address, not possible to establish a connection");
            return false;
        }

        // Transport 0: GATT, 1: BR/EDR.
        int id = pref.getInt("Transport type", -1);
        // Any stored value other than 0 or 1 collapses to -1.
        mTransport = ((id == 0) ? 0 : (id == 1) ? 1 : -1);

        if (mTransport == -1) {
            Timber.d("transport unknown, not possible to establish a connection");
            return false;
        }

        // 0 selects the GATT service and 1 the BR/EDR service.
        Class<?> service = (mTransport == 0) ?
                GAIAGATTBLEService.class : GAIABREDRService.class;

        //Start service
        Intent serviceIntent = new Intent(mActivity, service);
        serviceIntent.putExtra("Device Bluetooth address", deviceAddress);

        // True only means the bind was requested. mOtaService is set later in onServiceConnected,
        // and initiateOtaService ignores this result.
        return mActivity.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Called to init Ota Service.
     */
    public void initOtaService() {

        // Add handler.
        mOtaService.addHandler(mHandler);

        // Connects only when the service has no device yet, so binding to a service that is
        // already running keeps its existing connection.
        if (mOtaService.getDevice() == null) {
            SharedPreferences pref = mActivity.getSharedPreferences("GaiaControlPreferences", Context.MODE_PRIVATE);
            String deviceAddress = pref.getString("Device Bluetooth address", "");
            boolean result = mOtaService.connectToDevice(deviceAddress);

            // If the connection failed, display a message.
            if (!result) { Timber.w("connection failed"); errorOccured(); }
        }
    }

    /**
     * Handle Messages received from the Service component of the application.
     *
     * @param message    Message from a handler.
     */
    protected void handleMessageFromService(Message message) {

        // An upgrade message carries its type in arg1. Connection and bond states require an
        // Integer in obj.
        switch (message.what) {
            // Connection state has changed.
            case BluetoothService.MESSAGE_CONNECTION_STATE: {
                final int state = (Integer) message.obj;
                String action;

                switch (state) {
                    case BluetoothProfile.STATE_CONNECTING:
                        action = "CONNECTING";
                        break;

                    case BluetoothProfile.STATE_CONNECTED:
                        action = "CONNECTED";
                        break;

                    case BluetoothProfile.STATE_DISCONNECTING:
                        action = "DISCONNECTING";
                        break;

                    case BluetoothProfile.STATE_DISCONNECTED:
                        action = "DISCONNECTED";
                        break;

                    default:
                        action = "UNKNOWN";
                        break;
                }

                // The state is only logged and is not forwarded to the native side.
                Timber.v("Handle a message from BLE service: CONNECTION_STATE_HAS_CHANGED: "
                        + action);

            }
            break;

            // Bond state has changed.
            case BluetoothService.MESSAGE_BOND_STATE: {
                final int bondState = (Integer) message.obj;
                String action;

                switch (bondState) {
                    case BluetoothDevice.BOND_BONDING:
                        action = "BONDING";
                        break;

                    case BluetoothDevice.BOND_BONDED:
                        action = "BONDED";
                        break;

                    default:
                        action = "BOND NONE";
                        break;
                }
                Timber.v("Handle a message from BLE service: DEVICE_BOND_STATE_HAS_CHANGED: " + action);
            }
            break;

            case BluetoothService.MESSAGE_GATT_SUPPORT:
                Timber.v("%sGATT_SUPPORT", "Handle a message from BLE service: ");
                break;

            case BluetoothService.MESSAGE_GAIA_PACKET:
                break;

            case BluetoothService.MESSAGE_GAIA_READY:
                Timber.v("%sGAIA_READY", "Handle a message from BLE service: ");
                // This is the only readiness event passed to the native side.
                initiated();
                break;

            case BluetoothService.MESSAGE_GATT_READY:
                Timber.v("%sGATT_READY", "Handle a message from BLE service: ");
                break;

            case BluetoothService.MESSAGE_GATT_MESSAGE:
                onReceiveGattMessage(message.arg1, message.obj);
                Timber.v("%sGATT_MESSAGE", "Handle a message from BLE service: ");
                break;

            // Upgrade transfer message.
            case BluetoothService.MESSAGE_UPGRADE:
                onReceiveUpgradeMessage(message.arg1, message.obj);
                break;

            default:
                Timber.v("%sUNKNOWN MESSAGE: %s", "Handle a message from BLE service: ",
                        message.what);
                break;
        }
    }

    /**
     * Method called when the Ota service is connected: enables the upgrade and the debug logs and
     * queries the RWCP status if the transport is GATT.
     */
    protected void onOtaServiceConnected() {

        // Transport 0 is GATT.
        mOtaService.enableUpgrade(true);
        mOtaService.enableDebugLogs(true);

        // Query the status of RWCP if the transport is GATT.
        if (mOtaService.getTransport() == GAIA.TRANSPORT_BLE) {
            ((GAIAGATTBLEService) mOtaService).getRWCPStatus();
        }
    }

    protected void onOtaServiceDisconnected() {
        mOtaService.enableUpgrade(false);
        // Debug logs stay enabled even after the upgrade is disabled.
        mOtaService.enableDebugLogs(true);
    }

    /**
     * Sends a confirmation for the transfer phase to continue.
     *
     * @param identifier: A transfer phase
     * @param confirm:    {@code true} to confirm and {@code false} to abort the next phase
     */
    public void sendOtauConfirmation(final int identifier, final boolean confirm) {

        // Precondition: the service is bound.
        mOtaService.sendConfirmation(identifier, confirm);
    }

    /**
     * Forwards the upgrade message to the native side according to its type.
     *
     * @param type    Type of the message
     * @param message Values of the message
     */
    private void onReceiveUpgradeMessage(int type, Object message) {

         // Types: 0 finished, 1 confirmation, 2 step, 3 error, 4 progress. Any other type is
         // ignored.
         switch (type) {

            // Step has changed.
            case 2:
                // The payload must be an Integer here and a Double for progress, otherwise the
                // cast throws.
                int step = (int) message;
                stepChanged(step);
                break;

             // Progress value has changed.
             case 4:
                 double progress = (double) message;
                 progressChanged(progress);
                 break;

            // Confirmation required.
            case 1:
                confirmationRequired((Integer) message);
                break;

            // Error.
            case 3:
                // manageError logs the error and tells the native side, unless an upgrade is
                // already processing.
                manageError((UpgradeError) message);
                break;

            // Finished.
            case 0:
                finished();
                break;

            default:
                break;
        }
    }

    /**
     * Method called when a message coming from the GAIA Manager module is received. Only a
     * transport failure is reported.
     *
     * @param identifier: Packet identifier.
     * @param message:    Payload message
     */
    private void onReceiveGattMessage(int identifier, Object message) {

        // 8: transport failure.
        if (identifier == 8) {
            Timber.w("The transport layer has failed to transmit bytes to the device using RWCP");
        }
    }

    /**
     * Manages the error returned by the Upgrade Manager and show its related information.
     *
     * @param error Object containing the type of error and further informations
     */
    private void manageError(UpgradeError error) {

        switch (error.getError()) {
            case UpgradeError.AN_UPGRADE_IS_ALREADY_PROCESSING:
                Timber.d("An upgrade is already processing");
                break;

            case UpgradeError.NO_FILE:
                Timber.w("No file specified for OTAU");
                break;

            case UpgradeError.NOT_READY:
                Timber.w("The headphones are not ready for an update");
                break;

            case UpgradeError.PROTOCOL_EXCEPTION:
                Timber.w("A protocol exception occurred during the update");
                break;

            case UpgradeError.ERROR_FROM_DEVICE:
                Timber.w(ReturnCodes.getReturnCodesMessage(error.getReturnCode()));
                break;

            case UpgradeError.EXCEPTION:
                Timber.w("An exception occurred during the update");
                break;
        }

        // Except when an upgrade is already processing.
        if (error.getError() != 5) {
            // Error 5, meaning an upgrade is already in progress, is only logged and is not
            // reported as a failure.
            Timber.e(error.getString());
            errorOccured();
        }
    }

    // Native methods for C++.

    static native void initiated();
    /**
     * These are bound through JNI. Calling one before the native library is loaded throws
     * UnsatisfiedLinkError.
     */
    static native void stepChanged(int step);
    static native void progressChanged(double progress);
    static native void confirmationRequired(int confirmationType);
    static native void finished();
    static native void errorOccured();
}
