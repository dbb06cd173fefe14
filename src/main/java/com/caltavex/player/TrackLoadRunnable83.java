package com.caltavex.player;

final class TrackLoadRunnable83 implements Runnable {

	final Radio148083 dialog;
	final AudioItem item;
	final StreamMetadata listener;

	TrackLoadRunnable83(Radio148083 dialog, AudioItem item, StreamMetadata listener) {
		this.dialog = dialog;
		this.item = item;
		this.listener = listener;
	}

	@Override
    public final void run() {
		// Replaces dialog 3 with dialog 2 filled from the metadata.
		dialog.removeDialog(3);
		dialog.applyTrackInfo(item, listener);
		dialog.prepareTrackInfoDialog();
		dialog.showingTrackInfo = true;
		dialog.showDialog(2);
    }
}
