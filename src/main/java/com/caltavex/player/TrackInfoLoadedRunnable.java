package com.caltavex.player;

/**
 * Shows the info dialog with only the title and description. Artist, album and year are always
 * empty here.
 */
final class TrackInfoLoadedRunnable implements Runnable {
	final Radio148085 radio;
	final AudioItem item;
	
	TrackInfoLoadedRunnable(Radio148085 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

    @Override
    public final void run() {
    	radio.removeDialog(Radio148085.GETTING_TRACK_INFO_DIALOG_ID);
        radio.pendingTrackItem = null;
        // Unlike the listener, this forgets the task before the fields are filled, not after.
        radio.currentTask = null;
        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(Radio148085.TRACK_INFO_DIALOG_ID);
    }
}
