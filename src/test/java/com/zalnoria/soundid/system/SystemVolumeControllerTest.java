/*
 * Checks that SystemVolumeController reports the current music volume to the native core once it
 * is given an AudioManager, and that setSystemVolume changes the music stream. The volume is set
 * to 4 before the controller sees the manager, so the first onSystemVolumeChanged call must carry
 * 4 and the stream maximum.
 */
package com.zalnoria.soundid.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.AudioManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import qtcore.NativeCalls;

/** The music volume reaches the C++ core. */
@RunWith(RobolectricTestRunner.class)
public class SystemVolumeControllerTest {

    @Before
    public void loadCore() {
        // The native library is loaded before the controller is used.
        System.loadLibrary("SoundID");
        NativeCalls.clear();
    }

    @Test
    public void startingVolumeIsReportedAndSetVolumeChangesIt() {
        Context context = RuntimeEnvironment.getApplication();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        SystemVolumeController.setAudioManager(context, audioManager);
        // Setting the volume to 6 happens after the first report, so it must not change that
        // report.
        SystemVolumeController.setSystemVolume(6);

        assertEquals(6, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        // Index 0 is the report made when the manager was set: the starting 4, not the 6 set
        // afterwards.
        assertArrayEquals(new Object[]{4, max},
                NativeCalls.calls("SystemVolumeController.onSystemVolumeChanged").get(0).args);
    }
}
