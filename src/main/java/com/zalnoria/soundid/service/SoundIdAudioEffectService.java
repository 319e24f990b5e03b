/*
 * Runs an Android service that owns an audio effect supplied by a subclass and exposes it to
 * clients through an AIDL binder. onCreate builds the stored preferences, the effect and the
 * volume observers, and then pushes an initial state. Volume changes and configurations set by
 * clients both pass through updateAudioEffectConfiguration, which sends the configuration and
 * volume to the effect and then recomputes whether it should run. Start intents open or close
 * per-session effect control. Subclasses provide createAudioEffect and getBuildName.
 */
package com.zalnoria.soundid.service;

import android.app.Service;
import android.content.Intent;
import android.media.audiofx.AudioEffect;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.zalnoria.soundid.ISoundIdAudioEffect;
import com.zalnoria.soundid.SoundIdAudioEffectServiceAudioObservers;
import com.zalnoria.soundid.SoundIdAudioEffectServicePreferences;

public abstract class SoundIdAudioEffectService extends Service {
	private static final String TAG = "SIDAudioEffectService";

	private SoundIdAudioEffectServicePreferences preferences = null;
	private ISoundIdAudioEffect audioEffect = null;
	/**
	 * Stays null until a client calls setConfiguration; isActive() treats null or empty as
	 * inactive.
	 */
	private Configuration configuration = null;
	private SoundIdAudioEffectServiceAudioObservers audioObservers = null;

	//- constructor

	public SoundIdAudioEffectService() {
		super();
	}

	//- service lifetime

	@Override
	public void onCreate() {
		super.onCreate();

		// create reference to the audio effect
		preferences = new SoundIdAudioEffectServicePreferences(this);
		// The effect must exist before the observers are created, because their volume callback
		// writes to it.
		audioEffect = createAudioEffect();
		Log.d(TAG, "onCreate() audioEffect isAvailable " + audioEffect.getAvailable() + ", shouldSoundIdBeActive " + preferences.shouldSoundIdBeActive());

		// respond to audio events
		audioObservers = new SoundIdAudioEffectServiceAudioObservers(this) {
			@Override
			public void onVolumeChanged(int currentVolume, int maximumVolume) {
				updateAudioEffectConfiguration(configuration, currentVolume, maximumVolume);
			}
		};

		// set initial configuration
		updateAudioEffectConfiguration(configuration);
	}

