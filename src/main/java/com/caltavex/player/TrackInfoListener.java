package com.caltavex.player;

/**
 * Receives the result of a TagTask or AssetTagTask on the UI thread.
 */
interface TrackInfoListener {
    /**
     * @param info The tags read, or null when the file could not be read
     */
    void onTrackInfo(TrackInfo info);
}
