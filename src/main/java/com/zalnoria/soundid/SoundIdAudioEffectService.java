/*
 * Owns an audio effect and exposes it to clients through an AIDL binder as a bound Android
 * service. onCreate builds the preferences, the effect from the subclass's createAudioEffect(),
 * and volume observers whose callback resends the stored configuration with each new volume.
 * Clients store a configuration, switch the persisted active flag or open and close control
 * sessions through the binder, and session open and close intents sent to onStartCommand do the
 * same for sessions. After each configuration or volume push, the effect's active state is
 * recomputed from isActive(). onDestroy tears down the observers, then the effect.
 */
package com.zalnoria.soundid;

import android.app.Service;
import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.zalnoria.soundid.service.Configuration;
import com.zalnoria.soundid.service.ISoundIdAudioEffectService;
import com.zalnoria.soundid.service.ListenerCallback;
import com.zalnoria.soundid.service.VersionInfo;

public abstract class SoundIdAudioEffectService extends Service
{
    private static final String TAG = "SIDAudioEffectService";

    private SoundIdAudioEffectServicePreferences preferences = null;

    private ISoundIdAudioEffect audioEffect = null;
    /**
     * Null until a client stores one through the binder; the volume callback and isActive() both
     * read this field rather than a copy.
     */
    private Configuration configuration = null;
    private SoundIdServiceAudioObservers audioObservers = null;

