package com.zalnoria.soundid.mobile;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.zalnoria.sdk.services.GAIABREDRService;
import com.zalnoria.sdk.services.GAIAGATTBLEService;

import java.lang.ref.WeakReference;

import timber.log.Timber;

class OtaServiceConnection implements ServiceConnection {
    /** Weak reference to the OTA manager */
    final WeakReference<OtauManager> mOtauManager;

    OtaServiceConnection(OtauManager otauManager) {
        this.mOtauManager = new WeakReference<>(otauManager);
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        OtauManager otauManager = mOtauManager.get();
        Timber.d("onServiceConnected");

        // The bound class name chooses which binder type to cast. A component matching neither
        // class leaves mOtaService unchanged.
        if (className.getClassName().equals(GAIAGATTBLEService.class.getName())) {
            otauManager.mOtaService = ((GAIAGATTBLEService.LocalBinder) service).getService();
        } else if (className.getClassName().equals(GAIABREDRService.class.getName())) {
            otauManager.mOtaService = ((GAIABREDRService.LocalBinder) service).getService();
        }

        // If Bluetooth service has been started (service not null).
        if (otauManager.mOtaService != null) {
            // The handler is registered before the upgrade is enabled, so messages raised from
            // then on reach this manager.
            otauManager.initOtaService();
            otauManager.onOtaServiceConnected();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // This is called when the connection with the service has been unexpectedly disconnected
        // (the process hosting the service has crashed or been killed).
        Timber.d("onServiceDisconnected");

        // Only the loss of the GATT service is handled here. A BR/EDR disconnect leaves
        // mOtaService set.
        if (className.getClassName().equals(GAIAGATTBLEService.class.getName())) {
            OtauManager otauManager = mOtauManager.get();
            otauManager.onOtaServiceDisconnected();
            // Cleared after the callback, because onOtaServiceDisconnected still calls into
            // mOtaService.
            otauManager.mOtaService = null;
        }
    }
}
