package com.caltavex.player;

import android.content.DialogInterface;

final class CancelTaskListener83 implements DialogInterface.OnCancelListener {
	
	final Radio148083 dialog;

	CancelTaskListener83(Radio148083 dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// With no current task this does nothing; otherwise the task is cancelled and the track
		// info cleared.
		if (this.dialog.currentTask != null) {
			this.dialog.currentTask.cancel(true);
			this.dialog.dismissTrackInfo();
			this.dialog.resetTrackInfo();
			this.dialog.removeDialog(3);
		}
	}
}
