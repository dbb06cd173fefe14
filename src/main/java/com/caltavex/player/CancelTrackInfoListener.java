package com.caltavex.player;

import android.content.DialogInterface;

/**
 * On cancel, stops a pending track-info load and resets its state. It does nothing if no loader
 * was ever set.
 */
final class CancelTrackInfoListener implements DialogInterface.OnCancelListener {
	final Radio148085 radio;
	
	CancelTrackInfoListener(Radio148085 radio) {
		this.radio = radio;
	}

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (radio.currentTask != null) {
            radio.currentTask.cancel(true);
            // The task and its item are forgotten only after the task is told to cancel.
            radio.currentTask = null;
            radio.pendingTrackItem = null;
            radio.removeDialog(Radio148085.GETTING_TRACK_INFO_DIALOG_ID);
        }
    }
}
