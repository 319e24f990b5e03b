/*
 * Qt service that runs in the foreground and owns audio focus, music-volume tracking and the
 * streaming audio controller. onCreate loads the TrueFiService native library, creates the
 * controller and the focus request, and starts observing system settings. onStartCommand posts a
 * notification and calls startForeground. Focus changes, audio-becoming-noisy broadcasts and
 * volume changes are forwarded to native code through TrueFiServiceJNI. requestAudioFocus depends
 * on onCreate having run, because it uses mAudioManager and, on Android 8.0 and later,
 * mFocusRequest.
 */
package com.zalnoria.truefi.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Color;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.zalnoria.soundid.mobile.R;

import org.qtproject.qt5.android.bindings.QtService;

public class TrueFiService extends QtService {

    /**
     * Remains null until onCreate assigns it.
     */
    public static String SPOTIFY_CLIENT_ID;
    public final static String ANDROID_CHANNEL_ID = "com.zalnoria.truefi.mobile.ANDROID";
    public final static String ANDROID_CHANNEL_NAME = "True-Fi";
    /**
     * Returns the instance stored in onCreate, or null before any service has been created.
     */
    public static Context getContext() {
        return context;
    }
    public MediaStoreManager getMediaStoreManager() {
        return mMediaStoreManager;
    }
    public SpotifyAudioController getSpotify() {
        return mSpotify;
    }

    private static Context context;

    private AudioManager mAudioManager;
    private AudioFocusRequest mFocusRequest;
    private MediaStoreManager mMediaStoreManager = new MediaStoreManager(this);
    private SpotifyAudioController mSpotify;
    private String spotifyAccessToken = "";
    /**
     * Last music-stream volume reported to native code; SettingsContentObserver compares against
     * it to skip repeated reports.
     */
    private int mCurrentVolume;
    private int mMaximumVolume;
    private SettingsContentObserver mSettingsContentObserver;
    /**
     * Set only by a transient loss, and only when the native pause returns true. A later
     * AUDIOFOCUS_GAIN therefore resumes only playback that the focus loss paused. A permanent loss
     * pauses without setting it, so that playback is not resumed.
     */
    private boolean mPlaybackPaused;

