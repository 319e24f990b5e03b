/*
 * Bridges the Spotify Android player to native code: it creates and logs in a SpotifyPlayer from
 * an access token, offers play, pause, resume and seek calls on it, and forwards playback events,
 * track metadata, bad-credential login failures and delivered audio to static native methods.
 * setAccessToken must run first, because mPlayer is assigned only when asynchronous initialization
 * succeeds, and the control methods return early while it is null. Play requests that fail are
 * replayed from the last URI, index and position stored by play(), either at once or, when
 * rate-limited, after a 3000 ms delay on a Timer thread.
 */
package com.zalnoria.truefi.mobile;

import android.content.Context;
import android.util.Log;

import com.spotify.sdk.android.player.AudioController;
import com.spotify.sdk.android.player.Config;
import com.spotify.sdk.android.player.ConnectionStateCallback;
import com.spotify.sdk.android.player.Metadata;
import com.spotify.sdk.android.player.Player;
import com.spotify.sdk.android.player.PlayerEvent;
import com.spotify.sdk.android.player.Spotify;
import com.spotify.sdk.android.player.SpotifyPlayer;

import java.util.Timer;
import java.util.TimerTask;

public class SpotifyAudioController implements AudioController {

    SpotifyAudioController(Context context, String clientId) {
        this.mContext = context;
        this.mClientId = clientId;
    }

    private Context mContext;
    private String mAccessToken;
    private String mClientId;
    private SpotifyPlayer mPlayer;
    /**
     * Created on the first rate-limit error and replaced whenever a pending retry is cancelled,
     * because a cancelled Timer cannot schedule new tasks.
     */
    private Timer playThrottler;
    /**
     * Set when a delayed retry is scheduled and cleared by the task itself on the Timer's thread
     * once the replay call returns.
     */
    private boolean playScheduled = false;

