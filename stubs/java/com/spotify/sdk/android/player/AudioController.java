/*
 * Stand-in for the Spotify player SDK (not served): it plays nothing from any server. It runs the
 * player's side of the calls so the app's controller code runs.
 */
package com.spotify.sdk.android.player;

/** Receives the decoded audio instead of the SDK's own output. */
public interface AudioController {
    void start();

    void stop();

    int onAudioDataDelivered(short[] samples, int sampleRate, int channels, int frames);

    void onAudioFlush();

    void onAudioPaused();

    void onAudioResumed();
}