    private AudioManager.OnAudioFocusChangeListener mOnAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusState) {
            switch (focusState) {
                // Ducking is only logged; with setWillPauseWhenDucked(false) on Android 8.0 and
                // later, the system lowers the volume itself.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    Log.d("OnAudioFocusChangeListener", "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    Log.d("OnAudioFocusChangeListener", "AUDIOFOCUS_LOSS_TRANSIENT");
                    mPlaybackPaused = TrueFiServiceJNI.onPausePlayback();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    Log.d("OnAudioFocusChangeListener", "AUDIOFOCUS_LOSS");
                    TrueFiServiceJNI.onPausePlayback();
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                    Log.d("OnAudioFocusChangeListener", "AUDIOFOCUS_GAIN");
                    if (mPlaybackPaused) {
                        TrueFiServiceJNI.onResumePlayback();
                        mPlaybackPaused = false;
                    }
                    break;
            }
        }
    };

    private IntentFilter mNoisyIntentFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    private BroadcastReceiver mNoisyBroadcastReceiver = new BecomingNoisyReceiver();

    /**
     * Registered by requestAudioFocus; pauses playback when output is about to switch to the
     * speaker, such as when headphones are unplugged.
     */
    private class BecomingNoisyReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                TrueFiServiceJNI.onPausePlayback();
            }
        }
    }

    private class SettingsContentObserver extends ContentObserver {
        int mPreviousVolume;

        public SettingsContentObserver(Context c, Handler handler) {
            super(handler);

            // The constructor reads mAudioManager, so onCreate must create the observer after
            // fetching the audio service.
            mCurrentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            mMaximumVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            TrueFiServiceJNI.onVolumeChanged(mCurrentVolume, mMaximumVolume);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);

            // Settings.System changes fire for many keys besides volume, so the equality check
            // filters out unrelated ones. The maximum volume is read once and reused.
            int current = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (current == mCurrentVolume) return;

            mCurrentVolume = current;
            TrueFiServiceJNI.onVolumeChanged(mCurrentVolume, mMaximumVolume);

        }
    }

    private int getCurrentVolume() {
        return mCurrentVolume;
    }

    private int getMaximumVolume() {
        return mMaximumVolume;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Package com.zalnoria.truefi.mobile gets the first id; any other package gets the
        // second.
        SPOTIFY_CLIENT_ID = "com.zalnoria.truefi.mobile".equals(getApplicationContext().getPackageName()) ? "YOUR_TRUEFI_SPOTIFY_CLIENT_ID" : "YOUR_SOUNDID_SPOTIFY_CLIENT_ID";

        // The native library must be loaded before the observer constructor below calls
        // TrueFiServiceJNI.
        System.loadLibrary("TrueFiService");
        context = this;
        mSpotify = new SpotifyAudioController(this, SPOTIFY_CLIENT_ID);
        mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);

        // Below Android 8.0, mFocusRequest stays null and the focus methods fall back to the
        // listener-based AudioManager calls.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                        .setAcceptsDelayedFocusGain(true)
                        .setWillPauseWhenDucked(false)
                        .setOnAudioFocusChangeListener(mOnAudioFocusChangeListener)
                        .build();

        }

        mSettingsContentObserver = new SettingsContentObserver(this, new Handler());
        // Passing true also matches per-key URIs under Settings.System, so changes to individual
        // volume entries reach onChange.
        getApplicationContext().getContentResolver().registerContentObserver(
                Settings.System.CONTENT_URI, true, mSettingsContentObserver);
    }

    @Override
    public void onDestroy() {
        // Stops volume callbacks before the superclass teardown runs.
        getApplicationContext().getContentResolver().unregisterContentObserver(mSettingsContentObserver);
        super.onDestroy();
    }

    /**
     * On Android 8.0 and later it creates a channel with IMPORTANCE_NONE and posts an ongoing
     * high-priority notification; earlier versions post a simpler auto-cancel one. Both use id 1,
     * and both pick the icon with the same package test as onCreate.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int iconResource;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(ANDROID_CHANNEL_ID, ANDROID_CHANNEL_NAME, NotificationManager.IMPORTANCE_NONE);
            channel.setLightColor(Color.BLUE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
            // Re-creating an existing channel has no effect, so this can run on every start
            // command.
            notificationManager.createNotificationChannel(channel);
            iconResource = "com.zalnoria.truefi.mobile".equals(getApplicationContext().getPackageName()) ? R.drawable.true_fi_icon : R.mipmap.sound_id_icon;
            Notification notification = new NotificationCompat.Builder(this, ANDROID_CHANNEL_ID)
                    .setOngoing(true)
                    .setSmallIcon(iconResource)
                    .setContentTitle(ANDROID_CHANNEL_NAME)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
            startForeground(1, notification);
        } else {
            iconResource = "com.zalnoria.truefi.mobile".equals(getApplicationContext().getPackageName()) ? R.drawable.true_fi_icon : R.mipmap.sound_id_icon;
            startForeground(1,
                    new NotificationCompat.Builder(this, ANDROID_CHANNEL_ID)
                            .setSmallIcon(iconResource)
                            .setContentTitle(ANDROID_CHANNEL_NAME)
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            .setAutoCancel(true)
                            .build());
        }


        // With START_NOT_STICKY, a killed process does not cause the system to recreate the
        // service until something starts it again.
        return START_NOT_STICKY;
    }

    /**
     * The noisy receiver is registered on each call, even when focus is refused. The method
     * returns true only for AUDIOFOCUS_REQUEST_GRANTED, so a delayed grant, allowed by
     * setAcceptsDelayedFocusGain, returns false and arrives later as AUDIOFOCUS_GAIN.
     */
    public boolean requestAudioFocus() {
        int res = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? mAudioManager.requestAudioFocus(mFocusRequest)
                : mAudioManager.requestAudioFocus(mOnAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        registerReceiver(mNoisyBroadcastReceiver, mNoisyIntentFilter);
        return res == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Abandons focus with the same request or listener object used to obtain it, which is how
     * AudioManager matches the earlier request.
     */
    public void releaseAudioFocus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            mAudioManager.abandonAudioFocusRequest(mFocusRequest);
        else
            mAudioManager.abandonAudioFocus(mOnAudioFocusChangeListener);
    }

    /**
     * Stores the token for getSpotifyAccessToken and passes it to the controller; the field starts
     * as an empty string rather than null.
     */
    public void setSpotifyAccessToken(String accessToken) {
        spotifyAccessToken = accessToken;
        mSpotify.setAccessToken(spotifyAccessToken);
    }

    public String getSpotifyAccessToken() {
        return spotifyAccessToken;
    }
}
