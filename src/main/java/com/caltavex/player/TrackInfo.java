/*
 * Holds an audio file's artist, album and year. They are copied out of a MediaMetadataRetriever
 * once, at construction, so the caller can release the retriever afterwards, and the getters never
 * return null.
 */
package com.caltavex.player;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file: artist, album and year, each empty when the file lacks it.
 */
final class TrackInfo {
    private final String artist;
    private final String album;
    private final String year;

    /**
     * Reads the tags of the retriever's data source, which must be set.
     */
    TrackInfo(MediaMetadataRetriever retriever) {
        this.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        this.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        this.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    /**
     * extractMetadata returns null for a tag the file lacks. Mapping that to an empty string keeps
     * every field non-null for the callers.
     */
    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }
}
