/*
 * Replaces dialog 3 with dialog 2 for one item, clearing the pending item and task first. The
 * artist, album, year and shoutcast fields are emptied, so no values from an earlier track remain
 * in the shared fields.
 */
package com.caltavex.player;

/**
 * Shows dialog 2 for an item with only the title and description filled in.
 */
final class TrackInfoRunnable82 implements Runnable {

	final Radio148082 radio;
	final AudioItem item;

	TrackInfoRunnable82(Radio148082 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
    public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfoItem();
		radio.clearTrackInfoTask();
		radio.trackInfoTitle = item.getTitle();
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();
		radio.prepareTrackInfoDialog();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
    }
}
