/*
 * Watches the device's audio state for a subclass. A settings observer on the main looper tracks
 * the music-stream volume and calls the abstract onVolumeChanged only when the level actually
 * differs. A device callback and a headset-plug receiver only log what changes. The constructor
 * registers all three and destroy unregisters them. registerVolumeObserver must run before the
 * device callback is registered, because it is the step that fetches the AudioManager.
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

public abstract class SoundIdAudioEffectServiceAudioObservers {

    public final static String TAG = "SIDAudioObservers";

    private Context context = null;
    private AudioManager audioManager = null;

    private SettingsContentObserver settingsContentObserver = null;
    /**
     * Last music-stream volume seen. onChange compares against it so that settings notifications
     * for unrelated keys do not fire onVolumeChanged.
     */
    private int currentVolume = 0;
    /**
     * Read once when the observer is built, so a later change of the stream maximum is not picked
     * up.
     */
    private int maximumVolume = 0;

    private BroadcastReceiver headsetPlugReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(Intent.ACTION_HEADSET_PLUG)) {
                // The extra defaults to -1 when missing, which falls into the default branch and
                // is logged as a raw number.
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

    private AudioDeviceCallback audioDeviceCallback = new android.media.AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            super.onAudioDevicesAdded(addedDevices);

            // Only the two device types below get a readable label; any other type is logged as
            // its numeric type code through "Type %d".
            for (int i = 0; i < addedDevices.length; i ++ ) {

                AudioDeviceInfo addedDevice = addedDevices[i];

                String deviceType = "";

                switch (addedDevice.getType()) {

                    case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                        deviceType = "Built-in speaker"; break;

                    case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                        deviceType = "Wired headphones"; break;

                    default:
                        deviceType = String.format("Type %d", addedDevice.getType());
                }

                Log.d(TAG, String.format("onAudioDevicesAdded %s %s",
                        deviceType, addedDevice.getProductName()));
            }
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            super.onAudioDevicesRemoved(removedDevices);

            for (int i = 0; i < removedDevices.length; i ++ ) {

                AudioDeviceInfo removedDevice = removedDevices[i];

                String deviceType = "";

                switch (removedDevice.getType()) {

                    case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                        deviceType = "Built-in speaker"; break;

                    case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                        deviceType = "Wired headphones"; break;

                    default:
                        deviceType = String.format("Type %d", removedDevice.getType());
                }

                Log.d(TAG, String.format("onAudioDevicesRemoved %s %s",
                        deviceType, removedDevice.getProductName()));
            }
        }
    };

    public SoundIdAudioEffectServiceAudioObservers(Context context) {

        this.context = context;

        // Both the settings observer and the device callback deliver their events on the main
        // thread through this handler.
        Handler handler = new Handler(Looper.getMainLooper());
        registerVolumeObserver(handler);

        // audioManager was set inside registerVolumeObserver just above; if that system service is
        // unavailable, the device callback is skipped.
        if (audioManager != null) {
            audioManager.registerAudioDeviceCallback(audioDeviceCallback, handler);
        }

        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        context.registerReceiver(headsetPlugReceiver, filter);
    }

    private void registerVolumeObserver(Handler handler) {

        // Fetched here, before the observer is created, because the SettingsContentObserver
        // constructor reads audioManager to seed both volume fields.
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        settingsContentObserver = new SettingsContentObserver(context, handler);
        // Observing the whole system-settings URI with descendants makes onChange fire for any
        // settings change, not only volume, which is why onChange compares levels.
        context.getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI, true, settingsContentObserver);
    }

    private void unRegisterVolumeObserver() {
        context.getContentResolver().unregisterContentObserver(settingsContentObserver);
        settingsContentObserver = null;
    }

    private class SettingsContentObserver extends ContentObserver {

        public SettingsContentObserver(Context c, Handler handler) {

            super(handler);

            // With no AudioManager, both volume fields stay 0.
            if (audioManager != null) {

                currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                maximumVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

                Log.d(TAG, String.format("SettingsContentObserver %d, %d",
                        currentVolume, maximumVolume));
            }
        }

        @Override
        public void onChange(boolean selfChange) {

            super.onChange(selfChange);

            if (audioManager != null) {

                // Re-reads the volume instead of using the notification. For example, with
                // currentVolume 5, a change that leaves it at 5 reports nothing, while a move to 6
                // stores 6 and calls onVolumeChanged(6, maximumVolume).
                int newVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                if (newVolume != currentVolume) {

                    currentVolume = newVolume;

                    Log.d(TAG, String.format("SettingsContentObserver %d, %d",
                            currentVolume, maximumVolume));

                    onVolumeChanged(currentVolume, maximumVolume);
                }
            }
        }
    }

    public int getCurrentVolume() { return currentVolume; }

    public int getMaximumVolume() { return maximumVolume; }

    /**
     * Called on the main thread, and only when the music volume differs from the last value seen.
     */
    public abstract void onVolumeChanged(int currentVolume, int maximumVolume);

    public void destroy() {
        // audioManager doubles as the registered flag and is cleared at the end, so a second
        // destroy call returns here without unregistering twice.
        if (audioManager == null) {
            return;
        }
        unRegisterVolumeObserver();
        audioManager.unregisterAudioDeviceCallback(audioDeviceCallback);
        context.unregisterReceiver(headsetPlugReceiver);
        audioManager = null;
    }
}