    /**
     * Used for every playUri request, from play() and from retries alike; success needs no action,
     * and only the two error kinds handled below lead to a replay.
     */
    private Player.OperationCallback playOperationCallback = new Player.OperationCallback() {
        @Override
        public void onSuccess() {

        }

        @Override
        public void onError(com.spotify.sdk.android.player.Error error) {
            Log.d("SpotifyAudioController.java", "Play operation error received: " + error.name());
            // At most one delayed retry stays pending. Example: two rate-limit errors one second
            // apart cancel the first timer, so a single replay runs 3000 ms after the second
            // error.
            if (error == com.spotify.sdk.android.player.Error.kSpErrorAPIRateLimited) {
                if (playThrottler == null) {
                    playThrottler = new Timer();
                }
                if (playScheduled) {
                    playThrottler.cancel();
                    playThrottler.purge();
                    playThrottler = new Timer();
                }

                // Runs on the Timer's background thread, not on the thread that delivered the
                // error.
                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        Log.d("SpotifyAudioController.java", "Running scheduled task for " + m_lastUri);
                        RetryLastSongRequest();
                        playScheduled = false;
                    }
                };

                playScheduled = true;
                playThrottler.schedule(task, 3000);
            } else if (error == com.spotify.sdk.android.player.Error.kSpErrorFailed) {
                // A generic failure is replayed at once, without the delay used for rate limiting.
                RetryLastSongRequest();
            }
        }
    };

    /*
    Replays the last requested track, used to retry failed play requests.
     */
    public void RetryLastSongRequest() {
        Log.d("SpotifyAudioController.java", "RetryLastSongRequest");
        // Needs mPlayer to be set. It replays the values stored by the latest play() call and
        // passes playOperationCallback again, so a replay that fails can itself lead to another
        // replay.
        mPlayer.playUri(playOperationCallback, m_lastUri, m_lastIndex, m_lastPositionMS);
    }


    /**
     * Last request given to play(), kept for replays; they are stored before the null check, so
     * they hold the newest request even while the player is not ready.
     */
    String m_lastUri;
    int m_lastIndex;
    int m_lastPositionMS;

    public void play(String uri, int index, int positionMS) {
        m_lastUri = uri;
        m_lastIndex = index;
        m_lastPositionMS = positionMS;
        Log.d("SpotifyAudioController.java", "play " + uri);

        //If not pre_initialized return
        if (mPlayer == null) {
            Log.d("SpotifyAudioController.java", "Failed to play, Player not initialized! ");
            return;
        }

        // playUri is followed at once by pause, so this queues a start and then a pause; only
        // playUri uses the replaying callback, while pause uses the logging one.
        mPlayer.playUri(playOperationCallback, m_lastUri, m_lastIndex, m_lastPositionMS);
        mPlayer.pause(operationCallback);
    }

    public void resume() {
        if (mPlayer == null) {
            return;
        }
        mPlayer.resume(operationCallback);
    }

    public void pause() {
        if (mPlayer == null) {
            return;
        }
        mPlayer.pause(operationCallback);
    }

    public void seek(int ms){
        if (mPlayer == null) {
            return;
        }
        mPlayer.seekToPosition(operationCallback, ms);
    }

    /**
     * Implemented in native code; called when login fails with bad credentials, after the player
     * is logged out.
     */
    public static native void onAuthFailedJNI();

    /**
     * Shared by pause, resume and seek; their errors are logged and never replayed.
     */
    private Player.OperationCallback operationCallback = new Player.OperationCallback() {
        @Override
        public void onSuccess() {

        }

        @Override
        public void onError(com.spotify.sdk.android.player.Error error) {
            Log.d("SpotifyAudioController.java", "Operation error received: " + error.name());
        }
    };


    /**
     * Receives the integer code that notificationCallback assigns to each PlayerEvent.
     */
    public static native void onPlaybackEventJNI(int eventID);

    public static native void onMetadataJNI(String albumCoverWebUrl, String albumName, String albumUri,
                                            String artistName, String artistUri,
                                            String trackName, String trackUri,
                                            long durationMs);

    private Player.NotificationCallback notificationCallback = new Player.NotificationCallback() {
        @Override
        public void onPlaybackEvent(PlayerEvent playerEvent) {
            Log.d("SpotifyAudioController.java", "Playback event received: " + playerEvent.name());
            // Fixed mapping from SDK events to the codes native code receives: -1 for UNKNOWN, 0
            // through 16 in the listed order, and no call for any other event.
            switch (playerEvent) {
                case UNKNOWN:
                    onPlaybackEventJNI(-1);
                    break;
                case kSpPlaybackNotifyPlay:
                    onPlaybackEventJNI(0);
                    break;
                case kSpPlaybackNotifyPause:
                    onPlaybackEventJNI(1);
                    break;
                case kSpPlaybackNotifyTrackChanged:
                    onPlaybackEventJNI(2);
                    break;
                case kSpPlaybackNotifyNext:
                    onPlaybackEventJNI(3);
                    break;
                case kSpPlaybackNotifyPrev:
                    onPlaybackEventJNI(4);
                    break;
                case kSpPlaybackNotifyShuffleOn:
                    onPlaybackEventJNI(5);
                    break;
                case kSpPlaybackNotifyShuffleOff:
                    onPlaybackEventJNI(6);
                    break;
                case kSpPlaybackNotifyRepeatOn:
                    onPlaybackEventJNI(7);
                    break;
                case kSpPlaybackNotifyRepeatOff:
                    onPlaybackEventJNI(8);
                    break;
                case kSpPlaybackNotifyBecameActive:
                    onPlaybackEventJNI(9);
                    break;
                case kSpPlaybackNotifyBecameInactive:
                    onPlaybackEventJNI(10);
                    break;
                case kSpPlaybackNotifyLostPermission:
                    onPlaybackEventJNI(11);
                    break;
                case kSpPlaybackEventAudioFlush:
                    onPlaybackEventJNI(12);
                    break;
                case kSpPlaybackNotifyAudioDeliveryDone:
                    onPlaybackEventJNI(13);
                    break;
                case kSpPlaybackNotifyContextChanged:
                    onPlaybackEventJNI(14);
                    break;
                case kSpPlaybackNotifyTrackDelivered:
                    onPlaybackEventJNI(15);
                    break;
                case kSpPlaybackNotifyMetadataChanged:
                    onPlaybackEventJNI(16);
                    // After code 16, the current track's fields are read from the player and sent
                    // in a separate call; when there is no current track only the code is sent.
                    Metadata.Track currentTrack = mPlayer.getMetadata().currentTrack;
                    if (currentTrack == null) {
                        break;
                    }
                    onMetadataJNI(currentTrack.albumCoverWebUrl, currentTrack.albumName, currentTrack.albumUri,
                            currentTrack.artistName, currentTrack.artistUri,
                            currentTrack.name, currentTrack.uri, currentTrack.durationMs);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPlaybackError(com.spotify.sdk.android.player.Error error) {
            Log.d("SpotifyAudioController.java", "Playback error received: " + error.name());
        }
    };

    private ConnectionStateCallback connectionStateCallback = new ConnectionStateCallback() {
        @Override
        public void onLoggedIn() {
            Log.d("SpotifyAudioController.java", "User logged in");
        }

        @Override
        public void onLoggedOut() {
            Log.d("SpotifyAudioController.java", "User logged out");
        }

        @Override
        public void onLoginFailed(com.spotify.sdk.android.player.Error error) {
            Log.d("SpotifyAudioController.java", "Login failed! Error: " + error);
            // Only bad credentials log the player out and notify native code; other login failures
            // are just logged.
            if (error == com.spotify.sdk.android.player.Error.kSpErrorLoginBadCredentials) {
                mPlayer.logout();
                onAuthFailedJNI();
            }
        }

        @Override
        public void onTemporaryError() {
            Log.d("SpotifyAudioController.java", "Temporary error occurred");
        }

        @Override
        public void onConnectionMessage(String s) {
            Log.d("SpotifyAudioController.java", "Received connection message: " + s);
        }
    };

    /**
     * Keeps the existing player when login with the new token returns true; otherwise, including
     * the first call, a new player is built from the token and client id.
     */
    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;

        if (mPlayer != null) {
            if (mPlayer.login(mAccessToken)) {
                Log.d("SpotifyAudioController.java", "Logged in Spotify Player");
                return;
            }
        }
        Log.d("SpotifyAudioController.java", "Initializng Spotify Player");
        Config playerConfig = new Config(mContext, mAccessToken, mClientId);
        SpotifyPlayer.Builder builder = new SpotifyPlayer.Builder(playerConfig);
        // Makes this object the player's AudioController, so delivered audio arrives in
        // onAudioDataDelivered.
        builder.setAudioController(this);

        // Initialization is asynchronous: mPlayer and its two callbacks are set only in
        // onInitialized, so control calls made before then return early.
        Spotify.getPlayer(builder, SpotifyAudioController.this, new SpotifyPlayer.InitializationObserver() {
            @Override
            public void onInitialized(SpotifyPlayer spotifyPlayer) {
                mPlayer = spotifyPlayer;
                mPlayer.addConnectionStateCallback(connectionStateCallback);
                mPlayer.addNotificationCallback(notificationCallback);
            }
            @Override
            public void onError(Throwable throwable) {
                // On failure mPlayer keeps whatever value it had before, which is null on the
                // first call.
                Log.d("SpotifyAudioController.java", "Could not initialize player: " + throwable.getMessage());
            }
        });

    }

    /**
     * start and stop of the AudioController interface only log.
     */
    @Override
    public void start() {
        Log.d("SpotifyAudioController.java", "start");
    }

    @Override
    public void stop() {
        Log.d("SpotifyAudioController.java", "stop");
    }

    /**
     * Native sink for the sample buffers the player delivers.
     */
    static public native int onAudioDataDeliveredJNI(short[] data, int channels, int rate, int frames);

    /**
     * Passes each buffer straight to native code and returns the native result to the player
     * unchanged.
     */
    @Override
    public int onAudioDataDelivered(short[] data, int channels, int rate, int frames) {
        return onAudioDataDeliveredJNI(data, channels, rate, frames);
    }

    /**
     * Flush, pause and resume notices are only logged here; native code learns of a flush through
     * playback event code 12.
     */
    @Override
    public void onAudioFlush() {
        Log.d("SpotifyAudioController.java", "onAudioFlush");
    }

    @Override
    public void onAudioPaused() {
        Log.d("SpotifyAudioController.java", "onAudioPaused");
    }

    @Override
    public void onAudioResumed() {
        Log.d("SpotifyAudioController.java", "onAudioResumed");
    }
}
