/*
 * Receives fetched track info for one item and removes dialog 3. It copies the title, description
 * and any artist, album and year onto the activity, then opens dialog 2 scrolled to the top.
 */
package com.caltavex.player;

/**
 * Listener that receives the track info of an item and
 * displays it in the track info dialog.
 */
final class TrackInfoCallback implements TrackInfoListener {

	final AudioItem item;
	
	final Radio148084 activity;

	TrackInfoCallback(final Radio148084 activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.trackInfoItem = null;
        
        activity.trackInfoTitle = item.getTitle();
        // A null info leaves artist, album and year as empty strings; the shoutcast field is
        // blanked in every case.
        if (info != null) {
            activity.trackInfoArtist = info.getArtist();
            activity.trackInfoAlbum = info.getAlbum();
            activity.trackInfoYear = info.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        
        // infoTask is cleared before the dialog opens, so the finished task is no longer held.
        activity.infoTask = null;
        activity.showDialog(2);
	}
}
