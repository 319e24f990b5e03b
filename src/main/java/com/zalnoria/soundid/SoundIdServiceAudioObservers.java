/*
 * Tracks audio state for a subclass by registering three listeners that run on the main looper.
 * The constructor fetches the AudioManager, records the music stream's current and maximum volume,
 * and registers a settings content observer, an audio device callback and a headset plug receiver.
 * Only the settings observer reaches the subclass: when the music volume differs from the stored
 * value, it stores the new value and calls the abstract onVolumeChanged. The device callback and
 * headset receiver only log. destroy unregisters the listeners and clears the AudioManager, so a
 * second call returns immediately.
 */
package com.zalnoria.soundid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

abstract class SoundIdServiceAudioObservers {
    public static final String TAG = "SIDAudioObservers";

    /**
     * Registered on all of Settings.System with descendants, so onChange fires for any system
     * setting, not only volume. The constructor reads the volume first so the first onChange
     * compares against the real level instead of the field's initial 0.
     */
    private class SettingsContentObserver extends ContentObserver {

        public SettingsContentObserver(Context c, Handler handler) {
            super(handler);
            if (audioManager != null) {
                currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                maximumVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                Log.d(TAG, String.format("SettingsContentObserver %d, %d", currentVolume, maximumVolume));
            }
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            if (audioManager != null) {
                int currentVolumeLocal = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                // Filters out every notification that did not move the music volume. For example,
                // with 5 stored, a read of 5 does nothing, while a read of 7 stores 7 and calls
                // onVolumeChanged(7, maximumVolume).
                if (currentVolumeLocal != currentVolume) {
                    currentVolume = currentVolumeLocal;

                    Log.d(TAG, String.format("SettingsContentObserver %d, %d", currentVolume, maximumVolume));
                    onVolumeChanged(currentVolume, maximumVolume);
                }
            }
        }
    }

    /**
     * Shared by the observer and the getters, and written only on the main-looper handler.
     * maximumVolume is set once, when the observer is built, and never refreshed.
     */
    private Context context;
    private AudioManager audioManager = null;
    private SettingsContentObserver settingsContentObserver = null;
    private int currentVolume = 0;
    private int maximumVolume = 0;

    /**
     * The "state" extra defaults to -1 when missing, so that case and any other value fall into
     * the numeric log branch.
     */
    private BroadcastReceiver headsetPlugReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_HEADSET_PLUG)) {
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        Log.d(TAG, "headsetPlugReceiver Headset is unplugged");
                        break;
                    case 1:
                        Log.d(TAG, "headsetPlugReceiver Headset is plugged");
                        break;
                    default:
                        Log.d(TAG, String.format("headsetPlugReceiver %d", state));
                }
            }
        }
    };

    /**
     * Names only two device types; every other type is logged as its numeric constant.
     */
    private AudioDeviceCallback audioDeviceCallback = new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            super.onAudioDevicesAdded(addedDevices);

            for (int i = 0; i < addedDevices.length; i++) {
                AudioDeviceInfo addedDevice = addedDevices[i];
                String type;
                switch (addedDevice.getType()) {
                    case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                        type = "Built-in speaker";
                        break;
                    case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                        type = "Wired headphones";
                        break;
                    default:
                        type = String.format("Type %d", addedDevice.getType());
                }
                Log.d(TAG, String.format("onAudioDevicesAdded %s %s", type, addedDevice.getProductName()));
            }
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            super.onAudioDevicesRemoved(removedDevices);

            for (int i = 0; i < removedDevices.length; i++) {
                AudioDeviceInfo removedDevice = removedDevices[i];
                String type;
                switch (removedDevice.getType()) {
                    case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                        type = "Built-in speaker";
                        break;
                    case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                        type = "Wired headphones";
                        break;
                    default:
                        type = String.format("Type %d", removedDevice.getType());
                }
                Log.d(TAG, String.format("onAudioDevicesRemoved %s %s", type, removedDevice.getProductName()));
            }
        }
    };


    /**
     * registerVolumeObserver must run first because it is what assigns audioManager. The
     * device-callback registration below depends on that, and would be skipped if getSystemService
     * returned null.
     */
    public SoundIdServiceAudioObservers(Context context) {
        this.context = context;

        Handler handler = new Handler(Looper.getMainLooper());
        registerVolumeObserver(handler);

        if (audioManager != null) {
            audioManager.registerAudioDeviceCallback(audioDeviceCallback, handler);
        }

        context.registerReceiver(headsetPlugReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    }

    private void registerVolumeObserver(Handler handler) {
        // Assigned before the observer is constructed, because the observer's constructor reads
        // the baseline volume through this field.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        settingsContentObserver = new SettingsContentObserver(context, handler);
        context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsContentObserver);
    }

    private void unRegisterVolumeObserver() {
        context.getContentResolver().unregisterContentObserver(settingsContentObserver);
        settingsContentObserver = null;
    }

    public int getCurrentVolume() {
        return currentVolume;
    }

    public int getMaximumVolume() {
        return maximumVolume;
    }


    public abstract void onVolumeChanged(int currentVolume, int maximumVolume);

    /**
     * The null check stops a second call, which matters because unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered. Clearing audioManager last
     * marks the object as torn down.
     */
    public void destroy() {
        if (audioManager == null) {
            return;
        }

        unRegisterVolumeObserver();
        audioManager.unregisterAudioDeviceCallback(audioDeviceCallback);

        context.unregisterReceiver(headsetPlugReceiver);

        audioManager = null;
    }
}
