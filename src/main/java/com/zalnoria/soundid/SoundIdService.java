/*
 * Keeps the sound-processing state (bypass, the wish to be active, the headphone configuration and
 * analytics settings), saves it in preferences and forwards it to a separately bound audio-effect
 * service. onStartCommand opens and closes audio effect control sessions, records them in
 * activeSessions, shows a foreground notification and stops the service once no session remains.
 * Binder setters change fields under the service lock and then call propertyChanged, which
 * collects property names and posts one Runnable to the main looper to apply side effects and
 * broadcast ACTION_UPDATE. When the effect service connects, the connection callback sends the
 * current state and any pending session opens or closes. onCreate must run before the rest,
 * because it creates preferences, analyticsManager and mainHandler.
 */
package com.zalnoria.soundid;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.audiofx.AudioEffect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalnoria.soundid.service.AnalyticsConfiguration;
import com.zalnoria.soundid.service.Configuration;
import com.zalnoria.soundid.service.Credentials;
import com.zalnoria.soundid.service.ISoundIdAudioEffectService;
import com.zalnoria.soundid.service.ISoundIdService;
import com.zalnoria.soundid.service.ListenerCallback;
import com.zalnoria.soundid.service.SessionInfo;
import com.zalnoria.soundid.service.VersionInfo;

import io.sentry.Breadcrumb;
import io.sentry.Sentry;
import io.sentry.SentryLevel;
import io.sentry.android.core.SentryAndroid;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.Stack;

/**
 * Subclasses supply how the audio-effect service is bound and the build name. Everything else,
 * including session bookkeeping and change propagation, lives here.
 */
public abstract class SoundIdService extends Service {

