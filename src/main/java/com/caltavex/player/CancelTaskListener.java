package com.caltavex.player;

import android.content.DialogInterface;

/**
 * Called when the 'please wait' dialog is cancelled.
 * This will also cancel the associated background task.
 */
final class CancelTaskListener implements DialogInterface.OnCancelListener {

	final Radio148084 activity;

	CancelTaskListener(final Radio148084 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// Without an infoTask, cancelling does nothing, and dialog 3 is not removed here.
		if (activity.infoTask != null) {
            // cancel(true) allows the running background work to be interrupted.
            activity.infoTask.cancel(true);
            activity.infoTask = null;
            activity.trackInfoItem = null;
            activity.removeDialog(3);
        }		
	}
}
