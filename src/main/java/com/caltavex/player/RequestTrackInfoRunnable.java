/*
 * Keeps a fixed order: the waiting dialog is removed, the activity's track info is set, and the
 * dialog is prepared. Only after that is showingTrackInfo raised and dialog 2 shown.
 */
package com.caltavex.player;

/**
 * Posted by Radio148082.requestTrackInfo when a live stream's metadata has arrived: replaces
 * dialog 3 with dialog 2, filled from the item and the metadata (StreamMetadata.empty() when the
 * server could not tell, which leaves the title alone).
 */
final class RequestTrackInfoRunnable implements Runnable {

    final Radio148082 radio;
    final AudioItem item;
    final StreamMetadata metadata;

    RequestTrackInfoRunnable(Radio148082 radio, AudioItem item, StreamMetadata metadata) {
        this.radio = radio;
        this.item = item;
        this.metadata = metadata;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.setTrackInfo(item, metadata);
        radio.prepareTrackInfoDialog();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
