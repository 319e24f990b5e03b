/*
 * Bridges the music stream volume and native code through static state. setAudioManager stores the
 * AudioManager and registers a settings observer, which reports the current volume right away and
 * then reports each real change to the native onSystemVolumeChanged. setSystemVolume writes the
 * volume directly.
 */
package com.zalnoria.soundid.system;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;

public class SystemVolumeController
{
	private static SettingsContentObserver mSettingsContentObserver;
	private static AudioManager mAudioManager;

	public static void setAudioManager(Context context, AudioManager audioMan)
	{
		mAudioManager = audioMan;
		// mAudioManager must be assigned first, because the observer's constructor reads it to
		// report the initial volume.
		mSettingsContentObserver = new SettingsContentObserver(context, new Handler());
		context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mSettingsContentObserver );
	}

	public static void releaseAudioManager()
	{
		mSettingsContentObserver = null;
		mAudioManager = null;
	}

	public static void setSystemVolume(int level)
	{
		if(mAudioManager != null)
			mAudioManager.setStreamVolume( AudioManager.STREAM_MUSIC, level, 0 );
	}

	static public native void onSystemVolumeChanged(int level, int maxLevel);

	private static class SettingsContentObserver extends ContentObserver
	{
		public SettingsContentObserver(Context context, android.os.Handler handler)
		{
			super(handler);
			int currentVolume = mAudioManager.getStreamVolume( AudioManager.STREAM_MUSIC );
			onSystemVolumeChanged( currentVolume, mAudioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC ) );
			mPreviousVolume = currentVolume;
		}

		@Override
		public void onChange(boolean selfChange)
		{
			super.onChange(selfChange);
			// the observer stays registered after releaseAudioManager()
			if (mAudioManager == null)
				return;
			int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			// The observer fires for any system setting change, so only a different music volume
			// is forwarded.
			if (currentVolume == mPreviousVolume)
				return;
			mPreviousVolume = currentVolume;
			onSystemVolumeChanged( currentVolume, mAudioManager.getStreamMaxVolume( AudioManager.STREAM_MUSIC ) );
		}

		public int mPreviousVolume;
	}
}
