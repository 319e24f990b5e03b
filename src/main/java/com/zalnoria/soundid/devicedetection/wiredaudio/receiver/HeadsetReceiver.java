package com.zalnoria.soundid.devicedetection.wiredaudio.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalnoria.soundid.devicedetection.wiredaudio.domain.WiredHeadsetInteractor;

public class HeadsetReceiver extends BroadcastReceiver {
     private WiredHeadsetInteractor wiredHeadsetInteractor;
    @Override
    public void onReceive(Context context, Intent intent) {

        // Built before the action check, so every broadcast constructs an interactor and registers
        // a device callback.
        wiredHeadsetInteractor = new WiredHeadsetInteractor(context);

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
