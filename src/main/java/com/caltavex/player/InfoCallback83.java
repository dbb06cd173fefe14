package com.caltavex.player;

/**
 * Fills the track info fields from a lookup result for one item, then shows dialog 2.
 */
final class InfoCallback83 implements TrackInfoListener {

	final Radio148083 dialog;
	final AudioItem item;

	InfoCallback83(Radio148083 dialog, AudioItem item) {
		this.dialog = dialog;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		dialog.removeDialog(3);
		dialog.resetTrackInfo();
		dialog.trackInfoTitle = item.getTitle();
		// A null result still opens the dialog, with empty artist, album and year.
		if (info != null) {
			dialog.trackInfoArtist = info.getArtist();
			dialog.trackInfoAlbum = info.getAlbum();
			dialog.trackInfoYear = info.getYear();
		} else {
			dialog.trackInfoArtist = "";
			dialog.trackInfoAlbum = "";
			dialog.trackInfoYear = "";
		}
		dialog.trackInfoShoutcast = "";
		dialog.trackInfoDescription = item.getDescription();
		dialog.prepareTrackInfoDialog();
		dialog.showingTrackInfo = true;
		dialog.dismissTrackInfo();
		dialog.showDialog(2);
	}
}
