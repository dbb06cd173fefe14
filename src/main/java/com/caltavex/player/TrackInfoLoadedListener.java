package com.caltavex.player;

/**
 * Fills the track-info fields from a lookup result and swaps the progress dialog for the
 * track info dialog.
 */
final class TrackInfoLoadedListener implements TrackInfoListener {
	final Radio148085 radio;
	final AudioItem item;
	
	TrackInfoLoadedListener(Radio148085 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
    	radio.removeDialog(Radio148085.GETTING_TRACK_INFO_DIALOG_ID);
        // Every field is refilled below, so no value from an earlier item survives.
        radio.pendingTrackItem = null;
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
        radio.trackInfoDescription = item.getDescription();
        radio.trackInfoScrollY = 0;
        // The flag is raised before the dialog is shown.
        radio.showingTrackInfo = true;
        radio.currentTask = null;
        radio.showDialog(Radio148085.TRACK_INFO_DIALOG_ID);
    }
}
