package com.caltavex.player;

/**
 * Runnable that closes the 'please wait' dialog and
 * displays the track info dialog for an item.
 */
final class PlayTrackRunnableAlt implements Runnable {

	final StreamMetadata listener;
	
	final AudioItem item;
	
	final Radio148085 activity;

	PlayTrackRunnableAlt(final Radio148085 activity, final AudioItem item, final StreamMetadata metadata) {
		this.activity = activity;
		this.item = item;
		this.listener = metadata;
	}

	/**
	 * Dialog 3 is removed before dialog 2 is shown, so both are never open together.
	 */
	@Override
	public final void run() {
		// Make sure the progress dialog is removed.
        activity.removeDialog(3);
        
        activity.setTrackInfo(item, listener);
        activity.trackInfoScrollY = 0;
        // Set before showDialog(2), so the flag already holds while the dialog is built.
        activity.showingTrackInfo = true;
        
        activity.showDialog(2);
	}
	
}