    /**
     * Registered in onStartCommand and unregistered in onDestroy. A matching broadcast whose extra
     * is true clears the saved wish to be active and shuts the service down.
     */
    private class SoundIdFeatureStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Objects.equals(intent.getAction(), SDK_ACTION_NAME)){
                boolean enabledStatus = intent.getBooleanExtra(SDK_ACTION_FILED,false);
                Log.d(TAG, "SoundIdFeatureStatusReceiver onReceive enabledStatus = " + enabledStatus);

                // A false or missing extra (getBooleanExtra defaults to false here) only logs and
                // leaves state untouched.
                if (enabledStatus) {
                    preferences.setShouldSoundIdBeActive(false);
                    stopService();
                }
            }else{
                Log.d(TAG, "Unknown intent action: " + intent.getAction() + " in " +
                        "SoundIdFeatureStatusReceiver.onReceive()");
            }

        }
    }

    private static final String TAG = "SoundIdService";

    /** @hide Extra key for the activity class used by the notification */
    public static final String EXTRA_NOTIFICATION_CLASS = "EXTRA_NOTIFICATION_CLASS";

    /** @hide Extra key for application identification */
    public static final String EXTRA_APP_NAME = "com.zalnoria.soundid.SoundIdService.APP_NAME";

    /** @hide EXTRA for onStartCommand intent*/
    public static final String EXTRA_IS_OPENED_FROM_A_NOTIFICATION = "EXTRA_IS_OPENED_FROM_A_NOTIFICATION";

    /** @hide Bypass state extra for the soundId enabled broadcast */
    private static final String EXTRA_IS_SOUND_ID_ENABLED = "EXTRA_IS_SOUND_ID_ENABLED";

    /** @hide Action of the soundId enabled broadcast */
    private static final String ACTION_SOUND_ID_ENABLED = "ACTION_SOUND_ID_ENABLED";

    /**
     * Used both as the receiver's IntentFilter action at the field below and as the action the
     * receiver compares against, so the two stay in step.
     */
    private static String SDK_ACTION_NAME = "com.amazon.mp3.SOUNDID_ENABLED_CHANGED";
    private static String SDK_ACTION_FILED = "enabledStatus";

    private static final String SENTRY_DSN = "https://examplePublicKey@sentry.example/0";

    private BroadcastReceiver mSoundIdExternalCalibrationReceiver = new SoundIdFeatureStatusReceiver();

    private IntentFilter mExternalCalibrationFilter = new IntentFilter(SDK_ACTION_NAME);

    /**
     * Static so the flag survives the service being destroyed and created again in the same
     * process, and Sentry is set up only once per process.
     */
    private static boolean isSentryInitialized = false;

    // implemented by subclasses to bind the audio effect service
    public abstract void bindSoundIdAudioEffectService(@NonNull ServiceConnection connection);

    /**
     * Goes into VersionInfo from getVersion and into every AnalyticsService built here.
     */
    public abstract String getBuildName();

    /**
     * Set right after registerReceiver in onStartCommand. onDestroy unregisters only when it is
     * true, so a service that never got a start command does not unregister a receiver it never
     * registered.
     */
    boolean isExternalCalibrationReceiverRegistered;

    // this will accumulate property name changes until the main thread can read them and broadcast notifications
    private final Set<String> changedProperties = new HashSet<>();

    // this will be use when we want to send note to main tread
    private Handler mainHandler = null;

    // persisted service state
    private SoundIdServicePreferences preferences = null;

    private SoundIdAudioEffectServiceAudioObservers audioObservers = null;

    private SoundIdNotification notification = null;

    private AnalyticsManager analyticsManager = null;

    /**
     * Keyed by audio session id. Changed under the service lock in onStartCommand, and read by the
     * connection callback, getActiveSessions, the notification status handler and onDestroy.
     */
    private final Map<Integer, SessionInfo> activeSessions = new HashMap<>();

    /**
     * Holds sessions whose close request could not reach the effect service because it was not
     * connected. onServiceConnected empties it.
     */
    private final Stack<SessionInfo> sessionsToBeClosed = new Stack<>();

    /**
     * Null until onServiceConnected and again after onServiceDisconnected. Every remote call
     * checks it first and otherwise skips the call.
     */
    private ISoundIdAudioEffectService soundIdAudioEffectService = null;
    /**
     * Passed to the subclass bind in onCreate and to unbindService in onDestroy.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            soundIdAudioEffectService = ISoundIdAudioEffectService.Stub.asInterface(service);

            try {
                // Bypass, active state and configuration may have changed while no effect service
                // was bound, so the current values are sent in full on every connect.
                soundIdAudioEffectService.setBypassed(isBypassed);
                soundIdAudioEffectService.setActive(getIsActive());
                soundIdAudioEffectService.setConfiguration(configuration);
                // Sessions with isStarted false were recorded while the effect service was absent,
                // or were refused control. They are opened now with the same status callback used
                // in onStartCommand.
                for (SessionInfo sessionInfo : activeSessions.values()) {
                    if (!sessionInfo.isStarted) {
                        soundIdAudioEffectService.openAudioEffectControlSession(sessionInfo.sessionId,
                                new ListenerCallback(new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(@NonNull Message msg) {
                                        handleEffectControlStatus(msg);
                                        return true;
                                    }
                                }));
                        // Marking the session started keeps a later reconnect from opening it
                        // twice. handleEffectControlStatus can set it back to false if control is
                        // denied.
                        sessionInfo.isStarted = true;
                    }

                }
                // Pops the pending closes in last-in-first-out order. A RemoteException anywhere
                // in this try leaves the remaining entries queued for the next connect.
                while(!sessionsToBeClosed.isEmpty()) {
                    SessionInfo sessionInfo = sessionsToBeClosed.pop();
                    soundIdAudioEffectService.closeAudioEffectControlSession(sessionInfo.sessionId);
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Could not set initial values for connected AudioEffectService", e);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // From now on, setters only update fields and preferences. The values reach the effect
            // service on the next onServiceConnected.
            soundIdAudioEffectService = null;
        }
    };

    private boolean isBypassed = false;
    private Configuration configuration = null;

    private AnalyticsConfiguration analyticsConfiguration = null;

    /**
     * Only the call that adds a name to an empty set posts a Runnable; later names join the batch
     * still waiting. For example, BYPASS and then CONFIGURATION from two binder calls before the
     * main thread runs give one Runnable and one broadcast carrying both. Names are dropped while
     * mainHandler is null, that is, before onCreate or after onDestroy.
     */
    private void propertyChanged(@NonNull String propertyName) {
        if (mainHandler != null) {
            boolean first;
            synchronized (changedProperties) {
                first = changedProperties.isEmpty();
                changedProperties.add(propertyName);
            }
            if (first) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // move here changed properties in order not to block long changedProperties
                        Set<String> propertyNames;
                        // Copying and clearing under the set's own lock means a change arriving
                        // after the clear finds the set empty and posts a new Runnable, so no name
                        // is lost.
                        synchronized (changedProperties) {
                            propertyNames = new HashSet<>(changedProperties);
                            changedProperties.clear();
                        }
                        // Takes the same lock the binder setters use, so fields read here match
                        // each other and are not half-updated.
                        synchronized (SoundIdService.this) { // do other actions with sync locked
                            if (propertyNames.contains("BYPASS")) {
                                // The value is read when the Runnable runs, so several bypass
                                // flips in one batch apply only the latest one.
                                boolean value = isBypassed;

                                if (preferences != null) {
                                    preferences.setBypass(value);
                                }
                                // Updates the field, pushes it to the effect service and, if that
                                // call succeeds, broadcasts ACTION_SOUND_ID_ENABLED.
                                setBypass(value);
                                if (analyticsManager != null) {
                                    analyticsManager.setBypass(value);
                                }
                            }
                            if (propertyNames.contains("CONFIGURATION")) {
                                if (preferences != null) {
                                    preferences.setConfiguration(configuration);
                                }
                                if (configuration != null) {
                                    updateAudioEffectConfiguration(configuration);
                                    if (analyticsManager != null) {
                                        analyticsManager.setHeadphones(configuration.name);
                                    }
                                }
                            }
                            if (propertyNames.contains("ANALYTICS_CONFIGURATION")) {
                                AnalyticsConfiguration analyticsConfiguration = SoundIdService.this.analyticsConfiguration; // snap value
                                Log.d(TAG, "onPropertyChanged PROPERTY_NAME_ANALYTICS_CONFIGURATION " + analyticsConfiguration);
                                if (preferences != null) {
                                    preferences.setAnalyticsConfiguration(analyticsConfiguration);
                                }
                                if (analyticsConfiguration != null) {
                                    if (analyticsConfiguration.isEnabled) {
                                        if (analyticsManager != null) {
                                            // A fresh AnalyticsService is built from the new
                                            // configuration each time the enabled configuration
                                            // changes. A disabled one clears it below.
                                            analyticsManager.setAnalyticsService(new AnalyticsService(analyticsConfiguration, getBuildName(), getFilesDir()));
                                        }
                                    } else {
                                        if (analyticsManager != null) {
                                            analyticsManager.setAnalyticsService(null);
                                        }
                                    }
                                    analyticsManager.setSoundIdProfileId(analyticsConfiguration.soundIdProfileId);
                                }
                                // The name is removed so the update broadcast leaves it out. A
                                // batch holding only this name therefore ends with an empty set
                                // and sends no broadcast.
                                propertyNames.remove("ANALYTICS_CONFIGURATION");
                            }
                            if (propertyNames.contains("ACTIVE")) {
                                // Derived from configuration and the saved preference rather than
                                // stored, so it reflects both setActive and setConfiguration.
                                boolean value = getIsActive();
                                if (soundIdAudioEffectService != null) {
                                    try {
                                        soundIdAudioEffectService.setActive(value);
                                    } catch (RemoteException e) {
                                        Log.e(TAG, "Could not set audio effect to active on AudioEffectService", e);
                                    }
                                }
                                if (analyticsManager != null) {
                                    analyticsManager.setActive(value);
                                }
                            }
                        }

                        if (!propertyNames.isEmpty()) { // can be empty in some cases
                            // Listeners receive the batched names, such as ACTIVE_SESSIONS,
                            // BYPASS, CONFIGURATION and ACTIVE, as a string array under
                            // PROPERTY_CHANGED.
                            Intent intent = new Intent("com.zalnoria.soundid.service.ACTION_UPDATE");
                            intent.putExtra("PROPERTY_CHANGED", propertyNames.toArray(new String[]{}));
                            sendBroadcast(intent);
                        }
                    }
                });
            }
        }
    }

    /**
     * The bypass broadcast goes out only when the remote call returns. With no connected effect
     * service there is no broadcast, and the value reaches the effect service when it connects.
     */
    private void setBypass(boolean isBypassed) {
        this.isBypassed = isBypassed;
        if (soundIdAudioEffectService != null) {
            try {
                soundIdAudioEffectService.setBypassed(isBypassed);
                broadcastBypassedState(isBypassed);
            } catch (RemoteException e) {
                Log.e(TAG, "Could not set bypass to AudioEffectService", e);
            }
        }
    }

    /**
     * Active needs a non-null, non-empty configuration, loaded preferences and a saved wish to be
     * active. For example, an empty configuration with the preference set to true gives false.
     */
    private boolean getIsActive() {
        if (preferences != null) {
            if (configuration != null) {
                Log.e(TAG, "getActive getIsActive configuration.isNotEmpty() = " + !configuration.isEmpty() + ", preferences = " + preferences.shouldSoundIdBeActive());
            } else {
                Log.e(TAG, "getActive getIsActive configuration = null" + ", preferences = " + preferences.shouldSoundIdBeActive());
            }
        }

        return configuration != null && !configuration.isEmpty() && preferences != null && preferences.shouldSoundIdBeActive();
    }

    /**
     * Sends the configuration as given, null included. When the effect service is absent nothing
     * is sent, and onServiceConnected sends it later.
     */
    private void updateAudioEffectConfiguration(@Nullable Configuration configuration) {
        try {
            if (soundIdAudioEffectService != null) {
                soundIdAudioEffectService.setConfiguration(configuration);
            }
        } catch (RemoteException e) {
            Log.e(TAG, "Could not update configuration for AudioEffectService", e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (!isSentryInitialized) {
            SentryAndroid.init(this, options -> {
                options.setDsn(SENTRY_DSN);
                options.setDebug(false);
                options.setEnvironment("soundid-service-release");
                options.setSampleRate(0.1);
            });
            isSentryInitialized = true;
        }

        // Bind callbacks arrive on the main thread after onCreate returns, so onServiceConnected
        // finds preferences and configuration already loaded below.
        bindSoundIdAudioEffectService(connection);

        // Falls back to the service itself as context when the application context is null.
        preferences = new SoundIdServicePreferences((getApplicationContext() != null) ? getApplicationContext() : this);
        analyticsManager = new AnalyticsManager(preferences);
        isBypassed = preferences.getBypass();
        configuration = preferences.getConfiguration();

        Log.d(TAG, "onCreate() " + "isBypassed " + isBypassed +
                ", shouldSoundIdBeActive " + preferences.shouldSoundIdBeActive());
        analyticsConfiguration = preferences.getAnalyticsConfiguration();

        // Until this handler exists, propertyChanged discards every change.
        mainHandler = new Handler(Looper.getMainLooper());

        // Volume changes are reported straight to analytics instead of going through
        // propertyChanged.
        audioObservers = new SoundIdAudioEffectServiceAudioObservers(this) {
            @Override
            public void onVolumeChanged(int currentVolume, int maximumVolume) {
                analyticsManager.setVolume(currentVolume, maximumVolume);
            }
        };

        // init values for analytics Manager
        updateAudioEffectConfiguration(configuration);
        analyticsManager.setBypass(isBypassed);
        analyticsManager.setActive(getIsActive());
        if (configuration != null) {
            analyticsManager.setHeadphones(configuration.name);
        }
        analyticsManager.setVolume(audioObservers.getCurrentVolume(), audioObservers.getMaximumVolume());
        if (analyticsConfiguration != null) {
            if (analyticsConfiguration.isEnabled) {
                analyticsManager.setAnalyticsService(new AnalyticsService(analyticsConfiguration, getBuildName(), getFilesDir()));
                // Saved audio sessions are sent only if analytics is enabled when the service is
                // created.
                analyticsManager.sendSavedAudioSessions();
            }
        }
    }

    /**
     * Called from ListenerCallback with a Bundle holding sessionId and controlGranted. When
     * control is refused for a tracked session, the session is marked not started, so the next
     * open request or effect-service reconnect tries again, and the notification is refreshed.
     */
    private void handleEffectControlStatus(Message msg) {
        Bundle data = msg.getData();
        Integer sessionId = data.getInt("sessionId");
        boolean controlGranted = data.getBoolean("controlGranted");
        if (activeSessions.containsKey(sessionId)) {
            if (!controlGranted) {
                // if we met error unset started service
                activeSessions.get(sessionId).isStarted = false;
                if (notification != null) {
                    notification.updateNotification();
                }
            }
        }
    }

    /**
     * Returns false both when no effect service is connected and when the remote query throws.
     */
    private boolean isAudioEffectAvailable() {
        boolean isAvailable = false;
        try {
            isAvailable = (soundIdAudioEffectService != null && soundIdAudioEffectService.getAvailable());
        } catch (RemoteException e) {
            Log.e(TAG, "Could not get audioEffect availability from AudioEffectService", e);
        }
        Log.d(TAG, String.format("getAvailable %b", isAvailable));
        return isAvailable;
    }

    /**
     * Returns null for a null intent or a missing extra. The cast is unchecked, so the extra is
     * expected to hold an Activity class.
     */
    private Class<? extends Activity> getNotificationClass(@Nullable Intent startCommandIntent) {
        if (startCommandIntent != null) {
            return (Class<? extends Activity>) startCommandIntent.getSerializableExtra(EXTRA_NOTIFICATION_CLASS);
        }
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (preferences != null) {
            Log.d(TAG, "onStartCommand isBypassed = " + isBypassed +
                    ", isActive = " + preferences.shouldSoundIdBeActive() +
                    ", soundIdAudioEffectService " + soundIdAudioEffectService);
        }
        // A null intent (as after a sticky restart) gets no session handling but still reaches the
        // receiver registration below.
        if (intent == null) {
            Log.d(TAG, "onStartCommand(intent = null)");
        } else if ((AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION).equals(intent.getAction())) {

            // -1 marks a missing session extra and skips both opening and tracking.
            int sessionId = intent.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -1);
            Log.d(TAG, String.format("onStartCommand(ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION " + sessionId + ")"));
            // With this extra set, the service stops unless session 0 is already tracked and
            // started. The requested session is then never opened.
            boolean isExtraCloseServiceIfSession0Failed = intent.getBooleanExtra("EXTRA_CLOSE_SERVICE_IF_SESSION_0_FAILED", false);
            if (isExtraCloseServiceIfSession0Failed) {
                Log.d(TAG, "onStartCommand(EXTRA_CLOSE_SERVICE_IF_SESSION_0_FAILED)");
                if (!getSessionUsedAndStarted(0)) {
                    Log.d(TAG, "Closing service with failed audio session 0");
                    stopService();
                    return START_NOT_STICKY;
                }
            }
            // Repeating an open for a session already tracked and started returns at once, leaving
            // notification and analytics untouched.
            if (getSessionUsedAndStarted(sessionId)) {
                Log.d(TAG, String.format("Session id=%d is already active, no need to open it again", sessionId));
                return START_NOT_STICKY;
            }
            if (sessionId != -1) {
                boolean isOpened = false;
                try {
                    if (soundIdAudioEffectService != null) {
                        // When the effect service is absent or the call throws, isOpened stays
                        // false. The session is then recorded as not started, and
                        // onServiceConnected opens it later.
                        int status = soundIdAudioEffectService.openAudioEffectControlSession(sessionId,
                                new ListenerCallback(new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(@NonNull Message msg) {
                                        handleEffectControlStatus(msg);
                                        return true;
                                    }
                                }));
                        // -2 means the control session could not be opened
                        isOpened = status != -2;
                        if (!isOpened) {
                            Log.e(TAG, "error " + status + " with opening audio effect control session");
                        }
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "Could not openAudioEffectControlSession on AudioEffectService", e);
                }

                String packageName = intent.getStringExtra(AudioEffect.EXTRA_PACKAGE_NAME);
                String appName = intent.getStringExtra(EXTRA_APP_NAME);
                boolean sessionAdded;
                // An existing entry is kept as it is. Only a first open adds a session, changes
                // ACTIVE_SESSIONS and opens an analytics session.
                synchronized (this) {
                    if (!activeSessions.containsKey(sessionId)) {
                        activeSessions.put(sessionId, new SessionInfo(sessionId, packageName, appName, isOpened));
                        sessionAdded = true;
                    } else {
                        sessionAdded = false;
                    }
                }

                // The notification is built once, using the activity class from the intent that
                // first creates it, and start puts the service in the foreground.
                createNotification(intent);
                notification.start();

                if (sessionAdded) {
                    propertyChanged("ACTIVE_SESSIONS");
                }
                if (analyticsManager != null) {
                    if (sessionAdded) {
                        analyticsManager.openSession(sessionId, packageName, appName);
                    }
                }
            } else {
                Log.d(TAG, "AudioEffect error when open session");
            }
            // Reports first systemwide use for the session when an analytics configuration exists,
            // even on a repeat open.
            if (analyticsConfiguration != null && activeSessions.containsKey(sessionId)) {
                analyticsManager.sendFirstSystemwideUse(analyticsConfiguration.userAccountId, activeSessions.get(sessionId).packageName, sessionId);
            }
            // Session 0 also reports a started-use event, passing whether processing is on (not
            // bypassed).
            if (sessionId == 0 ) {
                analyticsManager.sendStartedSystemwideUse(!isBypassed);
            }
        } else if ((AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION).equals(intent.getAction())) {
            int sessionId = intent.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -1);
            Log.d(TAG, String.format("onStartCommand(ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION " + sessionId + ")"));
            if (sessionId != -1) {
                boolean isClosed = false;
                try {
                    if (soundIdAudioEffectService != null) {
                        // isClosed becomes true only after the remote call returns. In every other
                        // case the close is queued for the next connect.
                        soundIdAudioEffectService.closeAudioEffectControlSession(sessionId);
                        isClosed = true;
                    }
                } catch (RemoteException e) {
                    Log.e(TAG, "Could not closeAudioEffectControlSession on AudioEffectService", e);
                }
                boolean sessionRemoved = false;
                synchronized (this) {
                    if (activeSessions.containsKey(sessionId)) {
                        SessionInfo sessionInfo = activeSessions.remove(sessionId);
                        if (!isClosed) {
                            // closed once the audio effect service is connected
                            sessionsToBeClosed.add(sessionInfo);
                        }
                        sessionRemoved = true;
                    }
                }

                // Only removing a tracked session notifies listeners and closes the analytics
                // session. Closing an unknown id changes nothing here.
                if (sessionRemoved) {
                    propertyChanged("ACTIVE_SESSIONS");
                }
                if (analyticsManager != null) {
                    if (sessionRemoved) {
                        analyticsManager.closeSession(sessionId);
                    }
                }
            } else {
                Log.d(TAG, "AudioEffect error when close session");
            }
            // When the last session is gone, the notification is started with false and the
            // service stops. START_NOT_STICKY keeps the system from restarting it.
            if (activeSessions.isEmpty()) {
                createNotification(intent);
                notification.start(false);
                stopService();
                return START_NOT_STICKY;
            } else {
                notification.updateNotification();
            }
        } else {
            // Other actions, such as launches from the app or from a notification, only make sure
            // the foreground notification exists.
            Log.d(TAG, String.format("onStartCommand(intent = %s)", intent.getAction()));

            createNotification(intent);
            notification.start();
        }

        // Exported so broadcasts from other apps with the matching action reach the receiver.
        registerReceiver(mSoundIdExternalCalibrationReceiver, mExternalCalibrationFilter, Context.RECEIVER_EXPORTED);
        isExternalCalibrationReceiverRegistered = true;

        // START_STICKY lets the system restart the service after it is killed. It is then called
        // with a null intent.
        return START_STICKY;
    }

    /**
     * @hide API for onBind, onUnbind and onRebind
     */
    private final ISoundIdService.Stub binder = new ISoundIdService.Stub() {

        @Override
        public void setCredentials(Credentials credentials) {

        }

        // Asks the effect service through isAudioEffectAvailable, so the result is false whenever
        // that service is not bound.
        @Override
        public boolean getAvailable() {
            boolean isAvailable = isAudioEffectAvailable();
            Log.d(TAG, String.format("getAvailable %b", isAvailable));
            return isAvailable;
        }

        // The audio effect version stays an empty string when the effect service is absent or the
        // call fails.
        @Override
        public VersionInfo getVersion() {
            Log.d(TAG, "getVersion");

            String audioEffectVersion = "";
            try {
                if (soundIdAudioEffectService != null){
                    audioEffectVersion = soundIdAudioEffectService.getAudioEffectVersion();
                }
            } catch (RemoteException e) {
                Log.e(TAG, "Could not get audio effect version from AudioEffectService", e);
            }

            return new VersionInfo("1.0.9", audioEffectVersion, getBuildName());
        }

        @Override
        public boolean getBypass() {
            boolean isBypassed = false;
            synchronized (SoundIdService.this) {
                isBypassed = SoundIdService.this.isBypassed;
            }
            Log.d(TAG, String.format("getBypass %b", isBypassed));
            return isBypassed;
        }

        // Changes the field at once but notifies only on a real change. Pushing to the effect
        // service, saving and the broadcast happen later in the main-thread Runnable.
        @Override
        public void setBypass(boolean isBypassed) {
            boolean isBypassedPrev = false;
            synchronized (SoundIdService.this) {
                isBypassedPrev = SoundIdService.this.isBypassed;
                SoundIdService.this.isBypassed = isBypassed;
            }
            Log.d(TAG, String.format("setBypass %b -> %b", isBypassedPrev, isBypassed));
            if (isBypassedPrev != isBypassed) {
                propertyChanged("BYPASS");
            }
        }

        @Override
        public boolean getActive() {
            boolean isActive = false;
            synchronized (SoundIdService.this) {
                isActive = getIsActive();
            }
            Log.d(TAG, String.format("getActive %b", isActive));
            return isActive;
        }

        // The wish to be active is saved immediately. The effect service and analytics learn of it
        // through ACTIVE only when the saved value actually changes.
        @Override
        public void setActive(boolean isActive) {
            boolean isActivePref = false;
            synchronized (SoundIdService.this) {
                isActivePref = preferences.shouldSoundIdBeActive();
                preferences.setShouldSoundIdBeActive(isActive);
            }
            Log.d(TAG, String.format("setActive %b -> %b", isActivePref, isActive));
            if (isActivePref != isActive) {
                propertyChanged("ACTIVE");
            }
        }

        @Override
        public void setConfiguration(Configuration configuration) {

            // Rejects an effectConfiguration of length 0 or 21 through 999 and accepts null, 1
            // through 20, or 1000 and above. For example, 500 bytes is ignored and 1024 is
            // accepted.
            if (configuration.effectConfiguration != null && ((configuration.effectConfiguration.length > 20 && configuration.effectConfiguration.length < 1000) || (configuration.effectConfiguration.length == 0))) {
                Log.d(TAG, "setConfiguration ignoring malformed configuration");
                return;
            }

            // A single effect blob and the per-ear left/right data cannot be combined. A
            // configuration holding both is dropped.
            if (configuration.effectConfiguration != null && (configuration.left != null || configuration.right != null)) {
                Log.d(TAG, "setConfiguration ignoring malformed configuration 2");
                return;
            }

            if (configuration.isEmpty()) {
                Log.d(TAG, "setConfiguration empty");
            } else {
                if (configuration.effectConfiguration != null) {
                    Log.d(TAG, String.format("setConfiguration %s %d", configuration.name, configuration.effectConfiguration.length));
                }
                else if (configuration.left != null && configuration.right != null) {
                    Log.d(TAG, String.format("setConfiguration %s %d %d", configuration.name, configuration.left.getFrequencies().length, configuration.right.getFrequencies().length));
                } else {
                    Log.d(TAG, "setConfiguration strange");
                }
            }

            // Active is computed before and after the swap under one lock, so ACTIVE is sent only
            // when it flips. For example, going from null to a non-empty configuration while the
            // preference is true changes false to true.
            boolean activeChanged = false;
            synchronized (SoundIdService.this) {
                boolean wasActive = getIsActive();
                SoundIdService.this.configuration = configuration;
                activeChanged = wasActive != getIsActive();
            }

            // configure headphones profile
            propertyChanged("CONFIGURATION");

            if (activeChanged) {
                propertyChanged("ACTIVE");
            }
        }


        // Signing in also marks the personalization notification as shown. Signing out leaves that
        // mark as it is.
        @Override
        public void setSignedIn(boolean isSignedIn) {
            if (preferences != null) {
                preferences.setSignedIn(isSignedIn);
                if (isSignedIn) {
                    preferences.setPersonalizationNotificationShown();
                }
            }
        }

        @Override
        public boolean isSignedIn() {
            return preferences != null && preferences.isSignedIn();
        }

        @Override
        public String getConfigurationName() {
            synchronized (SoundIdService.this) {
                return configuration != null ? configuration.name : null;
            }
        }

        // Builds the array under the service lock, so it is a snapshot that later opens or closes
        // do not change.
        @Override
        public SessionInfo[] getActiveSessions() {
            synchronized (SoundIdService.this) {
                return activeSessions.values().toArray(new SessionInfo[]{});
            }
        }

        // A null configuration is ignored. An enabled one must carry both computerId and
        // userAccountId, while a disabled one is accepted without them.
        @Override
        public void setAnalyticsConfiguration(AnalyticsConfiguration configuration) {
            if (configuration == null) {
                Log.d(TAG, "setAnalyticsConfiguration ignoring malformed configuration");
                return;
            }
            if (configuration.isEnabled) {
                if (configuration.computerId == null || configuration.userAccountId == null) {
                    Log.d(TAG, "setAnalyticsConfiguration ignoring malformed configuration 2");
                    return;
                }
            }

            Log.d(TAG, String.format("setAnalyticsConfiguration isEnabled - %b, computerId - %s, userAccountId - %s", configuration.isEnabled, configuration.computerId, configuration.userAccountId));

            boolean changed = false;
            synchronized (SoundIdService.this) {
                AnalyticsConfiguration previousConfiguration = SoundIdService.this.analyticsConfiguration;
                // The first configuration always counts as a change. After that, equals decides,
                // so resending an equal value triggers no work.
                changed = previousConfiguration == null || !previousConfiguration.equals(configuration);
                SoundIdService.this.analyticsConfiguration = configuration;
            }

            if (changed) {
                propertyChanged("ANALYTICS_CONFIGURATION");
            }
        }
        // Adds an INFO breadcrumb to the process-wide Sentry scope on behalf of a bound client.
        @Override
        public void addSentryBreadcrumb(String category, String message) {
            synchronized (SoundIdService.this) {
                Breadcrumb breadcrumb = new Breadcrumb();
                breadcrumb.setCategory(category);
                breadcrumb.setMessage(message);
                breadcrumb.setLevel(SentryLevel.INFO);
                Sentry.addBreadcrumb(breadcrumb);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        // Every client receives the same stub, which shares this service's state.
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");
        // Returning true asks the system to call onRebind for clients that bind again later.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(TAG, "onRebind");
    }

    /**
     * Tears down in this order: analytics, volume observers, the receiver if registered, the
     * effect-service binding and the notification. Clearing mainHandler last makes any later
     * propertyChanged call a no-op.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (analyticsManager != null) {
            // Builds a comma-joined id list, for example "3,7," trimmed to "3,7". An empty map
            // leaves the string empty and skips the trim.
            String sessionsIds = "";
            for (SessionInfo sessionInfo : activeSessions.values()) {
                sessionsIds += sessionInfo.sessionId;

                sessionsIds += ",";
            }
            if (!sessionsIds.isEmpty()) {
                sessionsIds = sessionsIds.substring(0, sessionsIds.length() - 1);
            }
            analyticsManager.destroy();
        }
        if (audioObservers != null) {
            audioObservers.destroy();
        }

        if (isExternalCalibrationReceiverRegistered) {
            unregisterReceiver(mSoundIdExternalCalibrationReceiver);
            isExternalCalibrationReceiverRegistered = false;
        }
        unbindService(connection);

        removeNotification();

        mainHandler = null;
    }

    private void removeNotification(){
        if (notification != null) {
            notification.destroy();
            notification = null;
        }
    }

    /**
     * FLAG_INCLUDE_STOPPED_PACKAGES lets apps that are in the stopped state also receive the
     * implicit broadcast.
     */
    private void broadcastBypassedState(Boolean bypassed) {
        Intent stateIntent = new Intent();
        stateIntent.putExtra(EXTRA_IS_SOUND_ID_ENABLED, bypassed);
        stateIntent.setAction(ACTION_SOUND_ID_ENABLED);
        stateIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        getApplicationContext().sendBroadcast(stateIntent);
    }

    /**
     * Leaves the foreground state, removing its notification, asks the system to stop the service,
     * and drops the notification object so a later start builds a new one.
     */
    private void stopService() {
        stopForeground(true);
        stopSelf();
        removeNotification();
    }

    /**
     * Only the first call builds the notification. Later intents' activity class is ignored until
     * removeNotification clears the field.
     */
    private void createNotification(@Nullable Intent onStartCommandIntent) {
        if (notification == null) {
            Log.d(TAG, "Creating service notification");
            notification = new SoundIdNotification(this, binder, preferences, getNotificationClass(onStartCommandIntent));
        }
    }

    /**
     * True only for a tracked session whose control session was opened and not later refused.
     */
    private boolean getSessionUsedAndStarted(int sessionId) {
        if (activeSessions.containsKey(sessionId)) {
            SessionInfo sessionInfo = activeSessions.get(sessionId);
            return sessionInfo.isStarted;
        } else {
            return false;
        }
    }

}
