/*
 * Immutable description of one track that can be written to a Parcel and rebuilt from it.
 * isSameItem and matches identify a track by its URI and title only. The predicates on the source
 * type decide how the service opens the track and whether it may be shown, shared or downloaded.
 */
package com.caltavex.player;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a live stream, an audio file at a URL or an audio file among the
 * assets. Its URI is also its key in the track cache.
 */
final class AudioItem implements Parcelable {
    /**
     * The shared empty item holds empty strings and the STREAM type.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", AudioSourceType.STREAM);

    private final String uri;
    private final String title;
    private final String description;
    private final AudioSourceType trackType;

    AudioItem(String uri, String title, String description, AudioSourceType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * @return The shared item that stands for no item
     */
    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Null-safe: two nulls are the same item.
     */
    static boolean isSameItem(AudioItem a, AudioItem b) {
        // a == b also covers two nulls; a null a paired with a non-null b counts as a different
        // item.
        return a == b || (a != null && a.matches(b));
    }

    /**
     * @return true if the other item has the same URI and title
     */
    boolean matches(AudioItem other) {
        // The description and track type are ignored, so the same URI and title under another type
        // still match.
        return other != null && uri.equals(other.uri) && title.equals(other.title);
    }

    String getUri() {
        return uri;
    }

    String getTitle() {
        return title;
    }

    String getDescription() {
        return description;
    }

    /**
     * The track arrays carry no tags, so artist, album and year are empty; Track info reads a
     * file's own tags instead.
     */
    String getArtist() {
        return "";
    }

    String getAlbum() {
        return "";
    }

    String getYear() {
        return "";
    }

    AudioSourceType getTrackType() {
        return trackType;
    }

    boolean isAsset() {
        return trackType == AudioSourceType.ASSET;
    }

    /**
     * An asset's file name means nothing outside the app; a URL may be shown and shared.
     */
    boolean hasPublicUri() {
        // Every type other than ASSET, streams and playlists included, counts as public.
        return !isAsset();
    }

    /**
     * Only audio files at a URL can be downloaded into the cache.
     */
    boolean isDownloadable() {
        return trackType == AudioSourceType.FILE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Written in the same order CREATOR reads it back.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The type travels as its name and comes back through valueOf.
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads come back as uri, title
            // and description, in write order.
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    AudioSourceType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
