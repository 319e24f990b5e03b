package com.zalnoria.soundid.mobile;

import static com.zalnoria.testing.AndroidHost.app;
import static com.zalnoria.testing.AndroidHost.idle;
import static org.junit.Assert.assertEquals;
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

/** Job 2: an app's audio session is personalized from the broadcast to the effect. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AudioEffectShadow.class, AudioEffectShadow.Dynamics.class})
public class PersonalizeAppAudioTest {

    @Before
    public void setUp() {
        // No separate system SoundID service is installed on this phone.
        shadowOf(app()).declareActionUnbindable("SoundIdServiceImpl");
        AFResponse flat = new AFResponse(new float[]{20f, 20000f}, new float[]{-6f, -6f});
        new SoundIdServicePreferences(app()).setConfiguration(new Configuration("profile", flat, flat));
        PackageInfo player = new PackageInfo();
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
            if (effect instanceof DynamicsProcessing && ((ShadowAudioEffect) org.robolectric.shadow.api.Shadow.extract(effect)).getAudioSession() == sessionId) {
                return (DynamicsProcessing) effect;
            }
        }
        return null;
    }

    @Test
    public void openBroadcastPersonalizesTheSessionAndCloseStopsTheService() {
        AndroidHost.bindable(SoundIdAudioEffectServiceImpl.class);
        app().sendBroadcast(session(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION, 42));
        Intent open = AndroidHost.nextStartedService(SoundIdServiceImpl.class);
        ServiceController<SoundIdServiceImpl> service =
                Robolectric.buildService(SoundIdServiceImpl.class, open).create().startCommand(0, 1);
        idle();

        DynamicsProcessing effect = effectOf(42);
        assertTrue(effect.getEnabled());
        AndroidHost.await(() -> effect.getPreEqBandByChannelIndex(0, 100).getGain() == -6f
                || effect.getPostEqBandByChannelIndex(0, 100).getGain() == -6f);

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        View expanded = notification.bigContentView.apply(app(), null);
        assertEquals("Personalizing Player",
                ((TextView) expanded.findViewById(R.id.statusText)).getText().toString());

        app().sendBroadcast(session(AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION, 42));
        service.withIntent(AndroidHost.nextStartedService(SoundIdServiceImpl.class)).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }
}
