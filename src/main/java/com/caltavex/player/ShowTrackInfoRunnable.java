package com.caltavex.player;

/**
 * Runnable that closes the 'please wait' dialog and
 * displays the track info dialog without metadata.
 */
final class ShowTrackInfoRunnable implements Runnable {

	final AudioItem item;
	
	final Radio148084 activity;

	ShowTrackInfoRunnable(final Radio148084 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Fills the same fields as TrackInfoCallback with all metadata blank. Only title and description
	 * come from the item.
	 */
	@Override
	public final void run() {
		activity.removeDialog(3);
        activity.trackInfoItem = null;
        activity.infoTask = null;
        
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        
        activity.trackInfoScrollY = 0;
        // Set before showDialog(2); the dismiss listeners clear it.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
	}
}