	// direct service notifications
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			Log.d(TAG, "onStartCommand(intent = null)");
		}
		else if (AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION.equals(intent.getAction())) {
			// A missing session extra reads as -1, which skips the call below.
			int sessionId = intent.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -1);
			Log.d(TAG, String.format("onStartCommand(ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION %d)", sessionId));
			if (sessionId != -1 && audioEffect != null && audioEffect.getAvailable()) {
				audioEffect.openAudioEffectControlSession(sessionId,
					new ListenerCallback(new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {
							return true;
						}
					}));
			}
		}
		else if (AudioEffect.ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION.equals(intent.getAction())) {
			int sessionId = intent.getIntExtra(AudioEffect.EXTRA_AUDIO_SESSION, -1);
			Log.d(TAG, String.format("onStartCommand(ACTION_CLOSE_AUDIO_EFFECT_CONTROL_SESSION %d)", sessionId));
			if (sessionId != -1 && audioEffect != null && audioEffect.getAvailable()) {
				audioEffect.closeAudioEffectControlSession(sessionId);
			}
		}
		else
			Log.d(TAG, String.format("onStartCommand(intent = %s)", intent.getAction()));
		// START_STICKY asks the system to recreate the service after it is killed, and then
		// onStartCommand may receive a null intent, handled above.
		return Service.START_STICKY;	// keep running unless forcefully removed from memory
	}

	private boolean isActive() {
		// All five conditions must hold: for example, an available effect with a non-empty
		// configuration still stays off while the stored preference is false.
		return (audioEffect != null && audioEffect.getAvailable() && configuration != null && !configuration.isEmpty() && preferences != null && preferences.shouldSoundIdBeActive());
	 }

	private void updateAudioEffectConfiguration(Configuration configuration, int currentVolume, int maximumVolume) {
		if (audioEffect != null) {
			Log.d(TAG, "setConfiguration updateAudioEffectConfiguration " + configuration);
			audioEffect.setConfiguration(configuration, currentVolume, maximumVolume);
			// Runs after every configuration or volume push, so the running state follows the
			// latest values.
			audioEffect.setActive(isActive());
		}
	}

	private void updateAudioEffectConfiguration(Configuration configuration) {
		if (audioObservers != null) {
			updateAudioEffectConfiguration(configuration, audioObservers.getCurrentVolume(), audioObservers.getMaximumVolume());
		}
	}

	//- AIDL

	private final ISoundIdAudioEffectService.Stub binder = new ISoundIdAudioEffectService.Stub() {
		@Override
		public boolean getAvailable() {
			boolean available = (audioEffect != null && audioEffect.getAvailable());
			Log.d(TAG, String.format("getAvailable %b", available));
			return available;
		}

		@Override
		public VersionInfo getVersion() {
			Log.d(TAG, "getVersion");
			return new VersionInfo("1.0.0", audioEffect.getVersion(), getBuildName());
		}

		@Override
		public String getAudioEffectVersion() {
			return audioEffect.getVersion();
		}

		@Override
		public void setBypassed(boolean bypassed) {
			audioEffect.setBypass(bypassed);
		}

		@Override
		public boolean isActive() {
			boolean active;
			// Holds the service lock so preference and configuration reads match the section in
			// setActive.
			synchronized (SoundIdAudioEffectService.this) {
				active = SoundIdAudioEffectService.this.isActive();
			}
			Log.d(TAG, String.format("isActive %b", active));
			return active;
		}

		@Override
		public void setActive(boolean active) {
			boolean prevActive;
			synchronized (SoundIdAudioEffectService.this) {
				prevActive = preferences.shouldSoundIdBeActive();
				preferences.setShouldSoundIdBeActive(active);
			}
			if (audioEffect != null)
				audioEffect.setActive(active);
			Log.d(TAG, String.format("setActive %b -> %b", prevActive, active));
	   	}

		@Override
		public void setConfiguration(Configuration configuration) {
			// ignore configurations with an unexpected effect configuration size
			boolean malformedConfiguration =
				(configuration.effectConfiguration != null && (configuration.effectConfiguration.length > 20 && configuration.effectConfiguration.length < 1000 || configuration.effectConfiguration.length == 0));
			if (malformedConfiguration) {
				Log.d(TAG, "setConfiguration ignoring malformed configuration");
				return;
			}
			// An effect configuration and left or right data are mutually exclusive; a
			// configuration that carries both is dropped.
			if (configuration.effectConfiguration != null && (configuration.left != null || configuration.right != null)) {
				Log.d(TAG, "setConfiguration ignoring malformed configuration 2");
				return;
			}

			if (configuration.isEmpty())
				Log.d(TAG, "setConfiguration empty");
			else if (configuration.effectConfiguration != null)
				Log.d(TAG, String.format("setConfiguration %s %d", configuration.name, configuration.effectConfiguration.length));
			else if (configuration.left != null)
				Log.d(TAG, String.format("setConfiguration %s %d %d", configuration.name, configuration.left.getFrequencies().length, configuration.right.getFrequencies().length));
			else
				Log.d(TAG, "setConfiguration strange");
			// Stored before the update so the isActive() call inside it sees the new
			// configuration.
			SoundIdAudioEffectService.this.configuration = configuration;
			updateAudioEffectConfiguration(configuration);
	   	}

		@Override
		public String getConfigurationName() {
			String name;
			synchronized (SoundIdAudioEffectService.this) {
				name = (configuration != null) ? configuration.name : null;
			}
			return name;
		}

		@Override
		public int openAudioEffectControlSession(int sessionId, ListenerCallback callback) {
			return audioEffect.openAudioEffectControlSession(sessionId, callback);
		}

		@Override
		public void closeAudioEffectControlSession(int sessionId) {
			audioEffect.closeAudioEffectControlSession(sessionId);
		}
	};

	public abstract ISoundIdAudioEffect createAudioEffect();

	protected abstract String getBuildName();

	 @Override
	 public IBinder onBind(Intent intent) {
		 Log.d(TAG, "onBind");
		 return binder;
     }

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(TAG, "onUnbind");
		// Returning true makes the system call onRebind, not onBind, when clients bind again.
		return true;
	}

	@Override
	public void onRebind(Intent intent) {
		Log.d(TAG, "onRebind");
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy");
		if (audioObservers != null)
			audioObservers.destroy();
		if (audioEffect != null)
			audioEffect.destroy();
		// Clearing the reference makes getAvailable and isActive report false for any later binder
		// call.
		audioEffect = null;
	}

}
