package com.caltavex.player;

/**
 * Shows dialog 2 for an item with only the title and description filled in.
 */
final class TrackInfoRunnable83 implements Runnable {

	final Radio148083 dialog;
	final AudioItem item;

	TrackInfoRunnable83(Radio148083 dialog, AudioItem item) {
		this.dialog = dialog;
		this.item = item;
	}

	@Override
    public final void run() {
		dialog.removeDialog(3);
		dialog.resetTrackInfo();
		dialog.dismissTrackInfo();
		dialog.trackInfoTitle = item.getTitle();
		dialog.trackInfoArtist = "";
		dialog.trackInfoAlbum = "";
		dialog.trackInfoYear = "";
		dialog.trackInfoShoutcast = "";
		dialog.trackInfoDescription = item.getDescription();
		dialog.prepareTrackInfoDialog();
		dialog.showingTrackInfo = true;
		dialog.showDialog(2);
    }
}
