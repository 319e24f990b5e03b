/*
 * Tracks how long each audio session plays with the effect bypassed or not, and reports it through
 * an AnalyticsService. openSession and closeSession move SessionInfo objects between
 * activeSessions and uncommittedSessions, where a closed session waits so that a reopen by the
 * same package resumes its counters. setBypass, setActive and setVolume store the new global state
 * and push it into every active session, which first books the elapsed time under the old state. A
 * Timer calls send() every minute; send reports sessions that pass the duration thresholds and
 * then resets their counters. destroy does a final send, saves sessions through the preferences
 * and stops the timer.
 */
package com.zalnoria.soundid;

import android.util.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

class AnalyticsManager {

    private final static String TAG = "ServiceAnalyticsManager";
    private final static int minTransmitDuration = 60;              // don't send usage events shorter than minTransmitDuration seconds
    private final static int minUpdateDuration = 2;                 // don't update session durations for periods shorter than minUpdateDuration seconds
    private final static int sendUncommittedDuration = 1 * 60;      // try to send uncommittedSessions closed for at least sendUncommittedDuration seconds
    private final static int keepUncommittedDuration = 2 * 60;      // uncommittedSessions are kept for keepUncommittedDuration seconds after closing the session waiting for the package to reopen
    private final static int sendActiveDuration = 30 * 60;          // send time listened event for applications which were unbypassed for at least sendActiveDuration seconds
    private final static int sendPulseCheckInterval = 24 * 60 * 60; // send pulse check event for session 0 which was active for at least sendPulseCheckInterval seconds
    private final static int timerFireInterval = 1 * 60;            // do event timed scheduler actions every timerFireInterval seconds

    /**
     * Latest global state, copied into every session opened later so its counters start in the
     * right bucket.
     */
    boolean isBypassed;
    boolean isActive;
    int currentVolume;
    int maximumVolume;
    /**
     * Closed sessions wait here until the same package reopens or until send drops them.
     * SessionInfo does not override equals, so membership is by object identity.
     */
    final Set<SessionInfo> uncommittedSessions;
    /**
     * Keyed by audio session id. Session 0 is treated as the global session by setBypass and by
     * the static send.
     */
    final Map<Integer, SessionInfo> activeSessions;
    AnalyticsService analyticsService;
    Timer timer;
    String headphonesName;
    /**
     * Starts from the saved analytics configuration and is copied into each session when it opens.
     */
    String soundIdProfileId;
    private final SoundIdServicePreferences preferences;

