/*
 * Holds one snapshot of a live stream server's status: listener counts, an on-air status, the
 * bitrate and the song title. The constructor sets every field once, and the getters only read
 * them. A single shared instance, with every count zero and an empty title, stands for the absence
 * of metadata.
 */
package com.caltavex.player;

/**
 * The status of a live stream's server as its SHOUTcast-style status page /7.html gives it:
 * current,status,peak,max,unique,bitrate,songtitle.
 */
final class StreamMetadata {
    /**
     * Built once when the class loads. Every field is final and there is no setter, so sharing one
     * instance among all callers cannot carry a change from one caller to another.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    private final int currentListeners;
    private final int status;
    private final int peakListeners;
    private final int maxListeners;
    private final int uniqueListeners;
    private final int bitrate;
    private final String songTitle;

    /**
     * The parameters come in the same order as the status page's comma-separated fields, so a
     * parser can pass them positionally.
     */
    StreamMetadata(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * @return The one shared instance that stands for no metadata; callers compare with it by
     *         identity
     */
    static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * @return 0 when the server has no source (offline), any other value when it is on the air
     */
    int getStatus() {
        return status;
    }

    int getCurrentListeners() {
        return currentListeners;
    }

    int getUniqueListeners() {
        return uniqueListeners;
    }

    int getPeakListeners() {
        return peakListeners;
    }

    int getMaxListeners() {
        return maxListeners;
    }

    /**
     * @return The stream's bitrate in kbit/s
     */
    int getBitrate() {
        return bitrate;
    }

    /**
     * @return The title now playing, never null (empty when the server gives none)
     */
    String getSongTitle() {
        return songTitle;
    }
}
