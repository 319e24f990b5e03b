/*
 * Tests how focus changes, the becoming-noisy broadcast and volume changes reach the native core,
 * once through TrueFiService and once through an activity that holds focus itself. Focus changes
 * are handed straight to the listener of the last focus request. Broadcasts and content changes
 * are delivered by idle(), and each test counts the native calls NativeCalls recorded.
 */
package com.zalnoria.truefi.mobile;

import static com.zalnoria.testing.AndroidHost.app;
import static com.zalnoria.testing.AndroidHost.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.provider.Settings;

import com.zalnoria.soundid.mobile.SoundIdActivity;
import com.zalnoria.testing.AndroidHost;
import com.zalnoria.testing.AudioEffectShadow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import qtcore.NativeCalls;

/** Focus loss and gain, becoming noisy and volume reach the C++ core. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AudioEffectShadow.class, AudioEffectShadow.Dynamics.class})
public class PlaybackFocusTest {

    /** An activity that holds audio focus itself instead of starting TrueFiService. */
    public static class FocusActivity extends SoundIdActivity {
        @Override
        protected boolean usesService() {
            // Returning false keeps the activity from starting TrueFiService, as the second test
            // checks.
            return false;
        }
    }

    // Read when each test instance is made, after Robolectric has set up the application.
    private final AudioManager audioManager = (AudioManager) app().getSystemService(Context.AUDIO_SERVICE);

    @Before
    public void clear() {
        System.loadLibrary("SoundID");
        NativeCalls.clear();
        // Both pause callbacks are given true before any focus change reaches them.
        NativeCalls.answer("TrueFiServiceJNI.onPausePlayback", true);
        NativeCalls.answer("TrueFiActivityJNI.onPausePlayback", true);
    }

    private AudioManager.OnAudioFocusChangeListener focusListener() {
        // Taken from the last focus request, so requestAudioFocus must already have been called.
        return shadowOf(audioManager).getLastAudioFocusRequest().listener;
    }

    private static int count(String name) {
        return NativeCalls.calls(name).size();
    }

    @Test
    public void serviceReportsFocusNoiseAndVolume() {
        // Starting the service puts it in the foreground under id 1 and reports the starting music
        // volume together with the stream maximum.
        ServiceController<TrueFiService> controller = Robolectric.buildService(TrueFiService.class).create().startCommand(0, 1);
        TrueFiService service = controller.get();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertArrayEquals(new Object[]{audioManager.getStreamVolume(AudioManager.STREAM_MUSIC), max},
                NativeCalls.calls("TrueFiServiceJNI.onVolumeChanged").get(0).args);

        service.requestAudioFocus();
        // A transient loss pauses and the next gain resumes; a full loss pauses, but the gain
        // after it resumes nothing, giving 2 pauses and 1 resume.
        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(2, count("TrueFiServiceJNI.onPausePlayback"));
        assertEquals(1, count("TrueFiServiceJNI.onResumePlayback"));

        app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        // Becoming noisy adds a third pause.
        assertEquals(3, count("TrueFiServiceJNI.onPausePlayback"));

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        // Volume reaches the service through a change on the settings URI, so the change is
        // announced by hand and idled; the second report is 3 with the same maximum.
        app().getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        idle();
        assertArrayEquals(new Object[]{3, max}, NativeCalls.calls("TrueFiServiceJNI.onVolumeChanged").get(1).args);

        // a destroyed service hears no more of the volume
        controller.destroy();
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        app().getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        idle();
        // Still 2 reports, the starting one and the one for volume 3.
        assertEquals(2, count("TrueFiServiceJNI.onVolumeChanged"));
    }

    @Test
    public void activityWithoutTheServiceHoldsFocusItself() {
        AndroidHost.phone();
        FocusActivity activity = Robolectric.buildActivity(FocusActivity.class).setup().get();
        // Drains every service start requested at launch; none may be TrueFiService.
        for (Intent started; (started = shadowOf(app()).getNextStartedService()) != null; ) {
            assertNotEquals(TrueFiService.class.getName(), started.getComponent().getClassName());
        }
        // At launch the activity reports the system volume once, to a different native method than
        // the service uses.
        assertEquals(1, count("truefi.SystemVolumeController.onSystemVolumeChanged"));

        activity.requestAudioFocus();
        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focusListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        app().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        // The transient loss and becoming noisy make 2 pauses; the gain between them makes 1
        // resume.
        assertEquals(2, count("TrueFiActivityJNI.onPausePlayback"));
        assertEquals(1, count("TrueFiActivityJNI.onResumePlayback"));
    }
}
