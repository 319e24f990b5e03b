/*
 * Connects the Spotify Android SDK player to native code. As the player's AudioController it
 * receives decoded PCM samples and passes them on through JNI, and it turns player events and
 * track metadata into native calls. setAccessToken must run first: it builds the player
 * asynchronously, and until onInitialized stores it, play, pause, resume and seek return without
 * doing anything. play records its uri, index and position so that playOperationCallback can
 * replay them after rate limiting (after a delay) or after a generic failure (once per play call).
 * The retry flags and the timer are shared between SDK callbacks and the Timer's own thread.
 */
package com.zalnoria.soundid.spotify;

import android.content.Context;
import android.util.Log;

import com.spotify.sdk.android.player.AudioController;
import com.spotify.sdk.android.player.Config;
import com.spotify.sdk.android.player.ConnectionStateCallback;
import com.spotify.sdk.android.player.Error;
import com.spotify.sdk.android.player.Metadata;
import com.spotify.sdk.android.player.Player;
import com.spotify.sdk.android.player.PlayerEvent;
import com.spotify.sdk.android.player.Spotify;
import com.spotify.sdk.android.player.SpotifyPlayer;

import java.util.Timer;
import java.util.TimerTask;

public class SpotifyAudioController implements AudioController {

    /**
     * Used only to build the player Config in setAccessToken.
     */
    private Context       mContext;
    private String        mClientId;
    private String        mAccessToken;
    /**
     * Null until the SDK reports initialization; the public playback methods check it and return
     * early while it is null.
     */
    private SpotifyPlayer mPlayer;

    /**
     * Created lazily on the first rate-limit error and replaced whenever a pending retry is
     * cancelled, because a cancelled Timer rejects any further schedule call.
     */
    private Timer playThrottler;

    public SpotifyAudioController(Context context, String clientId) {
        mContext = context;
        mClientId = clientId;
    }
    /**
     * True while a delayed retry is pending; set just before scheduling and cleared by the task
     * after it has retried.
     */
    private boolean playScheduled = false;
    /**
     * Limits immediate retries for kSpErrorFailed to one per play call; play resets it.
     */
    private boolean failedPlayRetried = false;

    private Player.OperationCallback playOperationCallback = new Player.OperationCallback() {
        @Override
        public void onSuccess() {

        }

        @Override
        public void onError(Error error) {
            Log.d("SpotifyAudioController.java","Play operation error received: " + error.name());

            // Each rate-limit error restarts the 3000 ms delay. For example, errors at 0 s and 1 s
            // cancel the first task, so the retry runs at 4 s, not 3 s. The retry reports back to
            // this same callback, so continued rate limiting schedules a new retry every 3
            // seconds.
            if(error == Error.kSpErrorAPIRateLimited) {
                // Set Timer for retry
                if(playScheduled) {
                    // Scheduled Task was already created, cancel it and start over
                    playThrottler.cancel();
                    // Drops the cancelled task from the queue; a new Timer is then needed because
                    // this one can no longer schedule.
                    playThrottler.purge();
                    playThrottler = new Timer();
                }
                // Only reached as null before the first rate-limit error.
                if(playThrottler == null) {
                    playThrottler = new Timer();
                }

                TimerTask task = new TimerTask() {
                    @Override
                    public void run() {
                        Log.d("SpotifyAudioController.java","Running scheduled task for " + m_lastUri);
                        RetryLastSongRequest();
                        playScheduled = false;
                    }
                };

                playScheduled = true;
                playThrottler.schedule(task, 3000);
            }
            else if(error == Error.kSpErrorFailed && !failedPlayRetried) {
                // Retry the last request right away, once for each play() call
                failedPlayRetried = true;
                // The retry reports to this callback again, but with the flag already set, a
                // second kSpErrorFailed is only logged.
                RetryLastSongRequest();
            }
        }
    };

    /**
     * Shared by pause, resume and seek; their errors are logged and never retried.
     */
    private Player.OperationCallback operationCallback = new Player.OperationCallback() {
        @Override
        public void onSuccess() {

        }

        @Override
        public void onError(Error error) {
            Log.d("SpotifyAudioController.java","Operation error received: " + error.name());
        }
    };

    private Player.NotificationCallback notificationCallback = new Player.NotificationCallback() {
        @Override
        public void onPlaybackEvent(PlayerEvent playerEvent) {
            Log.d("SpotifyAudioController.java", "Playback event received: " + playerEvent.name());
            // Each listed event becomes a fixed integer sent to native code: UNKNOWN is -1 and the
            // rest are 0 to 16 in the order below. Events not listed produce no native call.
            switch (playerEvent) {
                case UNKNOWN:
                    onPlaybackEventJNI(-1);
                    break;
                case  kSpPlaybackNotifyPlay:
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
                    // Metadata is read from the player when the event arrives; the event code is
                    // sent first, and if there is no current track only the code is sent.
                    Metadata.Track currentTrack = mPlayer.getMetadata().currentTrack;
                    if(currentTrack == null) break;
                    onMetadataJNI(
                            currentTrack.albumCoverWebUrl,
                            currentTrack.albumName,
                            currentTrack.albumUri,
                            currentTrack.artistName,
                            currentTrack.artistUri,
                            currentTrack.name,
                            currentTrack.uri,
                            currentTrack.durationMs);
                    break;
            }
        }

        @Override
        public void onPlaybackError(Error error) {
            Log.d("SpotifyAudioController.java","Playback error received: " + error.name());
        }
    };

