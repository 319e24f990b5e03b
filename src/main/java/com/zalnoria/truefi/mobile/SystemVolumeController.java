/*
 * Tracks and sets the Android music-stream volume for native code through static state.
 * setAudioManager must be called first: it stores the AudioManager, builds an observer whose
 * constructor at once reports the current volume and maximum, then registers that observer for
 * every system-settings change. Each later change that alters the music volume is forwarded with
 * the stream's maximum.
 */
package com.zalnoria.truefi.mobile;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;

public class SystemVolumeController {
    private static SettingsContentObserver mSettingsContentObserver;
    private static AudioManager mAudioManager;

    public static void setAudioManager(Context mContext, AudioManager audioManager)
    {
        // Must be assigned before the observer is built, because its constructor reads
        // mAudioManager.
        mAudioManager = audioManager;
        mSettingsContentObserver = new SettingsContentObserver(mContext,  new Handler());
        // notifyForDescendants true makes any change under Settings.System call onChange, not only
        // volume changes.
        mContext.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mSettingsContentObserver);
    }

    public static void releaseAudioManager(){
        mSettingsContentObserver = null;
        mAudioManager = null;
    }

    public static void setSystemVolume(int value)
    {
        if (mAudioManager != null) {
            // Flags 0 sets the volume without showing the system volume UI; value is in the
            // stream's own steps, from 0 to its maximum.
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
        }
    }

    public static native void onSystemVolumeChanged(int volume, int max);

    private static class SettingsContentObserver extends ContentObserver {
        public SettingsContentObserver(Context c, Handler handler) {
            super(handler);
            int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            onSystemVolumeChanged(currentVolume, mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            mPreviousVolume = currentVolume;
        }

        public int mPreviousVolume;

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            // The observer stays registered after releaseAudioManager()
            if (mAudioManager == null) {
                return;
            }

            int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            // Other settings also call onChange, so only a real change is forwarded. Example:
            // previous 7 and current 7 sends nothing; current 9 sends 9 with the maximum and
            // stores 9.
            int delta = currentVolume - mPreviousVolume;
            if (delta != 0) {
                mPreviousVolume = currentVolume;

                onSystemVolumeChanged(currentVolume,
                                      mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            }
        }
    }
}
