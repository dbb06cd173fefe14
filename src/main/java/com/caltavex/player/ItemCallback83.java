package com.caltavex.player;

final class ItemCallback83 implements LoadListener {

	final Radio148083 dialog;
	final AudioItem item;

	ItemCallback83(Radio148083 dialog, AudioItem item) {
		this.dialog = dialog;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamMetadata metadata) {
		// Stream metadata for this item goes to postTrackInfo.
		dialog.postTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String address, int what) {
		String buf = "onError: " + what + " for: " + address;
		// Only codes -1 and -3 record the address in lastBad7Html; other codes are ignored.
		switch (what) {
		case -1:
		case -3:
			dialog.lastBad7Html = address;
			break;
		}
	}
}
