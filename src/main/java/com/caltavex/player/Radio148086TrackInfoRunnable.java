package com.caltavex.player;

/**
 * Shows the info dialog with only the title and stream URL. Artist, album and year are always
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
        Radio148086.clearTrackInfo(radio);
        // The state is refreshed before the fields are filled, unlike in the listener.
        Radio148086.refreshTrackInfoState(radio);
        radio.trackInfoTitle = item.getTitle();
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoStream = item.getStreamUrl();
        Radio148086.updateTrackInfoFields(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
