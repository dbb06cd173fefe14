/*
 * Receives track info for one item and shows it. It removes dialog 3, fills the activity's shared
 * track info fields from the item and the info, prepares the dialog and marks it as showing. Then
 * it shows dialog 2.
 */
package com.caltavex.player;

final class InfoCallback82 implements TrackInfoListener {

	final Radio148082 radio;
	final AudioItem item;

	InfoCallback82(Radio148082 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.clearTrackInfoItem();
		radio.trackInfoTitle = item.getTitle();
		// A null info leaves artist, album and year empty instead of failing.
		if (info != null) {
			radio.trackInfoArtist = info.getArtist();
			radio.trackInfoAlbum = info.getAlbum();
			radio.trackInfoYear = info.getYear();
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.getDescription();
		radio.prepareTrackInfoDialog();
		radio.showingTrackInfo = true;
		radio.clearTrackInfoTask();
		radio.showDialog(2);
	}
}
