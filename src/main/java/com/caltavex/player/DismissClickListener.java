package com.caltavex.player;

import android.content.DialogInterface;

/**
 * Listener that handles the button of the track info dialog.
 */
final class DismissClickListener implements DialogInterface.OnClickListener {

	final Radio148084 activity;

	DismissClickListener(final Radio148084 activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, final int which) {
		// Any button clears the flag; which is not checked.
		activity.showingTrackInfo = false;
	}
	
}
