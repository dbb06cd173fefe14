/*
 * Load listener for one item. On success it hands the item and the loaded metadata to
 * requestTrackInfo. On failure only the address of an unreachable or bad-content load is kept on
 * the activity.
 */
package com.caltavex.player;

final class ItemCallback82 implements LoadListener {

	final Radio148082 radio;
	final AudioItem item;

	ItemCallback82(Radio148082 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(StreamMetadata metadata) {
		radio.requestTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String address, int what) {
		String buf = "onError: " + what + " for: " + address;
		// Only ERROR_UNREACHABLE and ERROR_CONTENT record the address in lastBad7Html; other
		// codes are ignored.
		switch (what) {
		case MetadataFetchTask.ERROR_UNREACHABLE:
		case MetadataFetchTask.ERROR_CONTENT:
			radio.lastBad7Html = address;
			break;
		}
	}
}
