/*
 * Carries an item and its fetched metadata to the UI step that swaps the waiting dialog for the
 * track info dialog on Radio148085. Before the swap it fills the activity's track info and resets
 * the saved scroll offset.
 */
package com.caltavex.player;

/**
 * Runnable that closes the 'please wait' dialog and
 * displays the track info dialog for an item.
 */
final class Radio148085TrackInfoReadyRunnable implements Runnable {

	final StreamMetadata metadata;
	
	final AudioItem item;
	
	final Radio148085 activity;

	Radio148085TrackInfoReadyRunnable(final Radio148085 activity, final AudioItem item, final StreamMetadata metadata) {
		this.activity = activity;
		this.item = item;
		this.metadata = metadata;
	}

	/**
	 * The progress dialog is removed before the track info dialog is shown, so both are never open
	 * together.
	 */
	@Override
	public final void run() {
		// Make sure the progress dialog is removed.
        activity.removeDialog(Radio148085.GETTING_TRACK_INFO_DIALOG_ID);
        
        activity.setTrackInfo(item, metadata);
        // Reset so a new track's info opens at the top, not at the offset left by the previous
        // one.
        activity.trackInfoScrollY = 0;
        // Set before the dialog is shown, so the flag already holds while the dialog is built.
        activity.showingTrackInfo = true;
        
        activity.showDialog(Radio148085.TRACK_INFO_DIALOG_ID);
	}
	
}
