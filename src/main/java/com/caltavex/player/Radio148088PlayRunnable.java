package com.caltavex.player;

/**
 * Shows track info built from stream metadata, then fetches fuller info by the item's key.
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
        Radio148088.updateTrackInfo(this.radio, this.item, this.track);
        Radio148088.notifyTrackInfoChanged(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        // The fetch starts only after dialog 2 is up, so metadata appears first.
        Radio148088.fetchTrackInfo(this.radio, this.item.getKey());
    }
}
