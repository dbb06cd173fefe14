package com.caltavex.player;

final class TrackLoadRunnable83 implements Runnable {

	final Radio148083 radio;
	final AudioItem item;
	final StreamMetadata listener;

	TrackLoadRunnable83(Radio148083 radio, AudioItem item, StreamMetadata listener) {
		this.radio = radio;
		this.item = item;
		this.listener = listener;
	}

	@Override
    public final void run() {
		// Replaces dialog 3 with dialog 2 filled from the metadata.
		radio.removeDialog(3);
		radio.applyTrackInfo(item, listener);
		radio.prepareTrackInfoDialog();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
    }
}
