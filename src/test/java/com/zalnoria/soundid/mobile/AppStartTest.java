/*
 * Checks that starting the app and then its activity under Robolectric schedules an alarm, starts
 * TrueFiService, makes SystemwideController available and tells the native core about resume and
 * pause. foregroundBroadcasts reads every broadcast the app has sent and keeps the foreground flag
 * of those that carry one. The test can then compare the whole flag sequence after each lifecycle
 * step. NativeCalls is cleared after application start and before the activity is built, so the
 * counts cover only calls driven by the activity.
 */
package com.zalnoria.soundid.mobile;

import static com.zalnoria.testing.AndroidHost.app;
import static com.zalnoria.testing.AndroidHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zalnoria.soundid.systemwide.SystemwideController;
import com.zalnoria.testing.AndroidHost;
import com.zalnoria.testing.AudioEffectShadow;
import com.zalnoria.truefi.mobile.TrueFiService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import qtcore.NativeCalls;

/** The app and its activity start. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AudioEffectShadow.class, AudioEffectShadow.Dynamics.class})
public class AppStartTest {

    // Flags come back in send order. Broadcasts without the extra are skipped, so the false
    // default of getBooleanExtra is never the reason a false appears.
    private static List<Boolean> foregroundBroadcasts() {
        List<Boolean> states = new ArrayList<>();
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if (intent.hasExtra(AudioSessionReceiver.EXTRA_IS_IN_FOREGROUND)) {
                states.add(intent.getBooleanExtra(AudioSessionReceiver.EXTRA_IS_IN_FOREGROUND, false));
            }
        }
        return states;
    }

    @Test
    public void launchStartsTheAppServicesAndReportsToTheCore() {
        assertTrue(app() instanceof SoundIdApplication);
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        // The alarm is already there before any activity is built, so application start alone must
        // have scheduled it.
        assertNotNull(shadowOf(alarms).getNextScheduledAlarm());
        AndroidHost.phone();
        // Clearing here keeps calls made during application start out of the resume and pause
        // counts below.
        NativeCalls.clear();

        ActivityController<SoundIdActivity> activity = Robolectric.buildActivity(SoundIdActivity.class).setup();
        idle();

        AndroidHost.nextStartedService(TrueFiService.class);
        assertTrue(SystemwideController.getAvailable());
        assertEquals(1, NativeCalls.calls("TrueFiActivityJNI.onActivityResumed").size());
        assertEquals(List.of(true), foregroundBroadcasts());

        activity.pause().stop();
        // Idling the main looper for a simulated second lets work posted within that time by pause
        // and stop run before the second round of checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, NativeCalls.calls("TrueFiActivityJNI.onActivityPaused").size());
        // The list holds every broadcast since start, so going to the background appends false
        // after the earlier true instead of replacing it.
        assertEquals(List.of(true, false), foregroundBroadcasts());
        assertFalse(SystemwideController.getAvailable());
    }
}
