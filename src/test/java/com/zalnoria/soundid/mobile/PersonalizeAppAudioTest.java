/*
 * Follows an app's audio session from the open broadcast, through SoundIdServiceImpl, to the
 * DynamicsProcessing effect attached to that session. setUp stores a configuration with gain -6 at
 * both ends, installs a player package whose label appears in the notification, and sets music to
 * full volume. openSession makes the effect service bindable, sends the open broadcast, and runs
 * SoundIdServiceImpl from the intent the receiver started. effectOf finds the effect by the
 * session the shadow recorded, and awaitBandGain polls band 100 of channel 0. The last test talks
 * to the effect service alone to see which configurations it keeps.
 */
package com.zalnoria.soundid.mobile;

import static com.zalnoria.testing.AndroidHost.app;
import static com.zalnoria.testing.AndroidHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.DynamicsProcessing;
import android.view.View;
import android.widget.TextView;

import com.zalnoria.soundid.SoundIdServicePreferences;
import com.zalnoria.soundid.service.AFResponse;
import com.zalnoria.soundid.service.Configuration;
import com.zalnoria.soundid.service.ISoundIdAudioEffectService;
import com.zalnoria.soundid.service.ISoundIdService;
import com.zalnoria.soundid.systemwide.SoundIdAudioEffectServiceImpl;
import com.zalnoria.soundid.systemwide.SoundIdServiceImpl;
import com.zalnoria.testing.AndroidHost;
import com.zalnoria.testing.AudioEffectShadow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioEffect;

import java.lang.reflect.Field;

