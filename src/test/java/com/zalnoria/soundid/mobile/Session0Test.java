/*
 * Takes session 0 through open and close by calling AudioSessionReceiver directly, with the effect
 * service bindable and an analytics configuration stored. The open extra makes the receiver start
 * SoundIdServiceImpl with the open action on session 0 and set the session-0 preference. The test
 * then runs the service from that intent and checks its active session, its foreground
 * notification and the analytics call. The close extra starts the close action and clears the
 * preference, and the service stops itself. After that, an app's own open broadcast for session 7
 * is forwarded again.
 */
package com.zalnoria.soundid.mobile;

import static com.zalnoria.testing.AndroidHost.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.audiofx.AudioEffect;

import com.zalnoria.soundid.SoundIdServicePreferences;
import com.zalnoria.soundid.service.AnalyticsConfiguration;
import com.zalnoria.soundid.service.ISoundIdService;
import com.zalnoria.soundid.systemwide.SoundIdAudioEffectServiceImpl;
import com.zalnoria.soundid.systemwide.SoundIdServiceImpl;
import com.zalnoria.testing.AndroidHost;
import com.zalnoria.testing.AudioEffectShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import qtcore.NativeCalls;

/**
 * Session 0: all system audio is personalized, then released; analytics reports that
 * system-wide use started.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AudioEffectShadow.class, AudioEffectShadow.Dynamics.class})
public class Session0Test {

    @Test
    public void session0IsOpenedThenClosed() throws Exception {
        // Clearing first leaves only the analytics call from this test to look up at index 0.
        NativeCalls.clear();
        // No separate system SoundID service can be bound, so the app's own service handles the
        // sessions.
        shadowOf(app()).declareActionUnbindable("SoundIdServiceImpl");
        AndroidHost.bindable(SoundIdAudioEffectServiceImpl.class);
        new SoundIdServicePreferences(app()).setAnalyticsConfiguration(
                new AnalyticsConfiguration("computer", "account", "SoundID", "1.0", "profile"));

        // Calling onReceive directly skips broadcast delivery; the intent has no action, only the
        // session-0 extra.
        new AudioSessionReceiver().onReceive(app(),
                new Intent().putExtra(AudioSessionReceiver.EXTRA_USE_SESSION_0, "OPEN_SESSION_0"));
        Intent open = AndroidHost.nextStartedService(SoundIdServiceImpl.class);
        assertEquals(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION, open.getAction());
        assertEquals(0, open.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -1));
        // The preference is already set before the service has run.
        assertTrue(new SoundIdServicePreferences(app()).getSession0InUse());
        ServiceController<SoundIdServiceImpl> service =
                Robolectric.buildService(SoundIdServiceImpl.class, open).create().startCommand(0, 1);
        AndroidHost.idle();
        ISoundIdService soundId = ISoundIdService.Stub.asInterface(service.get().onBind(null));
        assertEquals(0, soundId.getActiveSessions()[0].sessionId);
        assertNotNull(shadowOf(service.get()).getLastForegroundNotification());
        // started with SoundID on
        assertEquals(true, NativeCalls.calls("AnalyticsService.sendStarted0SystemwideUse").get(0).args[1]);

        new AudioSessionReceiver().onReceive(app(),
                new Intent().putExtra(AudioSessionReceiver.EXTRA_USE_SESSION_0, "CLOSE_SESSION_0"));
        Intent close = AndroidHost.nextStartedService(SoundIdServiceImpl.class);
        assertEquals(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION, close.getAction());
        assertFalse(new SoundIdServicePreferences(app()).getSession0InUse());
        // The same service gets the close intent as start id 2.
        service.withIntent(close).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // an app's own session is taken again
        new AudioSessionReceiver().onReceive(app(), new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION)
                .putExtra(AudioEffect.EXTRA_AUDIO_SESSION, 7));
        // The -1 default makes the check fail if the intent carries no session extra.
        assertEquals(7, AndroidHost.nextStartedService(SoundIdServiceImpl.class).getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -1));
    }
}
