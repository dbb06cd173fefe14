/*
 * Carries one item and its loaded stream metadata to the activity. applyTrackInfo fills the fields
 * before prepareTrackInfoDialog runs, and showingTrackInfo is set before dialog 2 is shown.
 */
package com.caltavex.player;

final class TrackLoadRunnable83 implements Runnable {

	final Radio148083 radio;
	final AudioItem item;
	final StreamMetadata metadata;

	TrackLoadRunnable83(Radio148083 radio, AudioItem item, StreamMetadata metadata) {
		this.radio = radio;
		this.item = item;
		this.metadata = metadata;
	}

	@Override
    public final void run() {
		// Replaces dialog 3 with dialog 2 filled from the metadata.
		radio.removeDialog(3);
		radio.applyTrackInfo(item, metadata);
		radio.prepareTrackInfoDialog();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
    }
}
