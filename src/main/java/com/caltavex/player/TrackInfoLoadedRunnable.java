package com.caltavex.player;

/**
 * Shows the info dialog with only the title and stream URL. Artist, album and year are always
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
    	radio.removeDialog(3);
        Radio148085.clearTrackInfo(radio);
        // Unlike the listener, this refreshes the state before the fields are filled, not after.
        Radio148085.refreshTrackInfoState(radio);
        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoStream = item.getStreamUrl();
        Radio148085.updateTrackInfoFields(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
