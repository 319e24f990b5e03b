/*
 * Posts a prebuilt "tap to personalize" notification after a delay.
 * schedulePersonalizationNotification sets an elapsed-realtime alarm whose broadcast intent
 * already carries the built Notification. When the alarm fires, onReceive posts it and records in
 * SoundIdServicePreferences that it was shown. cancelPendingPersonalizationNotification rebuilds
 * the matching intent to drop the alarm, and SystemwideController calls it on sign-in.
 */
package com.zalnoria.soundid.systemwide;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.SystemClock;

import com.zalnoria.soundid.SoundIdNotification;
import com.zalnoria.soundid.SoundIdServicePreferences;
import com.zalnoria.soundid.mobile.R;
import com.zalnoria.soundid.mobile.SoundIdActivity;

import timber.log.Timber;

public class NotificationPublishingReceiver extends BroadcastReceiver {

    /**
     * Used both as the notification id and as the request code of every PendingIntent here.
     * Matching request codes are what let cancel find the scheduled alarm.
     */
    public static final int NOTIFICATION_ID_PERSONALIZATION = 1080;
    public static final String NOTIFICATION_ID = "NOTIFICATION_ID";
    public static final String NOTIFICATION = "NOTIFICATION";

    @Override
    public void onReceive(Context context, Intent intent) {

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        //Get the notification Id and the Notification object.
        Notification notification = intent.getParcelableExtra(NOTIFICATION);
        // Falls back to id 0 when the extra is absent, and 0 never counts as the personalization
        // notification.
        int id = intent.getIntExtra(NOTIFICATION_ID, 0);
        notificationManager.notify(id, notification);
        // Only the personalization id updates the preference, so other notifications sent through
        // this receiver leave it alone.
        if (id == NOTIFICATION_ID_PERSONALIZATION)
        {
            SoundIdServicePreferences preferences = new SoundIdServicePreferences(context);
            preferences.setPersonalizationNotificationShown();
        }
    }

    /**
     * PendingIntent matching ignores extras and compares the target component and request code. So
     * a freshly built intent with request code 1080 matches the alarm's intent, and
     * AlarmManager.cancel removes that alarm. Without FLAG_NO_CREATE, getBroadcast hands back an
     * existing or new PendingIntent.
     */
    public static void cancelPendingPersonalizationNotification(Context context)
    {
        Intent intent = createPersonalizationNotificationReceiverIntent(context);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(
                context,
                NOTIFICATION_ID_PERSONALIZATION,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        Timber.d("cancelPendingPersonalizationNotification " + pendingIntent);
        if (pendingIntent != null)
        {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pendingIntent);
        }
    }

    public static void schedulePersonalizationNotification(Context context, int delayInMilliseconds)
    {
        Timber.d("schedulePersonalizationNotification");
        // The notification channels are created before the notification that names the service
        // channel is built and later posted.
        SoundIdNotification.createNotificationChannels(
                context,
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE),
                true
        );
        PendingIntent alarmIntent = createPersonalizationNotificationAlarmPendingIntent(context);
        // ELAPSED_REALTIME counts time since boot, sleep included, and does not wake the device.
        // For example, a 60000 ms delay fires a minute after this call, or at the next wake after
        // that. set() may deliver late on newer releases.
        long alarmTime = SystemClock.elapsedRealtime() + delayInMilliseconds;
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.ELAPSED_REALTIME, alarmTime, alarmIntent);
    }

    /**
     * FLAG_CANCEL_CURRENT cancels any earlier PendingIntent with the same request code before a
     * new one is made. Scheduling again therefore replaces the previous alarm's intent and its
     * embedded notification.
     */
    private static PendingIntent createPersonalizationNotificationAlarmPendingIntent(Context context)
    {
        Intent intent = createPersonalizationNotificationReceiverIntent(context);
        return PendingIntent.getBroadcast(
                context,
                NOTIFICATION_ID_PERSONALIZATION,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    /**
     * Builds the whole Notification now and parcels it into the broadcast intent. Text and icon
     * are fixed when the alarm is scheduled, not when it fires.
     */
    private static Intent createPersonalizationNotificationReceiverIntent(Context context)
    {
        String title = context.getString(R.string.tap_to_personalize);
        Notification.Builder builder = new Notification.Builder(
                context,
                "com.zalnoria.soundid.service_channel")
                .setContentTitle(title)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setSmallIcon(R.mipmap.sound_id_icon)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // setForegroundServiceBehavior exists only from API level 31 (S), hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            builder.setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE);
        }

        // Tapping the notification opens SoundIdActivity through an activity PendingIntent, and
        // auto-cancel then removes the notification.
        Notification notification = builder.setContentIntent(createPersonalizationNotificationPendingIntent(context))
                .build();
        Intent intent = new Intent(context, NotificationPublishingReceiver.class);
        intent.putExtra(NOTIFICATION_ID, NOTIFICATION_ID_PERSONALIZATION);
        intent.putExtra(NOTIFICATION, notification);
        return intent;
    }

    private static Intent createPersonalizationNotificationActivityIntent(Context context)
    {
        Intent intent = new Intent(context, SoundIdActivity.class);
        // Marks the launch so the activity can tell it was opened from a notification.
        intent.putExtra("EXTRA_IS_OPENED_FROM_A_NOTIFICATION", true);
        return intent;
    }

    private static PendingIntent createPersonalizationNotificationPendingIntent(Context context)
    {
        // It shares request code 1080 with the broadcast PendingIntents but is an activity
        // PendingIntent, so the two never match each other.
        return PendingIntent.getActivity(
                context,
                NOTIFICATION_ID_PERSONALIZATION,
                createPersonalizationNotificationActivityIntent(context),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }
}
