/*
 * Runs an over-the-air firmware upgrade of the connected headphones through a GAIA Bluetooth
 * service and relays its events to native code. initiateOtaService saves the headphone address and
 * transport in the "GaiaControlPreferences" shared preferences and binds the service;
 * OtaServiceConnection then stores it in mOtaService and calls initOtaService and
 * onOtaServiceConnected. Service messages arrive through ActivityHandler at
 * handleMessageFromService, which turns GAIA ready and upgrade events into native callbacks.
 * startUpgrade needs the bound service, sendOtauConfirmation passes back the answer to a
 * confirmation request, and cleanupOtaService clears the OTA state, unregisters the handler and
 * unbinds.
 */
package com.zalnoria.soundid.bluetooth;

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
import com.zalnoria.soundid.mobile.SoundIdActivity;

import java.io.File;

import timber.log.Timber;

public class OtauManager
{
    SoundIdActivity mActivity;
    /**
     * Set by OtaServiceConnection on connect; while it is null, startUpgrade, abortOtau and
     * cleanupOtaService skip their service calls.
     */
    BluetoothService mOtaService = null;
    /**
     * Registered with the service in initOtaService and removed in cleanupOtaService; it drops
     * messages while the activity is paused.
     */
    private ActivityHandler mHandler;
    private final ServiceConnection mServiceConnection = new OtaServiceConnection(this);
    // 0 = BLE, 1 = BR/EDR, -1 = unknown
    private int mTransport = -1;

    public OtauManager (SoundIdActivity activity)
    {
        mActivity = activity;
        mHandler = new ActivityHandler (this);
    }

    public boolean isActivityPaused ()
    {
        return mActivity.isPaused ();
    }

    /**
     * Always stores transport 0, so startGaiaService binds the BLE service. Binding is skipped
     * when a service is already held. A bind failure or any exception aborts a running upgrade and
     * reports errorOccured to native code.
     */
    public void initiateOtaService ()
    {
        try
        {
            SharedPreferences.Editor editor = mActivity.getSharedPreferences ("GaiaControlPreferences", Context.MODE_PRIVATE).edit ();
            editor.putInt ("Transport type", 0);
            editor.putString ("Device Bluetooth address", SoundIDManager.getInstance ().getConnectedHeadphone ().getAddress ());
            editor.apply ();
            // Set before binding; cleanupOtaService clears it.
            SoundIDManager.getInstance ().setOtaState (true);

            if (mOtaService == null)
            {
                if (!startGaiaService ())
                {
                    abortOtau ();
                    errorOccured ();
                }
            }
        }
        catch (Exception ex)
        {
            abortOtau ();
            errorOccured ();
        }
    }

    public void startUpgrade (String filename)
    {
        if (mOtaService == null)
        {
            return;
        }

        // On BLE, RWCP and the maximum MTU are enabled before the file is set and the upgrade
        // starts; BR/EDR skips this step.
        if (mOtaService.getTransport () == GAIA.TRANSPORT_BLE)
        {
            ((GAIAGATTBLEService) mOtaService).enableRWCP (true);
            ((GAIAGATTBLEService) mOtaService).enableMaximumMTU (true);
        }

        mOtaService.setFile (new File (filename));
        mOtaService.startUpgrade (mActivity);
    }

    /**
     * Does nothing until a service is bound.
     */
    public void abortOtau ()
    {
        if (mOtaService == null)
        {
            return;
        }

        mOtaService.abortUpgrade ();
    }

    /**
     * Clears the OTA flag even when nothing is bound; otherwise the handler is unregistered before
     * the service reference is dropped and the binding released.
     */
    public void cleanupOtaService ()
    {
        SoundIDManager.getInstance ().setOtaState (false);

        if (mOtaService != null)
        {
            mOtaService.removeHandler (mHandler);
            mOtaService = null;
            mActivity.unbindService (mServiceConnection);
        }
    }

