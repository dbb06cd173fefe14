package com.caltavex.player;

/**
 * Shows track info built from stream metadata.
 */
final class Radio148088PlayRunnable implements Runnable {
    final Radio148088 radio;
    final AudioItem item;
    final StreamMetadata track;

    Radio148088PlayRunnable(Radio148088 radio, AudioItem item, StreamMetadata track) {
        this.radio = radio;
        this.item = item;
        this.track = track;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.fillTrackInfo(this.item, this.track);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
