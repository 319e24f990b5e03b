/*
 * Robolectric tests that drive an AnalyticsManager wired to a real AnalyticsService and check what
 * send() reports by reading the calls NativeCalls recorded. Each test starts with the recorded
 * calls cleared and a fresh manager from startManager(). Time is made to pass by moving a
 * session's timeUpdated into the past instead of waiting. The tests cover listened minutes with
 * volume and bypass switches, the minimum length, the session-0 pulse check, a session resumed by
 * its package, and sessions saved at shutdown.
 */
package com.zalnoria.soundid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalnoria.soundid.service.AnalyticsConfiguration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;

import qtcore.NativeCalls;

/** Listening analytics reach the analytics backend. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerTest {

    private SoundIdServicePreferences preferences;
    private AnalyticsManager manager;

    @Before
    public void start() {
        // NativeCalls keeps its records across tests, so clearing it here keeps an earlier test's
        // sends out of timeListened().
        NativeCalls.clear();
        preferences = new SoundIdServicePreferences(RuntimeEnvironment.getApplication());
        manager = startManager();
    }

    @After
    public void stop() {
        // Only this manager's timer is cancelled here; a test that builds a second manager cancels
        // that one's timer itself.
        manager.timer.cancel();
    }

    private AnalyticsManager startManager() {
        AnalyticsManager started = new AnalyticsManager(preferences);
        // The service and the headphones name are set before any session opens, which is why
        // args[1] of each time-listened call is "headphones".
        started.setAnalyticsService(new AnalyticsService(
                new AnalyticsConfiguration("computer", "account", "SoundID", "1.0", "profile"),
                "SOUNDID_APP", RuntimeEnvironment.getApplication().getFilesDir()));
        started.setActive(true);
        started.setHeadphones("headphones");
        return started;
    }

    /** Moves the session's last update the given seconds into the past. */
    private void listen(AnalyticsManager target, int sessionId, int seconds) {
        // Shifting timeUpdated back by seconds * 1000 ms makes that span count as listened at the
        // next update; for example, 31 * 60 seconds comes out as 31 in args[4].
        AnalyticsManager.SessionInfo session = target.activeSessions.get(sessionId);
        session.timeUpdated = new Date(session.timeUpdated.getTime() - seconds * 1000L);
    }

    private static List<NativeCalls.Call> timeListened() {
        return NativeCalls.calls("AnalyticsService.sendTimeListened");
    }

    @Test
    public void timeListenedIsSentWithVolumeAndSwitches() {
        // The session opens at volume 5 of 15 and runs 31 minutes, then moves to volume 9 and
        // bypass for 2 more minutes; the test expects 31, 2, 5 and 1 in args[4..7].
        manager.setVolume(5, 15);
        manager.openSession(3, "com.example.player", "Player");
        listen(manager, 3, 31 * 60);
        manager.setVolume(9, 15);
        manager.setBypass(true);
        listen(manager, 3, 2 * 60);

        manager.send();

        Object[] args = timeListened().get(0).args;
        assertEquals("headphones", args[1]);
        assertEquals("com.example.player", args[3]);
        assertArrayEquals(new Object[]{31, 2, 5, 1}, new Object[]{args[4], args[5], args[6], args[7]});
    }

    @Test
    public void tooShortSessionIsNotSent() {
        manager.openSession(3, "com.example.player", "Player");
        // 29 minutes produces no time-listened call, while the 31 minutes in the first test does,
        // so the cut-off lies between the two.
        listen(manager, 3, 29 * 60);

        manager.send();

        assertTrue(timeListened().isEmpty());
    }

    @Test
    public void session0SendsAPulseCheckAfterADay() {
        manager.openSession(0, "", "");
        // bypassed time is active time too, counted once
        manager.setBypass(true);
        // After 23 hours send() produces no pulse check yet; one more hour brings the total to 24.
        listen(manager, 0, 23 * 60 * 60);
        manager.send();
        assertTrue(NativeCalls.calls("AnalyticsService.sendSession0PulseCheck").isEmpty());

        listen(manager, 0, 60 * 60);
        manager.send();
        // The pulse check's args[1] is true, and session 0 produces no time-listened call.
        assertEquals(true, NativeCalls.calls("AnalyticsService.sendSession0PulseCheck").get(0).args[1]);
        assertTrue(timeListened().isEmpty());
    }

    @Test
    public void closedSessionIsResumedByItsPackage() {
        manager.openSession(3, "com.example.player", "Player");
        listen(manager, 3, 20 * 60);
        // 20 minutes under session 3, then 11 under session 4 for the same package, are reported
        // together as 31 in a single call.
        manager.closeSession(3);
        manager.openSession(4, "com.example.player", "Player");
        listen(manager, 4, 11 * 60);

        manager.send();

        assertEquals(31, timeListened().get(0).args[4]);
    }

    @Test
    public void sessionsSavedAtShutdownAreSentAtTheNextStart() {
        manager.openSession(3, "com.example.player", "Player");
        listen(manager, 3, 5 * 60);
        // destroy() sends nothing and leaves the open session stored in the shared preferences.
        manager.destroy();
        assertTrue(timeListened().isEmpty());

        // A new manager over the same preferences object picks up what the first one saved.
        AnalyticsManager next = startManager();
        next.sendSavedAudioSessions();
        // This second manager's timer is not covered by stop(), so it is cancelled here.
        next.timer.cancel();

        assertEquals(5, timeListened().get(0).args[4]);
        // Once sent, the saved sessions are removed from preferences.
        assertTrue(preferences.getSavedAudioSessions().isEmpty());
    }
}