    /**
     * Reads the stored address and transport back instead of taking them as arguments. It fails
     * without binding when the address is empty or not a valid Bluetooth address, or when the
     * transport is not 0 or 1; otherwise it returns bindService's result, and the service itself
     * arrives later through OtaServiceConnection.
     */
    private boolean startGaiaService ()
    {
        Timber.d ("startGaiaService");

        SharedPreferences sharedPreferences = mActivity.getSharedPreferences ("GaiaControlPreferences", Context.MODE_PRIVATE);
        String address = sharedPreferences.getString ("Device Bluetooth address", "");

        if (address.length () == 0 || !BluetoothAdapter.checkBluetoothAddress (address))
        {
            Timber.d ("no address, not possible to establish a connection");
            return false;
        }
        else
        {
            int transport = sharedPreferences.getInt ("Transport type", -1);
            // Any other stored value, such as the default -1 or a 2, maps to -1 and stops the
            // bind.
            mTransport = transport == 0 ? 0 : transport == 1 ? 1 : -1;

            if (mTransport == -1)
            {
                Timber.d ("transport unknown, not possible to establish a connection");
                return false;
            }

            Class<?> service = mTransport == 0 ? GAIAGATTBLEService.class : GAIABREDRService.class;
            Intent gaiaService = new Intent (mActivity, service);
            // The address also travels to the service as an intent extra.
            gaiaService.putExtra ("Device Bluetooth address", address);
            return mActivity.bindService (gaiaService, mServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * The handler is added first so the connection and GAIA ready messages caused by
     * connectToDevice reach handleMessageFromService. It connects only when the service has no
     * device yet, and a failed connect is just logged, with no native error.
     */
    public void initOtaService ()
    {
        mOtaService.addHandler (mHandler);

        // get the address and connect
        if (mOtaService.getDevice () == null)
        {
            SharedPreferences sharedPreferences = mActivity.getSharedPreferences ("GaiaControlPreferences", Context.MODE_PRIVATE);
            String address = sharedPreferences.getString ("Device Bluetooth address", "");

            if (!mOtaService.connectToDevice (address))
            {
                Timber.w ("connection failed");
            }
        }
    }

    /**
     * Only GAIA ready, GATT and upgrade messages act; the rest just log. GAIA ready tells native
     * code the link is ready.
     */
    protected void handleMessageFromService (Message msg)
    {
        switch (msg.what)
        {
        case BluetoothService.MESSAGE_CONNECTION_STATE:
            // For connection and bond states, msg.obj must be an Integer; any other type throws
            // ClassCastException.
            int value = (int) msg.obj;
            String status = value == BluetoothProfile.STATE_CONNECTED ? "CONNECTED" : value == BluetoothProfile.STATE_CONNECTING ? "CONNECTING" : value == BluetoothProfile.STATE_DISCONNECTING ? "DISCONNECTING" : value == BluetoothProfile.STATE_DISCONNECTED ? "DISCONNECTED" : "UNKNOWN";
            Timber.v ("Handle a message from BLE service: CONNECTION_STATE_HAS_CHANGED: " + status);
            break;

        case BluetoothService.MESSAGE_BOND_STATE:
            int state = (int) msg.obj;
            String bondState = state == BluetoothDevice.BOND_BONDED ? "BONDED" : state == BluetoothDevice.BOND_BONDING ? "BONDING" : "BOND NONE";
            Timber.v ("Handle a message from BLE service: DEVICE_BOND_STATE_HAS_CHANGED: " + bondState);
            break;

        case BluetoothService.MESSAGE_GATT_SUPPORT:
            Timber.v ("%sGATT_SUPPORT", "Handle a message from BLE service: ");
            break;

        // Raw GAIA packets are ignored.
        case BluetoothService.MESSAGE_GAIA_PACKET:
            break;

        case BluetoothService.MESSAGE_GAIA_READY:
            Timber.v ("%sGAIA_READY", "Handle a message from BLE service: ");
            initiated ();
            break;

        case BluetoothService.MESSAGE_GATT_READY:
            Timber.v ("%sGATT_READY", "Handle a message from BLE service: ");
            break;

        case BluetoothService.MESSAGE_GATT_MESSAGE:
            // For GATT and upgrade messages alike, arg1 carries the message code and obj its data.
            onReceiveGattMessage (msg.arg1, msg.obj);
            Timber.v ("%sGATT_MESSAGE", "Handle a message from BLE service: ");
            break;

        case BluetoothService.MESSAGE_UPGRADE:
            onReceiveUpgradeMessage (msg.arg1, msg.obj);
            break;

        default:
            Timber.v ("%sUNKNOWN MESSAGE: %s", "Handle a message from BLE service: ", msg.what);
            break;
        }
    }

    /**
     * Turns on upgrade mode and debug logs; on BLE it also asks for the RWCP status.
     */
    protected void onOtaServiceConnected ()
    {
        mOtaService.enableUpgrade (true);
        mOtaService.enableDebugLogs (true);

        if (mOtaService.getTransport () == GAIA.TRANSPORT_BLE)
        {
            ((GAIAGATTBLEService) mOtaService).getRWCPStatus ();
        }
    }

    /**
     * Runs while mOtaService is still set, so upgrade mode can be switched off.
     */
    protected void onOtaServiceDisconnected ()
    {
        mOtaService.enableUpgrade (false);
        mOtaService.enableDebugLogs (true);
    }

    /**
     * Has no null check, so call it only while bound, with a request value received through
     * confirmationRequired.
     */
    public void sendOtauConfirmation (int request, boolean confirmation)
    {
        mOtaService.sendConfirmation (request, confirmation);
    }

    /**
     * Maps upgrade codes to native callbacks: 0 finished, 1 a confirmation request with an int, 2
     * a step with an int, 3 an UpgradeError, 4 progress as a double; other codes are ignored. Data
     * of another type throws ClassCastException.
     */
    private void onReceiveUpgradeMessage (int message, Object data)
    {
        switch (message)
        {
        case 0:
            finished ();
            break;

        case 1:
            confirmationRequired ((int) data);
            break;

        case 2:
            stepChanged ((int) data);
            break;

        case 3:
            manageError ((UpgradeError) data);
            break;

        case 4:
            progressChanged ((double) data);
            break;

        default:
            break;
        }
    }

    /**
     * Only code 8 produces a warning; no GATT message reaches native code.
     */
    private void onReceiveGattMessage (int message, Object data)
    {
        switch (message)
        {
        case 8:
            Timber.w ("The transport layer has failed to transmit bytes to the device using RWCP");
            break;

        default:
            break;
        }
    }

    /**
     * Logs a message per error code; every code except an upgrade already processing is also
     * reported as an error.
     */
    private void manageError (UpgradeError error)
    {
        switch (error.getError ())
        {
        case UpgradeError.NOT_READY:
            Timber.w ("The headphones are not ready for an update");
            break;

        case UpgradeError.PROTOCOL_EXCEPTION:
            Timber.w ("A protocol exception occurred during the update");
            break;

        case UpgradeError.ERROR_FROM_DEVICE:
            // A device error logs the text matching the device's return code.
            Timber.w (ReturnCodes.getReturnCodesMessage (error.getReturnCode ()));
            break;

        case UpgradeError.EXCEPTION:
            Timber.w ("An exception occurred during the update");
            break;

        case UpgradeError.AN_UPGRADE_IS_ALREADY_PROCESSING:
            Timber.d ("An upgrade is already processing");
            break;

        case UpgradeError.NO_FILE:
            Timber.w ("No file specified for OTAU");
            break;

        default:
            break;
        }

        // 5: an upgrade is already in progress, not treated as an error
        if (error.getError () != 5)
        {
            Timber.e (error.getString ());
            errorOccured ();
        }
    }

    /**
     * Native callbacks: initiated fires on GAIA ready, errorOccured also fires on setup failure in
     * initiateOtaService, and the rest come from upgrade messages.
     */
    static native void initiated ();

    static native void confirmationRequired (int request);

    static native void stepChanged (int status);

    static native void errorOccured ();

    static native void progressChanged (double progress);

    static native void finished ();
}
