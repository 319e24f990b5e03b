/*
 * Builds and refreshes the ongoing foreground notification of an audio-effect service, showing
 * state read from ISoundIdService: whether personalization is available, whether bypass is on, and
 * which sessions are active. The toggle sends a package-targeted broadcast that messageReceiver
 * turns into setBypass calls, and an ACTION_UPDATE broadcast makes it rebuild the notification.
 * The first notification goes to a high-importance heads-up channel, and that choice is recorded
 * in the preferences. From the second update on, that channel is deleted and the service is put
 * back in the foreground, with an exact alarm as the fallback when Android refuses a background
 * foreground start.
 */
package com.zalnoria.soundid;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.audiofx.AudioEffect;
import android.os.Build;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.MainThread;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.zalnoria.soundid.service.ISoundIdService;
import com.zalnoria.soundid.service.SessionInfo;
import com.zalnoria.soundid.service.VersionInfo;

/**
 * Methods are expected on the main thread; messageReceiver also runs there, because it is
 * registered without a handler.
 */
@MainThread
public class SoundIdNotification {
    private static final String ACTION_BYPASS_OFF = "com.zalnoria.soundid.service.BYPASS_OFF";
    private static final String ACTION_BYPASS_ON = "com.zalnoria.soundid.service.BYPASS_ON";
    private static final String ACTION_UPDATE = "com.zalnoria.soundid.service.ACTION_UPDATE";
    private static final int NOTIFICATION_ID = 1;
    public static final String CHANNEL_ID = "com.zalnoria.soundid.service_channel";
    private static final String HEADS_UP_CHANNEL_ID = "com.zalnoria.soundid.service_headsup_channel";
    public static final int SERVICE_REQUEST_CODE = 1;
    private static final String TAG = "SoundIdNotification";
    private final ISoundIdService soundIdService;
    /**
     * Computed once in the constructor. When true, the notification shows a fixed status string
     * and skips the per-session text.
     */
    private final boolean isSysService;
    private final NotificationManager notificationManager;
    private final Service service;
    private final SoundIdServicePreferences preferences;

