/*
 * Receives a lookup result for one item, removes dialog 3, takes title and description from the
 * item and artist, album and year from the result, then raises showingTrackInfo and opens dialog
 * 2.
 */
package com.caltavex.player;

final class Radio148086TrackInfoListener implements TrackInfoListener {
	final Radio148086 radio;
	final AudioItem item;
	
	Radio148086TrackInfoListener(Radio148086 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
    	radio.removeDialog(3);
        // The task is cleared first, the pending item once the fields are filled.
        radio.trackInfoTask = null;
        radio.trackInfoTitle = item.getTitle();
        // A null result leaves artist, album and year as empty strings rather than null.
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
        radio.showingTrackInfo = true;
        radio.pendingTrackItem = null;
        radio.showDialog(2);
    }
}