    @Override
    public void onCreate()
    {
        super.onCreate();

        preferences = new SoundIdAudioEffectServicePreferences (this);

        // The result is used at once without a null check, so createAudioEffect() must not return
        // null.
        audioEffect = createAudioEffect();

        Log.d(TAG, "onCreate() audioEffect isAvailable " + audioEffect.getAvailable() + ", shouldSoundIdBeActive " + preferences.shouldSoundIdBeActive());

        // The callback reads the configuration field when it runs, so a volume change always
        // resends the latest configuration. The observers must exist before the one-argument
        // update below, which does nothing while audioObservers is null; at that point
        // configuration is still null, so isActive() is false and the effect stays inactive.
        audioObservers = new SoundIdServiceAudioObservers(this) {
            @Override
            public void onVolumeChanged(int volume, int maxVolume) {
                updateAudioEffectConfiguration(configuration, volume, maxVolume);
            }
        };

        // trigger once volume info
        updateAudioEffectConfiguration (configuration);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START_STICKY lets the system restart the service and redeliver a null intent, which is
        // only logged.
        if (intent == null) {
            Log.d(TAG, "onStartCommand(intent = null)");
        } else if (AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION.equals(intent.getAction())) {
            // -1 means the session extra is absent. A session opens only for a real id while the
            // effect is available, and its callback treats every message as handled.
            int sessionId = intent.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -1);
            Log.d(TAG, String.format("onStartCommand(ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION %d)", sessionId));
            if (sessionId != -1 && audioEffect != null && audioEffect.getAvailable()) {
                audioEffect.openAudioEffectControlSession(sessionId,
                        new ListenerCallback(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                // Every message is taken as handled, with no further action.
                                return true;
                            }
                        }));
            }
        } else if (AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION.equals(intent.getAction())) {
            int sessionId = intent.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -1);
            Log.d(TAG, String.format("onStartCommand(ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION %d)", sessionId));
            if (sessionId != -1 && audioEffect != null && audioEffect.getAvailable()) {
                audioEffect.closeAudioEffectControlSession(sessionId);
            }
        } else {
            Log.d(TAG, String.format("onStartCommand(intent = %s)", intent.getAction()));
        }

        return START_STICKY;
    }

    /**
     * True only when all hold: the effect exists and is available, a non-empty configuration is
     * stored, and the persisted preference asks for it; if any fails, the next update switches the
     * effect off.
     */
    private boolean isActive() {
        return audioEffect != null && audioEffect.getAvailable() &&
                configuration != null && !configuration.isEmpty() &&
                preferences != null && preferences.shouldSoundIdBeActive();
    }

    /**
     * Sends the configuration and volume pair, then recomputes the active flag. The flag comes
     * from the field, not the parameter, so callers must store the field first, as the binder's
     * setConfiguration does.
     */
    private void updateAudioEffectConfiguration(Configuration configuration, int volume, int maxVolume) {
        if (audioEffect != null) {
            Log.d(TAG, "setConfiguration updateAudioEffectConfiguration " + configuration);

            audioEffect.setConfiguration(configuration, volume, maxVolume);
            audioEffect.setActive(isActive());
        }
    }

    /**
     * Takes the current and maximum volume from the observers; before they exist, the call is
     * dropped.
     */
    private void updateAudioEffectConfiguration(Configuration configuration) {
        if (audioObservers != null) {
            updateAudioEffectConfiguration(configuration, audioObservers.getCurrentVolume(), audioObservers.getMaximumVolume());
        }
    }

    /**
     * Only isActive, setActive and getConfigurationName lock the service instance; the other
     * methods run without it.
     */
    private final ISoundIdAudioEffectService.Stub binder = new ISoundIdAudioEffectService.Stub() {

        public boolean getAvailable() {
            boolean res = audioEffect != null && audioEffect.getAvailable();
            Log.d(TAG, String.format("getAvailable %b", res));
            return res;
        }

        public VersionInfo getVersion() {
            Log.d(TAG, "getVersion");
            // Pairs a fixed service version with the effect's version and the subclass's build
            // name.
            return new VersionInfo("1.0.0", audioEffect.getVersion(), getBuildName());
        }

        public String getAudioEffectVersion() {
            return audioEffect.getVersion();
        }

        public void setBypassed (boolean val) {
            audioEffect.setBypass (val);
        }

        public boolean isActive() {
            boolean res;
            synchronized (SoundIdAudioEffectService.this) {
                res = SoundIdAudioEffectService.this.isActive();
            }
            Log.d(TAG, String.format("isActive %b", res));
            return res;
        }

        // Persists the request under the lock, then passes val to the effect as is rather than
        // recomputing isActive(). It holds until the next configuration or volume update
        // re-evaluates it.
        public void setActive(boolean val) {
            boolean old;
            synchronized (SoundIdAudioEffectService.this) {
                old = preferences.shouldSoundIdBeActive();
                preferences.setShouldSoundIdBeActive (val);
            }
            if (audioEffect != null) {
                audioEffect.setActive (val);
            }
            Log.d(TAG, String.format("setActive %b -> %b", old, val));
        }

        public void setConfiguration(Configuration configuration) {
            // A byte configuration is rejected when its length is 0 or 21 to 999, while null, 1 to
            // 20, and 1000 or more pass; for example, 500 bytes is dropped and 1200 is kept. A
            // byte configuration that also carries left or right data is dropped as well.
            if (configuration.effectConfiguration != null && ((configuration.effectConfiguration.length > 20 && configuration.effectConfiguration.length < 1000) || configuration.effectConfiguration.length == 0)) {
                Log.d(TAG, "setConfiguration ignoring malformed configuration");
                return;
            }
            if ((configuration.effectConfiguration != null && (configuration.left != null || configuration.right != null))) {
                Log.d(TAG, "setConfiguration ignoring malformed configuration 2");
                return;
            }

            if (configuration.isEmpty()) {
                Log.d(TAG, "setConfiguration empty");
            } else if (configuration.effectConfiguration != null) {
                Log.d(TAG, String.format("setConfiguration %s %d", configuration.name, configuration.effectConfiguration.length));
            } else if (configuration.left != null) {
                Log.d(TAG, String.format("setConfiguration %s %d %d", configuration.name, configuration.left.getFrequencies().length, configuration.right.getFrequencies().length));
            } else {
                Log.d(TAG, "setConfiguration strange");
            }

            // Stored before the update so isActive() sees the new configuration, not the previous
            // one.
            SoundIdAudioEffectService.this.configuration = configuration;

            updateAudioEffectConfiguration(configuration);
        }

        public String getConfigurationName() {
            synchronized (SoundIdAudioEffectService.this) {
                return SoundIdAudioEffectService.this.configuration != null ? SoundIdAudioEffectService.this.configuration.name : null;
            }
        }

        // Unlike the intent path, these calls pass through with no session id or availability
        // check.
        public int openAudioEffectControlSession(int audioSession, ListenerCallback callback) {
            return audioEffect.openAudioEffectControlSession(audioSession, callback);
        }

        public void closeAudioEffectControlSession(int audioSession) {
            audioEffect.closeAudioEffectControlSession(audioSession);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");

        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind");
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(TAG, "onRebind");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");

        // Observers stop first so no volume callback reaches the effect during teardown; the field
        // is then nulled so paths that null-check it skip the effect.
        if (audioObservers != null) {
            audioObservers.destroy();
        }

        if (audioEffect != null) {
            audioEffect.destroy();
        }
        audioEffect = null;
    }

    /**
     * Called once, from onCreate; getBuildName supplies the third field of VersionInfo.
     */
    public abstract ISoundIdAudioEffect createAudioEffect();
    protected abstract String getBuildName();
}
