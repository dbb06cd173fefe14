/*
 * Removes dialog 3, passes the item and stream metadata to the activity's setTrackInfo, raises
 * showingTrackInfo, then opens dialog 2 once the flag is already set.
 */
package com.caltavex.player;

/**
 * Shows the info dialog filled from stream metadata.
 */
final class TrackInfoReadyRunnable implements Runnable {
	final Radio148086 radio;
	final AudioItem item;
	final StreamMetadata stream;
	
	TrackInfoReadyRunnable(Radio148086 radio, AudioItem item, StreamMetadata stream) {
		this.radio = radio;
		this.item = item;
		this.stream = stream;
	}

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.setTrackInfo(item, stream);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
