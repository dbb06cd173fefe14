package com.caltavex.player;

import android.content.DialogInterface;

final class DismissListener83 implements DialogInterface.OnCancelListener {

	final Radio148083 dialog;

	DismissListener83(Radio148083 dialog) {
		super();
		this.dialog = dialog;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// Cancelling the dialog clears showingTrackInfo, as the button listener does.
		this.dialog.showingTrackInfo = false;
	}
}
