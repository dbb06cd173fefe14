/*
 * Carries a loaded item and its metadata to the activity and, when run, replaces the waiting
 * dialog with the track info dialog after storing the info.
 */
package com.caltavex.player;

/**
 * Runnable that closes the 'please wait' dialog and
 * displays the track info dialog for an item.
 */
final class Radio148084TrackInfoReadyRunnable implements Runnable {

	final StreamMetadata metadata;
	
	final AudioItem item;
	
	final Radio148084 activity;

	Radio148084TrackInfoReadyRunnable(final Radio148084 activity, final AudioItem item, final StreamMetadata metadata) {
		this.activity = activity;
		this.item = item;
		this.metadata = metadata;
	}

	/**
	 * Dialog 3 is removed before dialog 2 is shown, so both are never open together.
	 */
	@Override
	public final void run() {
		// Make sure the progress dialog is removed.
        activity.removeDialog(3);
        
        activity.updateTrackInfo(item, metadata);
        // The stored scroll offset is reset to 0 for the new item.
        activity.trackInfoScrollY = 0;
        // Set before showDialog(2), so the flag already holds while the dialog is built.
        activity.showingTrackInfo = true;
        
        activity.showDialog(2);
	}
	
}
