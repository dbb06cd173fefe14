/*
 * Swaps dialog 3 for dialog 2 on Radio148088. First fillTrackInfo writes the item and its metadata
 * into the activity, and showingTrackInfo is raised, before dialog 2 is shown.
 */
package com.caltavex.player;

/**
 * Shows track info built from stream metadata.
 */
final class Radio148088TrackInfoReadyRunnable implements Runnable {
    final Radio148088 radio;
    final AudioItem item;
    final StreamMetadata metadata;

    Radio148088TrackInfoReadyRunnable(Radio148088 radio, AudioItem item, StreamMetadata metadata) {
        this.radio = radio;
        this.item = item;
        this.metadata = metadata;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.fillTrackInfo(this.item, this.metadata);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
