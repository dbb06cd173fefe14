/*
 * Carries one stream item and its metadata to the main thread. There, run drops the waiting
 * dialog, hands both to the Radio148090 screen, resets the screen's scroll and flag, and then
 * shows the track info dialog.
 */
package com.caltavex.player;

/**
 * Posted by Radio148090.postMetadata when a live stream's metadata has arrived: replaces dialog 3
 * with dialog 2, filled from the item and the metadata (StreamMetadata.empty() when the server
 * could not tell, which leaves the title alone).
 */
final class TrackInfoPoster implements Runnable {
    final Radio148090 radio;
    final AudioItem item;
    final StreamMetadata metadata;

    TrackInfoPoster(Radio148090 radio, AudioItem item, StreamMetadata metadata) {
        this.radio = radio;
        this.item = item;
        this.metadata = metadata;
    }

    @Override
    public final void run() {
        // removeDialog discards the managed dialog rather than only hiding it, so a later
        // showDialog of it is built afresh.
        radio.removeDialog(Radio148090.DIALOG_GETTING_TRACK_INFO);
        radio.setTrackInfo(item, metadata);
        // A new track's info starts at the top of the dialog.
        radio.trackInfoScrollY = 0;
        // Set before showing, so the screen already counts the dialog as up.
        radio.showingTrackInfo = true;
        radio.showDialog(Radio148090.DIALOG_TRACK_INFO);
    }
}
