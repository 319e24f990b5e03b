/*
 * Sets up the process at application start: it prepares GaiaClientService, turns on
 * AudioSessionReceiver foreground handling, registers a process-wide lifecycle observer and may
 * schedule a personalization notification. The observer turns each process start and stop into an
 * explicit broadcast to AudioSessionReceiver that carries a foreground flag. The notification is
 * scheduled only while the preferences say it has not yet been shown.
 */
package com.zalnoria.soundid.mobile;

import android.content.Context;
import android.content.Intent;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.qualcomm.qti.gaiaclient.core.GaiaClientService;
import com.zalnoria.soundid.SoundIdServicePreferences;
import com.zalnoria.soundid.systemwide.NotificationPublishingReceiver;

import org.qtproject.qt.android.bindings.QtApplication;

public class SoundIdApplication extends QtApplication {

    /**
     * Delay passed to the scheduler: 1000 × 60 × 60 × 24 = 86,400,000, which is one day when read
     * as milliseconds and fits easily in an int.
     */
    public static final int PERSONALIZATION_NOTIFICATION_DISPLAY_TIMEOUT = 1000 * 60 * 60 * 24;

    private final AppLifecycleObserver appLifecycleObserver = new AppLifecycleObserver();

    @Override
    public void onCreate() {
        super.onCreate();
        GaiaClientService.prepare(this);

        AudioSessionReceiver.isForegroundReceivingEnabled = true;
        Lifecycle lifecycle = ProcessLifecycleOwner.get().getLifecycle();
        // Removing the observer first keeps this one instance from being registered twice, and
        // removing an observer that is not registered does nothing.
        lifecycle.removeObserver(appLifecycleObserver);
        lifecycle.addObserver(appLifecycleObserver);

        scheduleNotificationShowing();
    }
    private class AppLifecycleObserver implements LifecycleObserver {

        private boolean isInForeground;

        @OnLifecycleEvent(Lifecycle.Event.ON_START)
        public void onEnterForeground() {
            isInForeground = true;
            sendForegroundBroadcast(true);
        }

        @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
        public void onEnterBackground() {
            isInForeground = false;
            sendForegroundBroadcast(false);
        }

        /**
         * The parameter shadows the field of the same name, so the extra carries the value that
         * each lifecycle callback passes in.
         */
        private void sendForegroundBroadcast(boolean isInForeground){
            Intent broadcastIntent = new Intent();
            // Explicit target class, so only AudioSessionReceiver gets it.
            broadcastIntent.setClass(SoundIdApplication.this, AudioSessionReceiver.class);
            broadcastIntent.putExtra(AudioSessionReceiver.EXTRA_IS_IN_FOREGROUND, isInForeground);
            sendBroadcast(broadcastIntent);
        }
    }

    private void scheduleNotificationShowing() {
        if (shouldShowPersonalizationNotification(this)) {
            NotificationPublishingReceiver.schedulePersonalizationNotification(this, PERSONALIZATION_NOTIFICATION_DISPLAY_TIMEOUT);
        }
    }

    /**
     * Stays true until the preferences record that the notification was shown, so every
     * application start before then schedules it again.
     */
    private boolean shouldShowPersonalizationNotification(Context context) {
        return !new SoundIdServicePreferences(context).wasPersonalizationNotificationShown();
    }
}
