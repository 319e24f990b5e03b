/*
 * Receives the GAIA service bind result and hands it to OtauManager. On connect it takes the
 * service out of the binder according to the component's class, BLE or BR/EDR, stores it in the
 * manager's mOtaService, then calls initOtaService followed by onOtaServiceConnected. Disconnects
 * are acted on only for the BLE service.
 */
package com.zalnoria.soundid.bluetooth;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.zalnoria.sdk.services.GAIABREDRService;
import com.zalnoria.sdk.services.GAIAGATTBLEService;

import java.lang.ref.WeakReference;

import timber.log.Timber;

class OtaServiceConnection implements ServiceConnection
{
    final WeakReference<OtauManager> mOtauManager;

    OtaServiceConnection (OtauManager otauManager) {
        mOtauManager = new WeakReference<>(otauManager);
    }

    @Override
    public void onServiceConnected (ComponentName className, IBinder service)
    {
        OtauManager otauManager = mOtauManager.get ();
        Timber.d ("onServiceConnected");
        if (className.getClassName ().equals (GAIAGATTBLEService.class.getName ()))
        {
            otauManager.mOtaService = ((GAIAGATTBLEService.LocalBinder) service).getService ();
        }
        else if (className.getClassName ().equals (GAIABREDRService.class.getName ()))
        {
            otauManager.mOtaService = ((GAIABREDRService.LocalBinder) service).getService ();
        }

        // Also runs when neither class matched but a service was already held from before.
        if (otauManager.mOtaService != null)
        {
            otauManager.initOtaService ();
            otauManager.onOtaServiceConnected ();
        }
    }

    @Override
    public void onServiceDisconnected (ComponentName className)
    {
        Timber.d ("onServiceDisconnected");
        if (className.getClassName ().equals (GAIAGATTBLEService.class.getName ()))
        {
            OtauManager otauManager = mOtauManager.get ();
            // Cleared after the callback, which still calls into mOtaService.
            otauManager.onOtaServiceDisconnected ();
            otauManager.mOtaService = null;
        }
    }
}
