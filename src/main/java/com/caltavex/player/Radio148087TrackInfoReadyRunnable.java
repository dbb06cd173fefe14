/*
 * Removes dialog 3, hands the item and stream metadata to setTrackInfo, raises showingTrackInfo
 * and then opens dialog 2, so the flag is already set when the dialog appears.
 */
package com.caltavex.player;

/**
 * Shows the Radio148087 info dialog filled from stream metadata.
 */
final class Radio148087TrackInfoReadyRunnable implements Runnable {
	final Radio148087 radio;
	final AudioItem item;
	final StreamMetadata stream;
	
	Radio148087TrackInfoReadyRunnable(Radio148087 radio, AudioItem item, StreamMetadata stream) {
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
