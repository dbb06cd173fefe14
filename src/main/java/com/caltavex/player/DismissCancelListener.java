package com.caltavex.player;

import android.content.DialogInterface;

/**
 * Listener that handles the cancel action of the track info dialog.
 */
final class DismissCancelListener implements DialogInterface.OnCancelListener {

	final Radio148084 activity;

	DismissCancelListener(final Radio148084 activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// Cancelling the dialog clears the flag the same way its button does.
		activity.showingTrackInfo = false;
	}
}
