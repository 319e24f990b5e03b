/*
 * Forwards service messages to an OtauManager held weakly, dropping them once the manager is
 * collected or its activity is paused.
 */
package com.zalnoria.soundid.bluetooth;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

class ActivityHandler extends Handler
{
    final WeakReference<OtauManager> mReference;

    ActivityHandler (OtauManager otauManager) {
        mReference = new WeakReference<>(otauManager);
    }

    @Override
    public void handleMessage (Message msg)
    {
        OtauManager otauManager = mReference.get ();
        if (otauManager != null && !otauManager.isActivityPaused ())
        {
            otauManager.handleMessageFromService (msg);
        }
    }
}
