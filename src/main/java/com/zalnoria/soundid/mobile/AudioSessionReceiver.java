/*
 * Turns audio-effect session broadcasts and the app's own control extras into start or stop
 * requests for SoundIdServiceImpl. onReceive first decides between per-app mode, which forwards
 * the broadcast's own session id and action, and session-0 mode, where one global session is
 * opened or closed. Session-0 mode is kept both in a static flag and in SoundIdServicePreferences,
 * so broadcasts handled by later onReceive calls see it. The finished service intent carries the
 * action, the session id, the calling package and its label. It is then started as a foreground
 * service, or stopped, depending on the preferences.
 */
package com.zalnoria.soundid.mobile;

import android.app.AlarmManager;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.audiofx.AudioEffect;
import android.os.Build;
import android.util.Log;

import com.zalnoria.soundid.SoundIdServicePreferences;
import com.zalnoria.soundid.systemwide.SoundIdServiceImpl;
import com.zalnoria.soundid.systemwide.SystemwideController;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class AudioSessionReceiver extends BroadcastReceiver{

    private static final String TAG = "AudioSessionReceiver";

    /**
     * A broadcast carrying this extra only records the foreground state and goes no further.
     */
    public static final String EXTRA_IS_IN_FOREGROUND = "EXTRA_IS_IN_FOREGROUND";
    /**
     * Its string value selects the session-0 action: "OPEN_SESSION_0" opens, and any other value
     * closes.
     */
    public static final String EXTRA_USE_SESSION_0 = "EXTRA_USE_SESSION_0";
    /**
     * Presence alone switches to session-0 mode, and the extra is forwarded to the service as
     * true.
     */
    public static final String EXTRA_CLOSE_SERVICE_IF_SESSION_0_FAILED = "EXTRA_CLOSE_SERVICE_IF_SESSION_0_FAILED";
    /**
     * Static, so the values last for the process across onReceive calls rather than for one
     * broadcast.
     */
    private static boolean isInForeground = false;
    private static boolean isUsingSession0 = false;
    public static boolean isForegroundReceivingEnabled = false;

    /**
     * service request code for startForegroundService.
     */
    public static final int SERVICE_REQUEST_CODE = 1;

    /**
     * The only broadcast actions handled in per-app mode. Anything else is ignored unless a
     * session-0 condition applies.
     */
    private static final Set<String> sessionStates = new HashSet<>(Arrays.asList(
            AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION,
            AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION));

    /**
     * Copies the calling package name onto the service intent and, when PackageManager resolves
     * it, the app's label too. An unknown package still passes on its name without a label, and an
     * empty or missing name adds nothing.
     */
    private void updateServiceIntent(PackageManager pm, Intent srcIntent, Intent dstIntent) {
        String packageName = srcIntent.getStringExtra(AudioEffect.EXTRA_PACKAGE_NAME);
        if (packageName != null && !packageName.isEmpty()) {
            dstIntent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, packageName);
            if (pm != null) {
                ApplicationInfo ai = null;
                try {
                    ai = pm.getApplicationInfo(packageName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    // unknown package: no app name is added
                }
                CharSequence appLabel = ai != null ? pm.getApplicationLabel(ai) : null;
                if (appLabel != null) {
                    dstIntent.putExtra(com.zalnoria.soundid.SoundIdService.EXTRA_APP_NAME, (String)appLabel);
                }
            }
        }
    }

    @Override
    public void onReceive(final Context context, Intent intent) {

        if(intent == null || context == null) {
            return;
        }

        boolean isInSession = false;
        int session = 0;

        SoundIdServicePreferences preferences = new SoundIdServicePreferences((context.getApplicationContext() != null ? context.getApplicationContext() : context));
        // Read from preferences because the static flag starts false in a new process. Only the
        // persisted value carries session-0 mode across a process restart.
        isInSession = preferences.getSession0InUse();

        if (intent.hasExtra(EXTRA_IS_IN_FOREGROUND)) {
            isInForeground = intent.getBooleanExtra(EXTRA_IS_IN_FOREGROUND, false);
            return;
        } else if (intent.hasExtra(EXTRA_USE_SESSION_0) || intent.hasExtra(EXTRA_CLOSE_SERVICE_IF_SESSION_0_FAILED) || isInSession) {
            isUsingSession0 = true;
            preferences.setSession0InUse(true);

            // When the mode comes only from preferences, the intent is marked as an open, so the
            // check further down restarts session 0 instead of closing it.
            if (isInSession && !intent.hasExtra(EXTRA_USE_SESSION_0)) {
                intent.putExtra(EXTRA_USE_SESSION_0, "OPEN_SESSION_0");
            }

        } else if (!sessionStates.contains(intent.getAction()) || isUsingSession0) {
            return;
        }

        // use application context if possible
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;

        if (!SystemwideController.CanUseLocalService(appContext)) {
            return;
        }

        final String action;
        // A missing or non-"OPEN_SESSION_0" value, for example a broadcast with only
        // EXTRA_CLOSE_SERVICE_IF_SESSION_0_FAILED, becomes a close and clears the persisted flag.
        if (isUsingSession0) {
            if ("OPEN_SESSION_0".equals(intent.getStringExtra(EXTRA_USE_SESSION_0))) {
                action = AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION;
            } else {
                preferences.setSession0InUse(false);
                action = AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION;
            }
        } else {
            action = intent.getAction();
        }

        AlarmManager foregroundPermissionRequester = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);

        Intent serviceIntent = new Intent(appContext, SoundIdServiceImpl.class);
        serviceIntent.setAction(action);
        // In session-0 mode the local session value, which stays 0, is sent. Otherwise the
        // broadcast's own session id is sent, or -1 when it is missing.
        serviceIntent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, isUsingSession0 ? session : intent.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -1));
        // Once session 0 is closed, per-app sessions are taken again.
        isUsingSession0 = preferences.getSession0InUse();
        serviceIntent.putExtra("EXTRA_NOTIFICATION_CLASS", SoundIdActivity.class);

        if (intent.hasExtra(EXTRA_CLOSE_SERVICE_IF_SESSION_0_FAILED)) {
            serviceIntent.putExtra(EXTRA_CLOSE_SERVICE_IF_SESSION_0_FAILED, true);
        }

        updateServiceIntent(appContext.getPackageManager(), intent, serviceIntent);

        // Built in both branches: starting uses it for the alarm fallback, and stopping cancels an
        // alarm that matches it. The matching uses the same request code and the same service
        // intent.
        PendingIntent pendingIntent = PendingIntent.getForegroundService(appContext,
                SERVICE_REQUEST_CODE, serviceIntent, PendingIntent.FLAG_IMMUTABLE);

        // The preference decides the outcome. Stopping also cancels any pending alarm, so a queued
        // fallback start cannot bring the service back.
        if (preferences.shouldSoundIdBeActive()) {
            startService(appContext, serviceIntent, pendingIntent, foregroundPermissionRequester);
        } else {
            appContext.stopService(serviceIntent);
            foregroundPermissionRequester.cancel(pendingIntent);
        }
    }

    /**
     * Start SoundIdService as a foreground service; if that is not allowed, schedule it with an exact alarm.
     * @param context                     app context
     * @param targetServiceIntent         service intent to be called
     * @param foregroundPermissionRequest pending intent that starts the service when the alarm fires
     * @param foregroundPermissionRequester alarm manager used to schedule the pending intent immediately
     */
    private void startService(Context context, Intent targetServiceIntent,
                              PendingIntent foregroundPermissionRequest, AlarmManager foregroundPermissionRequester) {
        // From Android S the foreground start can throw when the app may not start one at that
        // moment. The fallback then schedules an exact alarm for the current time, which fires the
        // pending intent. Without the exact-alarm permission it only logs, and the service is not
        // started.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                // For S and above
                context.startForegroundService(targetServiceIntent);
            } catch (ForegroundServiceStartNotAllowedException e) {
                // starting from here was not allowed, retry through an exact alarm
                if (foregroundPermissionRequester.canScheduleExactAlarms()) {
                    foregroundPermissionRequester.setExactAndAllowWhileIdle(
                            AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), foregroundPermissionRequest);
                } else {
                    Log.d(TAG, "error: can't start exact alarm, SCHEDULE_EXACT_ALARM permission is required and user need to be asked for it!");
                }
            }
        } else {
            context.startForegroundService(targetServiceIntent);
        }
    }
}
