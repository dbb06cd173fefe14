package com.caltavex.player;

/**
 * Receives the result of a RingtoneFileTask or AssetRingtoneTask on the UI thread.
 */
interface TrackInfoListener {
    /**
     * @param info The tags read, or null when the file could not be read
     */
    void onTrackInfo(TrackInfo info);
}
