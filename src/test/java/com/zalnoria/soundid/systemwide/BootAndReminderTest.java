/*
 * Checks three paths. A boot broadcast starts SoundIdServiceImpl with the boot action. The
 * reminder alarm scheduled when the application starts fires a broadcast that posts the
 * tap-to-personalize notification and records it as shown. Signing in through SystemwideController
 * cancels that alarm and also records the reminder as shown. The last two rely on
 * SoundIdApplication having started before each test runs.
 */
package com.zalnoria.soundid.systemwide;

import static com.zalnoria.testing.AndroidHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zalnoria.soundid.SoundIdServicePreferences;
import com.zalnoria.soundid.mobile.R;
import com.zalnoria.soundid.mobile.SoundIdApplication;
import com.zalnoria.testing.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** Boot starts the service, and the personalization reminder shows. */
@RunWith(RobolectricTestRunner.class)
public class BootAndReminderTest {

    @Test
    public void bootStartsTheService() {
        // No separate system service can be bound, so the boot receiver starts the app's own
        // service.
        shadowOf(app()).declareActionUnbindable("SoundIdServiceImpl");
        app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = AndroidHost.nextStartedService(SoundIdServiceImpl.class);
        assertEquals(Intent.ACTION_BOOT_COMPLETED, started.getAction());
    }

    @Test
    public void reminderIsScheduledAtStartPostedAndRecordedAsShown() {
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // SoundIdApplication.onCreate scheduled it a day ahead
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);
        // The trigger time minus now must equal the timeout to within 1000 ms, which allows for
        // time passed since scheduling.
        assertEquals(SoundIdApplication.PERSONALIZATION_NOTIFICATION_DISPLAY_TIMEOUT,
                alarm.getTriggerAtMs() - android.os.SystemClock.elapsedRealtime(), 1000);

        // The alarm's saved intent is sent as a broadcast by hand instead of advancing the clock.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        app().sendBroadcast(fired);
        AndroidHost.idle();

        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Index 0 expects the reminder to be the first active notification.
        assertEquals(app().getString(R.string.tap_to_personalize),
                shadowOf(manager.getActiveNotifications()[0].getNotification()).getContentTitle());
        assertTrue(new SoundIdServicePreferences(app()).wasPersonalizationNotificationShown());
    }

    @Test
    public void signingInCancelsTheReminder() {
        SystemwideController.BindService(app());
        // Signing in after binding removes the pending alarm and marks the reminder shown, so it
        // will not be posted later.
        SystemwideController.setSignedIn(true);
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        assertTrue(new SoundIdServicePreferences(app()).wasPersonalizationNotificationShown());
        // Unbinding pairs with the BindService call at the top of the test.
        SystemwideController.UnbindService(app());
    }
}
