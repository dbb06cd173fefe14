package com.caltavex.player;

/**
 * Fills the Radio148086 track-info fields from a lookup result and swaps dialog 3 for dialog 2.
 */
final class Radio148086TrackInfoListener implements InfoResultListener {
	final Radio148086 radio;
	final AudioItem item;
	
	Radio148086TrackInfoListener(Radio148086 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
    	radio.removeDialog(3);
        // The fields are cleared before they are refilled, so nothing from a previous item is
        // left.
        Radio148086.clearTrackInfo(radio);
        radio.trackInfoTitle = item.getTitle();
        // A null result still shows the dialog, with empty strings instead of nulls for artist,
        // album and year.
        if (trackInfo != null) {
        	radio.trackInfoArtist = trackInfo.getArtist();
        	radio.trackInfoAlbum = trackInfo.getAlbum();
        	radio.trackInfoYear = trackInfo.getYear();
        } else {
        	radio.trackInfoArtist = "";
        	radio.trackInfoAlbum = "";
        	radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoStream = item.getStreamUrl();
        Radio148086.updateTrackInfoFields(radio);
        // The flag is raised before showDialog(2) is called.
        radio.showingTrackInfo = true;
        Radio148086.refreshTrackInfoState(radio);
        radio.showDialog(2);
    }
}
