/*
 * Checks how SpotifyAudioController reports playback to the native core. start loads the SoundID
 * native library, clears NativeCalls and builds a controller for client "client". events collects
 * the first argument of each playback-event call in order. metadata keeps whole metadata calls,
 * where argument 6 holds the track URI. Each test sets the access token and idles the main looper
 * before playing, because the token is handled through posted work.
 */
package com.zalnoria.soundid.spotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import qtcore.NativeCalls;

/** Spotify playback driven by Qt's C++ core. */
@RunWith(RobolectricTestRunner.class)
public class SpotifyAudioControllerTest {

    private SpotifyAudioController controller;

    @Before
    public void start() {
        System.loadLibrary("SoundID");
        NativeCalls.clear();
        controller = new SpotifyAudioController(RuntimeEnvironment.getApplication(), "client");
    }

    private static List<Object> events() {
        List<Object> events = new ArrayList<>();
        for (NativeCalls.Call call : NativeCalls.calls("SpotifyAudioController.onPlaybackEventJNI")) {
            events.add(call.args[0]);
        }
        return events;
    }

    private static List<NativeCalls.Call> metadata() {
        return NativeCalls.calls("SpotifyAudioController.onMetadataJNI");
    }

    @Test
    public void playReachesThePlayerAndItsEventsReachTheCore() {
        controller.setAccessToken("token");
        // Idling lets the posted token handling finish, so play finds the controller ready.
        shadowOf(Looper.getMainLooper()).idle();

        controller.play("spotify:track:abc", 0, 0);
        controller.resume();
        controller.seek(1000);

        // track changed, metadata changed, play, then paused by play() and resumed
        assertEquals(List.of(2, 16, 0, 1, 0), events());
        // Argument 6 of the first metadata call is the URI given to play.
        assertEquals("spotify:track:abc", metadata().get(0).args[6]);
        // Exactly one audio-delivered report is expected after the play, resume and seek calls.
        assertEquals(1, NativeCalls.calls("SpotifyAudioController.onAudioDataDeliveredJNI").size());
    }

    @Test
    public void rateLimitedPlayIsRetriedOnceAfterTheWait() throws Exception {
        controller.setAccessToken("token");
        shadowOf(Looper.getMainLooper()).idle();
        controller.play("spotify:track:first", 0, 0);

        controller.play("spotify:track:second", 0, 0);
        // The second play, made right after the first, is held back: still only one metadata call.
        assertEquals(1, metadata().size());
        // Simulated time lets the delayed retry fire. The loop then waits up to six real seconds,
        // since the retry completes off the main looper. The extra half second makes sure no third
        // metadata call follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        long end = System.nanoTime() + Duration.ofSeconds(6).toNanos();
        while (metadata().size() < 2 && System.nanoTime() < end) {
            Thread.sleep(50);
        }
        Thread.sleep(500);
        assertEquals(2, metadata().size());
        assertEquals("spotify:track:second", metadata().get(1).args[6]);
    }

    @Test
    public void badCredentialsReachTheCore() {
        // An empty token must produce exactly one auth-failure report, and a later play produces
        // no metadata.
        controller.setAccessToken("");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, NativeCalls.calls("SpotifyAudioController.onAuthFailedJNI").size());
        controller.play("spotify:track:abc", 0, 0);
        assertTrue(metadata().isEmpty());
    }
}
