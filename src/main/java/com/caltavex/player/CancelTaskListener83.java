/*
 * Cancel listener for the progress dialog. When a current track info task exists, it cancels that
 * task, clears the task and the item, and removes dialog 3. Otherwise the cancel changes nothing.
 */
package com.caltavex.player;

import android.content.DialogInterface;

final class CancelTaskListener83 implements DialogInterface.OnCancelListener {
	
	final Radio148083 radio;

	CancelTaskListener83(Radio148083 radio) {
		this.radio = radio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (this.radio.currentTask != null) {
			this.radio.currentTask.cancel(true);
			this.radio.clearTrackInfoTask();
			this.radio.clearTrackInfoItem();
			this.radio.removeDialog(3);
		}
	}
}