    public AnalyticsManager(SoundIdServicePreferences preferences) {

        this.preferences = preferences;
        activeSessions = new HashMap<>();
        uncommittedSessions = new HashSet<>();

        isBypassed = false;
        isActive = false;
        currentVolume = 0;
        maximumVolume = 0;
        analyticsService = null;
        headphonesName = null;
        soundIdProfileId = preferences.getAnalyticsConfiguration().soundIdProfileId;

        // The timer runs on its own thread, first at delay 0 and then every 60000 ms, which is why
        // send locks the manager. It can fire before setAnalyticsService, and the static send
        // paths accept a null service.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                AnalyticsManager.this.send();
            }
        }, 0, timerFireInterval * 1000);
    }

    public void openSession(int sessionId, String packageName, String appName) {
        synchronized (this) {
            // A second open for an id that is already active is ignored, so the existing counters
            // are kept.
            if (activeSessions.containsKey(sessionId)) {
                return;
            }
            // Null or empty names become "empty", so the equals call below cannot hit null and
            // nameless packages match each other when resuming.
            if (packageName == null || packageName.isEmpty()) {
                packageName = "empty";
            }
            if (appName == null || appName.isEmpty()) {
                appName = "empty";
            }
            SessionInfo uncommittedSession = null;
            // Takes the first uncommitted session with the same package name. If there are
            // several, HashSet iteration order decides which one is used.
            for (SessionInfo session : uncommittedSessions) {
                if (!packageName.equals(session.packageName)) {
                    continue;
                }
                uncommittedSession = session;
                break;
            }
            SessionInfo newSession;
            // When resuming, the new session inherits the start time, counters and volume map but
            // takes the current volume, bypass, active, headphones and profile. The old entry is
            // removed so it is not also reported from the uncommitted set.
            if (uncommittedSession != null) {
                uncommittedSessions.remove(uncommittedSession);
                newSession = new SessionInfo(sessionId, uncommittedSession,
                        currentVolume, isBypassed, isActive, headphonesName, soundIdProfileId);
            } else {
                newSession = new SessionInfo(sessionId, packageName, appName,
                        currentVolume, isBypassed, isActive, headphonesName, soundIdProfileId);
            }
            activeSessions.put(sessionId, newSession);

        }
    }

    public void closeSession(int sessionId) {
        synchronized (this) {
            // For an unknown id, remove returns null and nothing happens, so closing twice is
            // harmless.
            SessionInfo closedSession = activeSessions.remove(sessionId);
            if (closedSession != null) {
                // close books the last stretch of time and stamps timeClosed. That freezes the
                // counters and starts the 60 and 120 second clocks that send checks.
                closedSession.close();
                uncommittedSessions.add(closedSession);
            }
        }
    }

    public void setBypass(boolean bypass) {
        synchronized (this) {

            isBypassed = bypass;
            boolean isGlobal = false;
            // Each session books its time under the old state before switching, and counts a
            // switch only if its own state actually changes.
            for (SessionInfo session : activeSessions.values()) {
                if (session.sessionId == 0) {
                    isGlobal = true;
                }
                session.setBypassed(bypass);
            }
            // The bypass-changed event is sent only when session 0 is among the active sessions.
            if (isGlobal) {

                Log.d(TAG, "analyticsDebug bypasschanged event = " + bypass);
                sendBypassChanged(bypass);
            }
        }
    }

    public void setActive(boolean isActive) {
        synchronized (this) {

            this.isActive = isActive;
            for (SessionInfo session : activeSessions.values()) {
                session.setActive(isActive);
            }
        }
    }

    public void setVolume(int volume, int maxVolume) {
        synchronized (this) {

            currentVolume = volume;
            maximumVolume = maxVolume;
            for (SessionInfo session : activeSessions.values()) {
                session.setVolume(volume);
            }
        }
    }

    public void setAnalyticsService(AnalyticsService service) {
        synchronized (this) {
            // The old service's native handle is freed before it is replaced. Passing null just
            // tears the old one down.
            if (analyticsService != null) {
                analyticsService.destroy();
                analyticsService = null;
            }

            Log.d(TAG, String.format("setAnalyticsService(%b)", service != null));
            analyticsService = service;
        }
    }

    /**
     * Open sessions keep the name they captured at open, but send passes this current value for
     * both active and uncommitted reports.
     */
    public void setHeadphones(String headphonesName) {
        this.headphonesName = headphonesName;
    }

    public void setSoundIdProfileId(String soundIdProfileId) {
        this.soundIdProfileId = soundIdProfileId;
    }

    /**
     * The work is done in two separate synchronized blocks, so another thread can change the
     * sessions between the uncommitted pass and the active pass.
     */
    public void send() {

        //send uncommitted sessions
        synchronized (this) {
            Date currentDate = new Date();
            Set<SessionInfo> sendUncommittedSessions = new HashSet<>();
            for (SessionInfo session : uncommittedSessions) {
                // Whole seconds since the session closed. For example, at 90 s the session is
                // reported but kept. At 130 s it is reported once more and dropped. After the
                // first report clears its counters, a closed session cannot gain time, so the
                // later report finds under 60 s and sends nothing.
                long closedSeconds = (currentDate.getTime() - session.timeClosed.getTime()) / 1000;
                if (closedSeconds >= sendUncommittedDuration) {
                    Log.d(TAG, "analyticsDebug sendUncommittedDuration seconds = " + closedSeconds);
                    send(analyticsService, session, headphonesName);
                }
                if (closedSeconds >= keepUncommittedDuration) {
                    Log.d(TAG, "analyticsDebug keepUncommittedDuration seconds = " + closedSeconds);
                    sendUncommittedSessions.add(session);
                }
            }
            // Removal happens after the loop because removing from the HashSet while iterating
            // over it would throw ConcurrentModificationException.
            uncommittedSessions.removeAll(sendUncommittedSessions);
        }

        // send current sessions
        synchronized (this) {
            for (SessionInfo session : activeSessions.values()) {
                // update brings the counters up to now. If send then reports, it clears them, so
                // each report covers only the time since the previous one.
                session.update();
                Log.d(TAG, "analyticsDebug send currentSessions seconds = " + session.secondsAlive);
                send(analyticsService, session, headphonesName);
            }
        }
    }

    /**
     * The nested send re-enters the same monitor, which Java locks allow. Sessions that send just
     * reported have secondsAlive reset to 0, so only sessions that were not reported and have at
     * least 60 s are saved.
     */
    public void destroy() {
        synchronized (this) {
            Log.d(TAG, "analyticsDebug destroy send ");
            //send remaining active sessions
            send();
            // save sessions that were at least 1min long for later send
            saveActiveSessionsToSendLater();

            // Stops further ticks. A tick that is already running waits on the lock and then runs
            // once more against the destroyed service reference.
            timer.cancel();
            if (analyticsService != null) {
                analyticsService.destroy();
                analyticsService = null;
            }
        }
    }

    /**
     * Gathers sessions with at least 60 alive seconds from both the active and uncommitted
     * collections. It is called from destroy while the lock is held.
     */
    private void saveActiveSessionsToSendLater() {
        if (activeSessions == null) {
            return;
        }
        List<SessionInfo> sessionsToSend = new ArrayList<>();
        for (Map.Entry<Integer, SessionInfo> entry : activeSessions.entrySet()) {
            if (entry.getValue().secondsAlive >= 60) {
                sessionsToSend.add(entry.getValue());
            }
        }

        for (SessionInfo uncommittedSession : uncommittedSessions) {
            if (uncommittedSession.secondsAlive >= 60) {
                sessionsToSend.add(uncommittedSession);
            }
        }
        preferences.saveAudioSessionsToSendLater(sessionsToSend);
    }

    /**
     * Reports sessions restored from the preferences without the 30-minute unbypassed check, using
     * the headphones name stored in each session, then clears the stored list.
     */
    public void sendSavedAudioSessions() {
        List<SessionInfo> sessions = preferences.getSavedAudioSessions();
        Log.d(TAG, "sendSavedAudioSessions start");
        for (SessionInfo session : sessions) {
            Log.d(TAG, "sendSavedAudioSessions sending session " + session);
            sendWithoutCheckingActiveDuration(analyticsService, session, session.headphonesName);
        }
        preferences.clearAudioSessionsToSendLater();
    }

    /**
     * Session 0 only produces a pulse check, once secondsActive reaches 86400 (one day). Its
     * counters are then cleared, so the next pulse needs another full day. Every other session
     * must first reach 1800 unbypassed seconds.
     */
    private static void send(AnalyticsService analyticsService, SessionInfo info, String headphonesName) {

        // special handling for session 0 -- send "pulse check"
        if (info.sessionId == 0) {
            if (info.secondsActive >= sendPulseCheckInterval) {
                if (analyticsService != null) {
                    analyticsService.pulseCheck(info.isBypassed);
                } else {
                    Log.e(TAG, "Can't send session 0 pulse check analytics event - analyticsService is null");
                }
                info.clear();
            } else {
                Log.d(TAG, String.format("analyticsDebug send(AnalyticsService - %b) - TOO short active duration , will not transmit session 0 pulse check. isBypassed - %s, secondsAlive - %d, secondsUnbypassed - %d, secondsBypassed - %d",
                        analyticsService != null, info.isBypassed, info.secondsAlive, info.secondsUnbypassed, info.secondsBypassed));
            }

            return;
        }

        // Example: 25 minutes unbypassed plus 40 minutes bypassed is not sent. The counters keep
        // growing until the unbypassed time reaches 30 minutes.
        if (info.secondsUnbypassed < sendActiveDuration) {
            Log.d(TAG, String.format("analyticsDebug send(AnalyticsService - %b) - TOO short active duration , will not transmit. packageName - %s, secondsAlive - %d, secondsUnbypassed - %d, secondsBypassed - %d",
                    analyticsService != null, info.packageName, info.secondsAlive, info.secondsUnbypassed, info.secondsBypassed));

            return;
        }
        sendWithoutCheckingActiveDuration(analyticsService, info, headphonesName);

    }

    /**
     * Minutes are truncated, so 125 unbypassed seconds give minutesOn 2. Listened time counts only
     * active seconds; inactive time is left out.
     */
    private static void sendWithoutCheckingActiveDuration(AnalyticsService analyticsService, SessionInfo info, String headphonesName) {
        if (headphonesName == null || headphonesName.isEmpty()) {
            headphonesName = "none";
        }
        int timesSwitched = info.timeSwitched;
        // The volume level with the most accumulated seconds.
        int topVolume = info.getTopVolume();
        int minutesOn = info.secondsUnbypassed / 60;
        int minutesOff = info.secondsBypassed / 60;
        int secondsListened = info.secondsUnbypassed + info.secondsBypassed;


        // Under 60 listened seconds nothing is sent and the counters are kept. The log line is
        // skipped at 0, which is the state right after a clear.
        if (secondsListened < minTransmitDuration) {
            // don't send too short events
            if (secondsListened > 0) {
                Log.d(TAG, String.format("analyticsDebug send(AnalyticsService - %b) - TOO short transmit duration, will not transmit. packageName - %s, secondsAlive - %d, secondsUnbypassed - %d, secondsBypassed - %d, timesSwitched - %d, eventStarted - %s, eventEnd - %s",
                        analyticsService != null, info.packageName, info.secondsAlive, info.secondsUnbypassed, info.secondsBypassed, timesSwitched, info.timeCreated.toString(), info.timeClosed != null ? info.timeClosed.toString() : "none"));

            }
            return;
        }
        // Open sessions use now as the end. The start is the end minus the listened seconds, so
        // 1900 s listened puts it 31 min 40 s earlier, which can be later than timeCreated when
        // inactive time was excluded.
        Date timeClosed = info.timeClosed;
        if (timeClosed == null) {
            // session is still open
            timeClosed = new Date();
        }
        // derive the event start from the counted duration
        Date eventStarted = new Date(timeClosed.getTime() - secondsListened * 1000);
        Log.d(TAG, String.format("analyticsDebug send(AnalyticsService - %b) - headphonesName - %s, soundIdProfileId - %s, packageName - %s, minutesOn - %d, minutesOff - %d, topVolume - %d, timesSwitched - %d, eventStarted - %s, eventEnd - %s",
                analyticsService != null, headphonesName, info.soundIdProfileId, info.packageName, minutesOn, minutesOff, topVolume, timesSwitched, eventStarted.toString(), timeClosed.toString()));

        if (analyticsService != null) {
            // Both times are sent as Date.toString text.
            analyticsService.timeListened(headphonesName, info.soundIdProfileId, info.packageName, minutesOn, minutesOff, topVolume, timesSwitched, eventStarted.toString(), timeClosed.toString());
        }
        // Resets the counters and moves timeUpdated to now, so the next report covers only later
        // time.
        info.clear();
    }

    /**
     * The "none" substitute is written back into the manager's headphonesName field, so it also
     * affects later reports.
     */
    public void sendFirstSystemwideUse(String prevVersion, String origDoaminName, int timesOpenedApp) {
        if (headphonesName == null || headphonesName.isEmpty()) {
            headphonesName = "none";
        }
        if (analyticsService != null) {

            analyticsService.firstSystemwideUse(prevVersion, headphonesName, soundIdProfileId, origDoaminName, timesOpenedApp);
        }
    }

    public void sendStartedSystemwideUse(boolean isEffectOn) {
        if (analyticsService != null) {
            analyticsService.startedSystemwideUse(isEffectOn);
        }
    }

    public void sendDestroyedSystemwideService(String packageName, boolean destroyedByAndroidOS) {
        if (analyticsService != null) {
            analyticsService.destroyedSystemwideService(packageName, destroyedByAndroidOS);
        }
    }

    private void sendBypassChanged(boolean bypass) {
        if (analyticsService != null) {
            analyticsService.bypassChanged(bypass);
        }
    }

    /**
     * Accumulates seconds into bypassed, unbypassed, active, inactive and per-volume buckets. The
     * counters grow only through update and return to zero only through clear.
     */
    class SessionInfo {

        final int sessionId;
        final String packageName;
        final String appName;
        Date timeCreated;
        Date timeUpdated;
        Date timeClosed;
        boolean isBypassed;
        boolean isActive;
        /**
         * Maps a volume level to the seconds spent at it. A resumed session shares this same map
         * object with the session it came from.
         */
        final Map<Integer, Integer> timeVolume;
        int secondsBypassed;
        int secondsUnbypassed;
        int secondsActive;
        int secondsInactive;
        int secondsAlive;
        int currentVolume;
        final String headphonesName;
        /**
         * Counts real bypass flips made through setBypassed.
         */
        int timeSwitched;
        final String soundIdProfileId;

        SessionInfo(int sessionId, String packageName, String appName, int currentVolume, boolean isBypassed, boolean isActive, String headphonesName, String soundIdProfileId) {
            this.headphonesName = headphonesName;
            this.sessionId = sessionId;
            this.packageName = packageName;
            this.appName = appName;
            this.soundIdProfileId = soundIdProfileId;
            this.timeCreated = new Date();
            this.timeUpdated = timeCreated;
            this.timeClosed = null;
            this.timeVolume = new HashMap<>();
            this.currentVolume = currentVolume;
            this.isBypassed = isBypassed;
            this.isActive = isActive;
            secondsBypassed = 0;
            secondsUnbypassed = 0;
            secondsActive = 0;
            secondsInactive = 0;
            secondsAlive = 0;
            timeSwitched = 0;
        }

        /**
         * Resumes from a closed session. timeUpdated is set to now, so the time the session spent
         * closed is not counted.
         */
        SessionInfo(int sessionId, SessionInfo uncommittedSession, int currentVolume, boolean isBypassed, boolean isActive, String headphonesName, String soundIdProfileId) {
            this.headphonesName = headphonesName;
            this.sessionId = sessionId;
            this.packageName = uncommittedSession.packageName;
            this.appName = uncommittedSession.appName;
            this.timeCreated = uncommittedSession.timeCreated;
            this.soundIdProfileId = soundIdProfileId;
            this.timeUpdated = new Date();
            this.timeClosed = null;
            this.timeVolume = uncommittedSession.timeVolume;
            this.secondsBypassed = uncommittedSession.secondsBypassed;
            this.secondsUnbypassed = uncommittedSession.secondsUnbypassed;
            this.secondsActive = uncommittedSession.secondsActive;
            this.secondsInactive = uncommittedSession.secondsInactive;
            this.secondsAlive = uncommittedSession.secondsAlive;
            this.currentVolume = currentVolume;
            this.isBypassed = isBypassed;
            this.isActive = isActive;
            this.timeSwitched = uncommittedSession.timeSwitched;
        }

        /**
         * update must run before timeClosed is set, because update does nothing once the session
         * is closed.
         */
        public void close() {
            update();
            timeClosed = new Date();
        }

        /**
         * Adds the whole seconds since the last update to the buckets chosen by the current state.
         * Gaps under 2 s are skipped without moving timeUpdated, so they add up until a later
         * call. Example: active, unbypassed, volume 7, and 75.9 s elapsed adds 75 to
         * secondsUnbypassed, secondsActive, secondsAlive and timeVolume[7]. The 0.9 s fraction is
         * dropped.
         */
        public void update() {
            if (timeClosed != null) {
                return;
            }
            Date currentDate = new Date();
            long timeDiff = (currentDate.getTime() - timeUpdated.getTime()) / 1000;

            if (timeDiff < minUpdateDuration) {
                // don't update if durations are too short
                return;
            }
            timeUpdated = currentDate;
            if (isActive) {
                if (isBypassed) {
                    secondsBypassed += timeDiff;
                } else {
                    secondsUnbypassed += timeDiff;
                }
                secondsActive += timeDiff;
            } else {
                secondsInactive += timeDiff;
            }
            secondsAlive += timeDiff;
            if (!timeVolume.containsKey(currentVolume)) {
                timeVolume.put(currentVolume, 0);
            }
            timeVolume.put(currentVolume, timeVolume.get(currentVolume) + (int) timeDiff);
        }

        /**
         * Books the elapsed time under the old value first. Only a real change increments
         * timeSwitched.
         */
        public void setBypassed(boolean bypassed) {
            update();
            if (this.isBypassed != bypassed) {
                this.isBypassed = bypassed;
                this.timeSwitched++;
            }
        }

        /**
         * Unlike a bypass change, an active change is not counted as a switch.
         */
        public void setActive(boolean active) {
            update();
            this.isActive = active;
        }

        /**
         * The time before the change is booked under the old volume.
         */
        public void setVolume(int volume) {
            update();
            this.currentVolume = volume;
        }

        /**
         * Leaves isBypassed, isActive, currentVolume, timeCreated and timeClosed unchanged.
         */
        public void clear() {
            this.timeUpdated = new Date();
            this.timeVolume.clear();
            this.secondsBypassed = 0;
            this.secondsUnbypassed = 0;
            this.secondsActive = 0;
            this.secondsInactive = 0;
            this.secondsAlive = 0;
            this.timeSwitched = 0;
        }

        /**
         * An empty map returns 0. When two volumes have equal time, the one reached first in
         * HashMap iteration wins, because later entries must be strictly greater.
         */
        private int getTopVolume() {
            int maxVolumeTime = 0;
            int maxVolume = 0;
            for (Map.Entry<Integer, Integer> entry : this.timeVolume.entrySet()) {
                if (entry.getValue() > maxVolumeTime) {
                    maxVolumeTime = entry.getValue();
                    maxVolume = entry.getKey();
                }
            }
            return maxVolume;
        }
    }
}
