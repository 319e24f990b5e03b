/*
 * Stand-in for the Spotify player SDK (not served): it plays nothing from any server. It runs the
 * player's side of the calls so the app's controller code runs.
 */
package com.spotify.sdk.android.player;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

/**
 * Logs in with any non-empty token (an empty one fails with bad credentials), refuses a play that
 * comes within MIN_PLAY_INTERVAL_MS of the previous one as rate limited, and for a play reports
 * the track change, its metadata and play, and hands one buffer of silence to the AudioController.
 */
public class SpotifyPlayer implements Player {
    static final long MIN_PLAY_INTERVAL_MS = 1000;
    static final int SAMPLE_RATE = 44100;
    static final int CHANNELS = 2;
    static final int FRAMES = 441;

    public interface InitializationObserver {
        void onInitialized(SpotifyPlayer player);

        void onError(Throwable error);
    }

    public static class Builder {
        final Config config;
        AudioController audioController;

        public Builder(Config config) {
            this.config = config;
        }

        public Builder setAudioController(AudioController audioController) {
            this.audioController = audioController;
            return this;
        }
    }

    private final AudioController audioController;
    private final List<ConnectionStateCallback> connectionCallbacks = new ArrayList<>();
    private final List<NotificationCallback> notificationCallbacks = new ArrayList<>();
    private boolean loggedIn;
    private boolean playing;
    private Metadata.Track track;
    private long lastPlayAt = -MIN_PLAY_INTERVAL_MS;

    SpotifyPlayer(Builder builder) {
        audioController = builder.audioController;
    }

    @Override
    public boolean login(String accessToken) {
        if (accessToken == null || accessToken.isEmpty()) {
            loggedIn = false;
            for (ConnectionStateCallback callback : new ArrayList<>(connectionCallbacks)) {
                callback.onLoginFailed(Error.kSpErrorLoginBadCredentials);
            }
            return false;
        }
        loggedIn = true;
        for (ConnectionStateCallback callback : new ArrayList<>(connectionCallbacks)) {
            callback.onLoggedIn();
        }
        return true;
    }

    @Override
    public void logout() {
        loggedIn = false;
        for (ConnectionStateCallback callback : new ArrayList<>(connectionCallbacks)) {
            callback.onLoggedOut();
        }
    }

    /**
     * The index and positionMs arguments are ignored here, whereas the SDK starts playback at that
     * track of the URI's context and at that offset.
     */
    @Override
    public void playUri(OperationCallback callback, String uri, int index, int positionMs) {
        long now = SystemClock.uptimeMillis();
        if (!loggedIn) {
            callback.onError(Error.kSpErrorNotLoggedIn);
            return;
        }
        if (now - lastPlayAt < MIN_PLAY_INTERVAL_MS) {
            callback.onError(Error.kSpErrorAPIRateLimited);
            return;
        }
        lastPlayAt = now;
        track = new Metadata.Track(uri);
        playing = true;
        callback.onSuccess();
        notify(PlayerEvent.kSpPlaybackNotifyTrackChanged);
        notify(PlayerEvent.kSpPlaybackNotifyMetadataChanged);
        notify(PlayerEvent.kSpPlaybackNotifyPlay);
        if (audioController != null) {
            audioController.onAudioDataDelivered(new short[FRAMES * CHANNELS], SAMPLE_RATE, CHANNELS, FRAMES);
        }
    }

    @Override
    public void pause(OperationCallback callback) {
        setPlaying(callback, false, PlayerEvent.kSpPlaybackNotifyPause);
    }

    @Override
    public void resume(OperationCallback callback) {
        setPlaying(callback, true, PlayerEvent.kSpPlaybackNotifyPlay);
    }

    /**
     * positionMs is ignored: this stub only reports success once a track is loaded and moves no
     * playback position, unlike the SDK, which seeks within the playing track.
     */
    @Override
    public void seekToPosition(OperationCallback callback, int positionMs) {
        if (track == null) {
            callback.onError(Error.kSpErrorFailed);
            return;
        }
        callback.onSuccess();
    }

    @Override
    public Metadata getMetadata() {
        return new Metadata(track);
    }

    @Override
    public void addConnectionStateCallback(ConnectionStateCallback callback) {
        connectionCallbacks.add(callback);
    }

    @Override
    public void addNotificationCallback(NotificationCallback callback) {
        notificationCallbacks.add(callback);
    }

    private void setPlaying(OperationCallback callback, boolean play, PlayerEvent event) {
        if (track == null) {
            callback.onError(Error.kSpErrorFailed);
            return;
        }
        callback.onSuccess();
        if (playing != play) {
            playing = play;
            notify(event);
        }
    }

    private void notify(PlayerEvent event) {
        for (NotificationCallback callback : new ArrayList<>(notificationCallbacks)) {
            callback.onPlaybackEvent(event);
        }
    }
}