    private final Class<? extends Activity> notificationActivity;
    /**
     * Set only when the receivers are registered; it guards both a second registration and
     * destroy.
     */
    private boolean hasStarted;
    /**
     * The first ACTION_UPDATE only reposts the notification; later updates also remove the
     * heads-up channel.
     */
    private boolean shouldNotDeleteHeadsUpChannelOnFirstUpdate = true;
    public SoundIdNotification(Service service, ISoundIdService soundIdService, SoundIdServicePreferences preferences, Class<? extends Activity> notificationActivity) {
        this.service = service;
        this.soundIdService = soundIdService;
        this.isSysService = getIsSysService(soundIdService);
        this.preferences = preferences;
        this.notificationActivity = notificationActivity;

        notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        // The heads-up channel is created only while the initial heads-up has not been sent, so
        // later service starts do not recreate it.
        createNotificationChannels(service, notificationManager, !preferences.isInitialHeadsUpSent());

        hasStarted = false;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public void start(boolean shouldRegisterReceiver) {
        final var notification = createNotification();
        // startForeground runs on every start call, while the receivers below are registered at
        // most once per instance.
        service.startForeground(NOTIFICATION_ID, notification);
        if (!hasStarted && shouldRegisterReceiver) {
            service.registerReceiver(messageReceiver, new IntentFilter(ACTION_BYPASS_OFF), Context.RECEIVER_NOT_EXPORTED);
            service.registerReceiver(messageReceiver, new IntentFilter(ACTION_BYPASS_ON), Context.RECEIVER_NOT_EXPORTED);
            // ACTION_UPDATE is exported so other apps can request a refresh. The two bypass
            // actions stay private, matching the package set on the toggle intents.
            service.registerReceiver(messageReceiver, new IntentFilter(ACTION_UPDATE), Context.RECEIVER_EXPORTED);
            hasStarted = true;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public void start() {
        start(true);
    }

    public void destroy() {
        if (hasStarted) {
            // A single unregister call removes all three filters registered for messageReceiver.
            // If start was only ever called with false, hasStarted is still false and this block
            // is skipped.
            service.unregisterReceiver(messageReceiver);
            service.stopForeground(true);
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    private Notification createNotification() {
        boolean isPersonalizationAvailable = false;
        boolean bypass = false;
        SessionInfo[] activeSessions = null;
        try {
            // If one of these calls throws, the values not yet read keep their defaults (false,
            // false, null). With availability still false, the notification shows the unavailable
            // state.
            isPersonalizationAvailable = soundIdService.getActive();
            bypass = soundIdService.getBypass();
            activeSessions = soundIdService.getActiveSessions();
        } catch (RemoteException e) {
            Log.e(TAG, "Could not get soundIdService states", e);
        }
        boolean isSessionFound = false;
        boolean isSessionStarted = false;

        if (activeSessions != null) {
            // Session 0 is the system-wide (global) session
            for (SessionInfo session : activeSessions) {
                if (session.sessionId == 0) {
                    isSessionStarted = session.isStarted;
                    isSessionFound = true;
                }
            }
        }

        RemoteViews notificationView = new RemoteViews(service.getPackageName(), com.zalnoria.soundid.service.R.layout.notification);
        RemoteViews expandedView = new RemoteViews(service.getPackageName(), com.zalnoria.soundid.service.R.layout.notification_expanded);

        String status;
        Log.d(TAG, String.format("is personalization available: %b", isPersonalizationAvailable));
        if (isPersonalizationAvailable) {
            String systemwideText;
            Intent btnIntent;
            if (!bypass) {
                // Intent that turns bypass on
                btnIntent = new Intent(ACTION_BYPASS_ON);
            } else {
                // Intent that turns bypass off
                btnIntent = new Intent(ACTION_BYPASS_OFF);
            }
            btnIntent.setPackage(service.getPackageName());
            // Both actions use request code 0, but their differing actions make them distinct
            // PendingIntents, so the toggle sends whichever action flips the current bypass state.
            PendingIntent pendingBtnIntent = PendingIntent.getBroadcast(service, 0, btnIntent, PendingIntent.FLAG_IMMUTABLE);
            notificationView.setOnClickPendingIntent(R.id.notificationToggle, pendingBtnIntent);
            expandedView.setOnClickPendingIntent(R.id.notificationToggle, pendingBtnIntent);

            // The switch image shows "off" while bypass is on.
            notificationView.setImageViewResource(R.id.notificationToggle,
                    bypass ? R.drawable.soundid_notification_switch_off :  R.drawable.soundid_notification_switch_on);
            expandedView.setImageViewResource(R.id.notificationToggle,
                    bypass ? R.drawable.soundid_notification_switch_off :  R.drawable.soundid_notification_switch_on);

            // In system-service mode only the status string is set. The toggle keeps its image and
            // click intent from above, and the system-wide text keeps the layout's default.
            if (isSysService) {
                status = service.getResources().getString(R.string.notification_active_on_system);
            } else {
                if (bypass) {
                    systemwideText = "SoundID OFF";
                } else {
                    systemwideText = "SoundID ON";
                }

                if (activeSessions != null && activeSessions.length > 0) {
                    // When session 0 is present, its started flag chooses between the normal
                    // on/off text and a conflict error, and the toggle is hidden while that
                    // session is not started.
                    if (isSessionFound) {
                        if (isSessionStarted) {
                            notificationView.setTextViewText(R.id.systemwideText, systemwideText);
                            expandedView.setTextViewText(R.id.systemwideText, systemwideText);
                            if(bypass) {
                                status = "Personalized system audio disabled";
                            } else {
                                status = "Personalizing system audio";
                            }
                        } else {
                            notificationView.setTextViewText(R.id.systemwideText, "SoundID error: Potential app conflict");
                            expandedView.setTextViewText(R.id.systemwideText, "SoundID error: Potential app conflict");
                            status = "Please close other equalizer apps, force stop SoundID and start it again";
                        }

                        notificationView.setViewVisibility(R.id.notificationToggle, isSessionStarted ? View.VISIBLE : View.INVISIBLE);
                        expandedView.setViewVisibility(R.id.notificationToggle, isSessionStarted ? View.VISIBLE : View.INVISIBLE);
                    } else {
                        // When there is no global session but other sessions exist, their names
                        // are joined using appName, else packageName, else "unknown". For example,
                        // a session named "Music" and one with only the package
                        // "com.example.player" give "Music, com.example.player".
                        String appsNames = "";
                        for (SessionInfo session : activeSessions) {
                            String appName = "unknown";
                            if (session.appName != null) {
                                appName = session.appName;
                            }
                            else if (session.packageName != null) {
                                appName = session.packageName;
                            }     
                            appsNames += appName + ", ";
                        }
                        // The list is non-empty on this branch, so there is always a trailing ", "
                        // to cut.
                        appsNames = appsNames.substring(0, appsNames.length() - 2);

                        notificationView.setTextViewText(R.id.systemwideText, systemwideText);
                        expandedView.setTextViewText(R.id.systemwideText, systemwideText);
                        status = String.format(service.getResources().getString(R.string.notification_active_on_format), appsNames);
                        expandedView.setTextViewText(R.id.statusText, status);
                        notificationView.setViewVisibility(R.id.notificationToggle, View.VISIBLE);
                        expandedView.setViewVisibility(R.id.notificationToggle, View.VISIBLE);
                    }

                } else {
                    // Reached when there are no active sessions, or when the session list could
                    // not be read.
                    notificationView.setTextViewText(R.id.systemwideText, systemwideText);
                    expandedView.setTextViewText(R.id.systemwideText, systemwideText);
                    status = service.getResources().getString(R.string.notification_status_not_active);
                }
            }

        } else {
            notificationView.setTextViewText(R.id.systemwideText, "SoundID unavailable");
            expandedView.setTextViewText(R.id.systemwideText, "SoundID unavailable");
            status = service.getResources().getString(R.string.notification_status_inactive);
            notificationView.setViewVisibility(R.id.notificationToggle, View.INVISIBLE);
            expandedView.setViewVisibility(R.id.notificationToggle, View.INVISIBLE);
        }

        // Set last, so every branch, including the system-service one, ends with its status in the
        // expanded view.
        expandedView.setTextViewText(R.id.statusText, status);

         NotificationCompat.Builder builder = new NotificationCompat.Builder(service, CHANNEL_ID)
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.soundid_quick_action_24dp)
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                        .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                        .setCustomContentView(notificationView)
                        .setCustomBigContentView(expandedView)
                        .setOngoing(true)
                        .setColor(Color.BLACK)
                        .setAutoCancel(false);

        // Tapping the body opens the given activity with a flag marking that it came from the
        // notification. With a null activity class, the notification has no tap action.
        if (notificationActivity != null) {
            Intent activityIntent = new Intent(service, notificationActivity);
            activityIntent.putExtra("EXTRA_IS_OPENED_FROM_A_NOTIFICATION", true);
            int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            PendingIntent pendingActivityIntent = PendingIntent.getActivity(service, 0, activityIntent, flags);
            builder.setContentIntent(pendingActivityIntent);
        }
        // Only the first notification built while the preference is unset goes to the heads-up
        // channel. Marking it sent here means any notification built afterwards uses CHANNEL_ID.
        if (!preferences.isInitialHeadsUpSent()) {
            builder = builder
                    .setChannelId(HEADS_UP_CHANNEL_ID);
            preferences.setInitialHeadsUpSent();
        }
        return builder.build();

    }

    public static void createNotificationChannels(
            Context context,
            NotificationManager notificationManager,
            boolean includeHeadsUpChannel
    ) {
        // init notification channel - Android O+ (API 26+)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The regular channel has low importance, so the ongoing notification stays quiet.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.notification_channel_name),
                    NotificationManager.IMPORTANCE_LOW);

            channel.setLightColor(Color.BLUE);

            notificationManager.createNotificationChannel(channel);

            if (includeHeadsUpChannel) {
                // The heads-up channel has high importance and private lockscreen visibility, so
                // its first notification can pop up.
                NotificationChannel headsUpChannel = new NotificationChannel(HEADS_UP_CHANNEL_ID,
                        context.getString(R.string.headsup_notification_channel_name),
                        NotificationManager.IMPORTANCE_HIGH);
                headsUpChannel.setLightColor(Color.BLUE);
                headsUpChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                headsUpChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(headsUpChannel);
            }
        }
    }

    /**
     * Returns false when the version call fails or the info is null, and true only for one
     * specific build name.
     */
    private static boolean getIsSysService(ISoundIdService service) {
        boolean isSysService = false;
        try {
            VersionInfo info = service.getVersion();
            if (info != null && "OPPO".equals(info.buildName)) {
                isSysService = true;
            } else {
                isSysService = false;
            }
        } catch (RemoteException e) {
            // ignore
        }
        return isSysService;
    }

    private BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @RequiresApi(api = Build.VERSION_CODES.O)
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (action.equals(SoundIdNotification.ACTION_BYPASS_OFF)) {
                    Log.d(TAG, "BroadcastReceiver Enable, setting bypass false");
                    soundIdService.setBypass(false);
                } else if (action.equals(SoundIdNotification.ACTION_BYPASS_ON)) {
                    Log.d(TAG, "BroadcastReceiver Disable, setting bypass true");
                    soundIdService.setBypass(true);
                } else if (action.equals(ACTION_UPDATE)) {
                    Log.d(TAG, "BroadcastReceiver ACTION_UPDATE");
                    Notification notification = createNotification();
                    // On the first update after construction, the notification is simply replaced
                    // in place.
                    if (shouldNotDeleteHeadsUpChannelOnFirstUpdate) {
                        notificationManager.notify(NOTIFICATION_ID, notification);
                        shouldNotDeleteHeadsUpChannelOnFirstUpdate = false;
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            var headsUpChannel = notificationManager.getNotificationChannel(HEADS_UP_CHANNEL_ID);
                            if (headsUpChannel != null) {
                                // Foreground is stopped before the deletion, so the service's
                                // notification is no longer held in the foreground while its
                                // channel is removed. A failed deletion is only logged.
                                service.stopForeground(true);
                                try {
                                    notificationManager.deleteNotificationChannel(HEADS_UP_CHANNEL_ID);
                                } catch (RuntimeException e) {
                                    Log.e(TAG, "BroadcastReceiver ACTION_UPDATE, HeadsUp channel deletion failed", e);
                                }
                            }
                            // Runs whether or not the channel still existed, putting the service
                            // back in the foreground with the freshly built notification.
                            startInForeground(context, intent, service, notification);
                        } else {
                            Log.d(TAG, "BroadcastReceiver ACTION_UPDATE, Android version not supported");
                        }
                    }
                }
            } catch (RemoteException e) {
                // A failed setBypass is only logged; the notification is not refreshed from here.
                Log.e(TAG, "SoundIdNotificaiton RemoteException", e);
            }
        }
    };

    @RequiresApi(api = Build.VERSION_CODES.M)
    public void updateNotification() {
        Notification notification = createNotification();
        // Posting under the same id replaces the current notification instead of adding a second
        // one.
        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    private void startInForeground(Context context, Intent intent, Service service, Notification notification)
    {
        // From Android 12, startForeground can throw ForegroundServiceStartNotAllowedException
        // while the app is in the background.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                service.startForeground(NOTIFICATION_ID, notification);
            } catch (ForegroundServiceStartNotAllowedException e) {
                // Foreground start not allowed now: restart the service through an exact alarm
                final var serviceIntent = new Intent(context, service.getClass());
                // The restart intent copies the broadcast's action and its audio-session extra (-1
                // when absent), plus the notification activity class.
                serviceIntent.setAction(intent.getAction());
                serviceIntent.putExtra(
                        AudioEffect.EXTRA_AUDIO_SESSION,
                        intent.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -1)
                );
                serviceIntent.putExtra("EXTRA_NOTIFICATION_CLASS", notificationActivity);
                final var alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                final var pendingIntent = PendingIntent.getForegroundService(context, NOTIFICATION_ID, serviceIntent, PendingIntent.FLAG_IMMUTABLE);
                // Without exact-alarm permission, nothing is scheduled and the service stays out
                // of the foreground.
                if (alarmManager.canScheduleExactAlarms()) {
                    // The trigger time is now, so the foreground-service intent fires as soon as
                    // the alarm manager allows, even in idle mode.
                    alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), pendingIntent);
                } else {
                    Log.d(TAG, "error: can't start exact alarm, SCHEDULE_EXACT_ALARM permission is required and user need to be asked for it!");
                }
            }
        } else {
            service.startForeground(NOTIFICATION_ID, notification);
        }
    }
}
