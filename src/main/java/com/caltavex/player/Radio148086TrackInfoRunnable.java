package com.caltavex.player;

/**
 * Shows the info dialog with only the title and description. Artist, album and year are always
 * empty here.
 */
final class Radio148086TrackInfoRunnable implements Runnable {
	final Radio148086 radio;
	final AudioItem item;
	
	Radio148086TrackInfoRunnable(Radio148086 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

    @Override
    public final void run() {
    	radio.removeDialog(3);
        radio.trackInfoTask = null;
        // The pending item is cleared before the fields are filled, unlike in the listener.
        radio.pendingTrackItem = null;
        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
