/*
 * Cancel listener for the progress dialog. When a track info task is pending, it cancels the task,
 * clears the pending task and item, and removes dialog 3. With no pending task it does nothing.
 */
package com.caltavex.player;

import android.content.DialogInterface;

final class CancelTaskListener82 implements DialogInterface.OnCancelListener {
	
	final Radio148082 radio;

	CancelTaskListener82(Radio148082 radio) {
		this.radio = radio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (radio.pendingTask != null) {
			radio.pendingTask.cancel(true);
			radio.clearTrackInfoTask();
			radio.clearTrackInfoItem();
			radio.removeDialog(3);
		}
	}
}
