package com.caltavex.player;

import android.widget.Toast;

/**
 * Runnable that closes the 'please wait' dialog
 * and displays an error message.
 */
final class ShowTrackErrorRunnable implements Runnable {

	final Radio148084 activity;

	ShowTrackErrorRunnable(final Radio148084 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Closes dialog 3 first, then reports the failure as a long toast.
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
