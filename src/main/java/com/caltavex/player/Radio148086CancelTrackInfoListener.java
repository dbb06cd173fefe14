package com.caltavex.player;

import android.content.DialogInterface;

/**
 * On cancel, stops a pending track-info load and resets its state. It does nothing if no task
 * was ever set.
 */
final class Radio148086CancelTrackInfoListener implements DialogInterface.OnCancelListener {
	final Radio148086 radio;
	
	Radio148086CancelTrackInfoListener(Radio148086 radio) {
		this.radio = radio;
	}

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (radio.trackInfoTask != null) {
            radio.trackInfoTask.cancel(true);
            // The task and the pending item are cleared only after the task is told to cancel.
            radio.trackInfoTask = null;
            radio.pendingTrackItem = null;
            radio.removeDialog(3);
        }
    }
}
