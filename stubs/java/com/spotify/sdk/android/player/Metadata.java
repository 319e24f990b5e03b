/*
 * Stand-in for the Spotify player SDK (not served): it plays nothing from any server. It runs the
 * player's side of the calls so the app's controller code runs.
 */
package com.spotify.sdk.android.player;

public class Metadata {
    public final Track currentTrack;

    Metadata(Track currentTrack) {
        this.currentTrack = currentTrack;
    }

    public static class Track {
        public final String name;
        public final String uri;
        public final String artistName;
        public final String artistUri;
        public final String albumName;
        public final String albumUri;
        public final String albumCoverWebUrl;
        public final long durationMs;

        Track(String uri) {
            String id = uri.substring(uri.lastIndexOf(':') + 1);
            this.uri = uri;
            this.name = "Track " + id;
            this.artistName = "Artist " + id;
            this.artistUri = "spotify:artist:" + id;
            this.albumName = "Album " + id;
            this.albumUri = "spotify:album:" + id;
            this.albumCoverWebUrl = "";
            this.durationMs = 0;
        }
    }
}
