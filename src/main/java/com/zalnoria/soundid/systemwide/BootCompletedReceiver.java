/*
 * Starts the app's own SoundID service when a broadcast arrives, but only when
 * SystemwideController.CanUseLocalService allows the in-app service on this device. The start
 * intent carries the received action and the activity class for the service's notification. The
 * helper below reads SoundIdServicePreferences to decide whether a personalization notification is
 * still due on one product.
 */
package com.zalnoria.soundid.systemwide;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.zalnoria.soundid.SoundIdServicePreferences;
import com.zalnoria.soundid.mobile.SoundIdActivity;

public class BootCompletedReceiver
        extends BroadcastReceiver
{

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Log.d("BootCompletedReceiver", "SoundId BootCompletedReceiver::onReceive");

        // Uses the application context when one exists, so the start call is not tied to the
        // short-lived receiver context; otherwise it falls back to the given context.
        Context appContext = context;
        if(context.getApplicationContext() != null)
        {
            appContext = context.getApplicationContext();
        }
        // CanUseLocalService is false on older releases and when an external system service
        // answered its bind probe, so then nothing is started.
        if (!SystemwideController.CanUseLocalService(appContext))
        {
            return;
        }

        Intent startServiceIntent = new Intent(appContext, SoundIdServiceImpl.class);
        // The service gets the same action the receiver got.
        startServiceIntent.setAction(intent.getAction());
        startServiceIntent.putExtra("EXTRA_NOTIFICATION_CLASS", SoundIdActivity.class);
        // From Android O on, a background start must use startForegroundService, and the started
        // service has to call startForeground within the platform's time limit.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            appContext.startForegroundService(startServiceIntent);
        }
        else
        {
            appContext.startService(startServiceIntent);
        }
    }

    private boolean shouldShowPersonalizationNotification(Context context) {
        Log.d("BootCompletedReceiver", "schedulePersonalizationNotification shouldShowPersonalizationNotification " + Build.PRODUCT.toLowerCase());
        // True only when Build.PRODUCT, lowercased, equals this exact value and the preference
        // says the notification has not been shown yet.
        if (!(Build.PRODUCT.toLowerCase().equals("freedom_turbo_xl"))) return false;

        SoundIdServicePreferences preferences = new SoundIdServicePreferences(context);
        Log.d("BootCompletedReceiver", "schedulePersonalizationNotification shouldShowPersonalizationNotification !preferences.wasPersonalizationNotificationShown() = " + !preferences.wasPersonalizationNotificationShown());
        return !preferences.wasPersonalizationNotificationShown();
    }
}