    private ConnectionStateCallback connectionStateCallback = new ConnectionStateCallback() {
        @Override
        public void onLoggedIn() {
            Log.d("SpotifyAudioController.java","User logged in");
        }

        @Override
        public void onLoggedOut() {
            Log.d("SpotifyAudioController.java","User logged out");
        }

        @Override
        public void onLoginFailed(Error error) {
            Log.d("SpotifyAudioController.java","Login failed! Error: " + error);

            // Only bad credentials log the player out and notify native code; other login failures
            // are just logged.
            if(error == Error.kSpErrorLoginBadCredentials) {
                mPlayer.logout();
                onAuthFailedJNI();
            }
        }

        @Override
        public void onTemporaryError() {
            Log.d("SpotifyAudioController.java","Temporary error occurred");
        }

        @Override
        public void onConnectionMessage(String message) {
            Log.d("SpotifyAudioController.java","Received connection message: " + message);
        }
    };
    /**
     * Last requested start position, index and uri, kept for RetryLastSongRequest. play writes
     * them before its null-player check, so even a play that cannot run updates them.
     */
    int m_lastPositionMS;
    int m_lastIndex;
    String m_lastUri;

    public void RetryLastSongRequest()
    {
        Log.d("SpotifyAudioController.java", "RetryLastSongRequest");
        // Replays the original start position rather than the current playback position, and uses
        // playOperationCallback so its errors go through the same retry rules.
        mPlayer.playUri(playOperationCallback, m_lastUri, m_lastIndex, m_lastPositionMS);
    }
    public void play(String spotifyUri,int index,int startTimeMs){
        m_lastUri = spotifyUri;
        // Reset here so each new play call gets its own single immediate retry for kSpErrorFailed.
        failedPlayRetried = false;
        m_lastIndex = index;
        m_lastPositionMS = startTimeMs;
        Log.d("SpotifyAudioController.java", "play " + m_lastUri );
        if (mPlayer == null) {
            Log.d("SpotifyAudioController.java", "Failed to play, Player not initialized! ");
            return;
        }
        // Load the track at the requested position and leave it paused.
        // Errors of the play call are handled by playOperationCallback.
        mPlayer.playUri(playOperationCallback, m_lastUri, m_lastIndex, m_lastPositionMS);
        mPlayer.pause(operationCallback);
    }

    public void resume(){
        if (mPlayer == null) {
            return;
        }
        mPlayer.resume(operationCallback);
    }
    public void pause(){

        if (mPlayer == null) {
            return;
        }
        mPlayer.pause(operationCallback);
    }
    public void seek(int positionInMs){
        if (mPlayer == null) {
            return;
        }
        mPlayer.seekToPosition(operationCallback, positionInMs);
    }

    public void setAccessToken(String accessToken){
        mAccessToken = accessToken;
        // The `||` short-circuits: with no player the login is skipped and a player is built. With
        // an existing player the new token is tried through login first, and a player is rebuilt
        // only if login returns false.
        if(mPlayer == null || !mPlayer.login(mAccessToken)) {
            Log.d("SpotifyAudioController.java", "Initializng Spotify Player with token");

            Config playerConfig = new Config(mContext, mAccessToken, mClientId);

            SpotifyPlayer.Builder builder = new SpotifyPlayer.Builder(playerConfig);
            // Registering this object is what routes PCM samples to onAudioDataDelivered below.
            builder.setAudioController(this);
            // The player arrives asynchronously, so calls made before onInitialized still see
            // mPlayer unchanged.
            Spotify.getPlayer(builder, this, new SpotifyPlayer.InitializationObserver() {

                @Override
                public void onInitialized(SpotifyPlayer spotifyPlayer) {
                    mPlayer = spotifyPlayer;
                    // The callbacks are attached only after the player exists, because they read
                    // mPlayer.
                    mPlayer.addConnectionStateCallback(connectionStateCallback);
                    mPlayer.addNotificationCallback(notificationCallback);
                }

                @Override
                public void onError(Throwable throwable) {
                    // mPlayer is left as it was, so on a first failure it stays null and playback
                    // calls keep returning early.
                    Log.d("SpotifyAudioController.java", "Could not initialize player: " + throwable.getMessage());
                }
            });
        }
        else{
            Log.d("SpotifyAudioController.java", "Logged in Spotify Player with token");
        }
    }

    /**
     * start and stop only log; audio output is handled entirely by onAudioDataDelivered.
     */
    @Override
    public void start() {
        Log.d("SpotifyAudioController.java","start");
    }

    @Override
    public void stop() {
        Log.d("SpotifyAudioController.java","stop");
    }

    @Override
    public int onAudioDataDelivered(short[] samples, int sampleRate, int channels, int frames) {
        // Passes the samples straight through and returns the native result to the player
        // unchanged.
        return onAudioDataDeliveredJNI(samples, sampleRate, channels, frames);
    }

    @Override
    public void onAudioFlush() {
        Log.d("SpotifyAudioController.java","onAudioFlush");
    }

    @Override
    public void onAudioPaused() {
        Log.d("SpotifyAudioController.java","onAudioPaused");
    }

    @Override
    public void onAudioResumed() {
        Log.d("SpotifyAudioController.java","onAudioResumed");
    }

    /**
     * These are static natives, so native code receives no reference to a controller instance and
     * relies on the calls alone.
     */
    public static native int onAudioDataDeliveredJNI(short[] samples, int sampleRate, int channels, int frames);

    public static native void onMetadataJNI(
            String albumCoverWebUrl,
            String albumName,
            String albumUri,
            String artistName,
            String artistUri,
            String trackName,
            String trackUri,
            long durationMs);

    /**
     * Receives the codes chosen in notificationCallback, from -1 to 16.
     */
    public static native void onPlaybackEventJNI(int eventNumber);

    /**
     * Called only after the player has been logged out because of bad credentials.
     */
    public static native void onAuthFailedJNI();
}
