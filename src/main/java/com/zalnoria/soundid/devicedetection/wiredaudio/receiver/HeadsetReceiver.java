package com.zalnoria.soundid.devicedetection.wiredaudio.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalnoria.soundid.devicedetection.wiredaudio.domain.WiredHeadsetInteractor;

public class HeadsetReceiver extends BroadcastReceiver {
     // One for the process: Android makes a receiver for each broadcast, and the interactor's
     // device callback and state outlive it.
     private static WiredHeadsetInteractor wiredHeadsetInteractor;
    @Override
    public void onReceive(Context context, Intent intent) {

        // Built on the first broadcast, before the action check.
        if (wiredHeadsetInteractor == null) {
            wiredHeadsetInteractor = new WiredHeadsetInteractor(context.getApplicationContext());
        }

        if(intent != null && intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)){
            // -1 when the extra is missing. Only 0 and 1 are forwarded; any other value is
            // ignored.
            int plugState = intent.getIntExtra("state", -1);
            Log.d("WIR_DEB","RECEIVER plugState: "+plugState);

            if(plugState == 0){
                wiredHeadsetInteractor.updateConnectionState(plugState);
            }else if(plugState == 1){
                wiredHeadsetInteractor.updateConnectionState(plugState);
            }

        }


    }
}
