/*
 * Maps the track_types strings to the four ways a track is reached.
 */
package com.caltavex.player;

import java.util.Locale;

/**
 * The type of a track, as the station's track_types array names it: a live stream, an audio file
 * at a URL, an audio file among the app's assets, or a .pls/.m3u playlist that the playlist
 * manager expands into the streams it lists.
 */
enum AudioSourceType {
    STREAM, FILE, ASSET, PLAYLIST;

    /**
     * @param type  A value of a track_types array: "stream", "file", "asset" or "playlist"
     */
    static AudioSourceType parse(String type) {
        // Trimming and Locale.US make " Stream " parse as STREAM on any device locale; an unknown
        // name throws IllegalArgumentException.
        return valueOf(type.trim().toUpperCase(Locale.US));
    }

    boolean isLiveStream() {
        return this == STREAM;
    }
}