/** An app's audio session is personalized from the broadcast to the effect. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AudioEffectShadow.class, AudioEffectShadow.Dynamics.class})
public class PersonalizeAppAudioTest {

    @Before
    public void setUp() {
        // No separate system SoundID service is installed on this phone.
        shadowOf(app()).declareActionUnbindable("SoundIdServiceImpl");
        // Both points carry -6, the gain awaitBandGain later expects on the opened session.
        AFResponse flat = new AFResponse(new float[]{20f, 20000f}, new float[]{-6f, -6f});
        // The same curve is given for left and right.
        new SoundIdServicePreferences(app()).setConfiguration(new Configuration("profile", flat, flat));
        PackageInfo player = new PackageInfo();
        // The package name matches the one session() puts in every broadcast, so the service can
        // find the player's label.
        player.packageName = "com.example.player";
        player.applicationInfo = new ApplicationInfo();
        player.applicationInfo.packageName = player.packageName;
        player.applicationInfo.nonLocalizedLabel = "Player";
        shadowOf(app().getPackageManager()).installPackage(player);
        AudioManager audio = app().getSystemService(AudioManager.class);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
    }

    private static Intent session(String action, int sessionId) {
        Intent intent = new Intent(action);
        intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, sessionId);
        intent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, "com.example.player");
        return intent;
    }

    private static DynamicsProcessing effectOf(int sessionId) {
        for (AudioEffect effect : ShadowAudioEffect.getAudioEffects()) {
            // Only DynamicsProcessing effects on the requested session match. With no match the
            // method returns null, and callers would then fail on a null effect.
            if (effect instanceof DynamicsProcessing && ((ShadowAudioEffect) org.robolectric.shadow.api.Shadow.extract(effect)).getAudioSession() == sessionId) {
                return (DynamicsProcessing) effect;
            }
        }
        return null;
    }

    private ServiceController<SoundIdAudioEffectServiceImpl> effectService;

    private ServiceController<SoundIdServiceImpl> openSession(int sessionId) {
        effectService = AndroidHost.bindable(SoundIdAudioEffectServiceImpl.class);
        app().sendBroadcast(session(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION, sessionId));
        // The broadcast alone does not run the service. The helper takes the intent the receiver
        // started and builds the service from it with start id 1, then idles so setup work
        // finishes.
        Intent open = AndroidHost.nextStartedService(SoundIdServiceImpl.class);
        ServiceController<SoundIdServiceImpl> service =
                Robolectric.buildService(SoundIdServiceImpl.class, open).create().startCommand(0, 1);
        idle();
        return service;
    }

    private static void awaitBandGain(DynamicsProcessing effect, float gain) {
        // Either the pre or the post EQ stage may carry the gain, so the check does not depend on
        // which one the code uses. The comparison is exact float equality.
        AndroidHost.await(() -> effect.getPreEqBandByChannelIndex(0, 100).getGain() == gain
                || effect.getPostEqBandByChannelIndex(0, 100).getGain() == gain);
    }

    @Test
    public void openBroadcastPersonalizesTheSessionAndCloseStopsTheService() {
        ServiceController<SoundIdServiceImpl> service = openSession(42);

        DynamicsProcessing effect = effectOf(42);
        assertTrue(effect.getEnabled());
        awaitBandGain(effect, -6f);

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        // Inflating the expanded view checks the text the user sees, built from the "Player" label
        // installed in setUp.
        View expanded = notification.bigContentView.apply(app(), null);
        assertEquals("Personalizing Player",
                ((TextView) expanded.findViewById(R.id.statusText)).getText().toString());

        app().sendBroadcast(session(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION, 42));
        // The close broadcast is handled the same way, as start id 2, and afterwards the service
        // must have stopped itself.
        service.withIntent(AndroidHost.nextStartedService(SoundIdServiceImpl.class)).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void profileChangeReachesOpenEffects() throws Exception {
        ServiceController<SoundIdServiceImpl> service = openSession(7);
        AFResponse louder = new AFResponse(new float[]{20f, 20000f}, new float[]{-3f, -3f});

        // The configuration goes in through the service's binder interface, not the stored
        // preferences, and idle lets it reach the effect.
        ISoundIdService.Stub.asInterface(service.get().onBind(null))
                .setConfiguration(new Configuration("other", louder, louder));
        idle();

        // The -3 gain has to replace -6 on the effect already open for session 7.
        awaitBandGain(effectOf(7), -3f);
    }

    @Test
    public void lostControlGrantMarksTheSessionNotStarted() throws Exception {
        ServiceController<SoundIdServiceImpl> service = openSession(9);
        ISoundIdService soundId = ISoundIdService.Stub.asInterface(service.get().onBind(null));
        assertTrue(soundId.getActiveSessions()[0].isStarted);

        // The listener is read from AudioEffect's private field and called directly with false, as
        // if the effect had lost control.
        Field listener = AudioEffect.class.getDeclaredField("mControlChangeStatusListener");
        listener.setAccessible(true);
        DynamicsProcessing effect = effectOf(9);
        ((AudioEffect.OnControlStatusChangeListener) listener.get(effect)).onControlStatusChange(effect, false);

        // The same session entry turns to not started with no further broadcast.
        assertFalse(soundId.getActiveSessions()[0].isStarted);
    }

    @Test
    public void effectServiceIgnoresConfigurationsOfUnexpectedSize() throws Exception {
        effectService = AndroidHost.bindable(SoundIdAudioEffectServiceImpl.class);
        ISoundIdAudioEffectService effects =
                ISoundIdAudioEffectService.Stub.asInterface(effectService.get().onBind(null));

        // A 20-byte configuration is kept, so its name becomes current.
        effects.setConfiguration(new Configuration("small", new byte[20]));
        assertEquals("small", effects.getConfigurationName());
        // Sizes 0, 21 and 999 are each ignored, so the name stays "small" after every one.
        for (int size : new int[]{0, 21, 999}) {
            effects.setConfiguration(new Configuration("size " + size, new byte[size]));
            assertEquals("small", effects.getConfigurationName());
        }
        // A 1000-byte configuration is kept.
        effects.setConfiguration(new Configuration("large", new byte[1000]));
        assertEquals("large", effects.getConfigurationName());

        AFResponse curve = new AFResponse(new float[]{100f}, new float[]{1f});
        Configuration both = new Configuration("both", new byte[10]);
        both.left = curve;
        both.right = curve;
        // A 10-byte blob with left and right curves also set is ignored, so the name stays
        // "large".
        effects.setConfiguration(both);
        assertEquals("large", effects.getConfigurationName());
    }
}
