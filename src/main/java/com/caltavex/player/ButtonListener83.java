package com.caltavex.player;

import android.content.DialogInterface;

final class ButtonListener83 implements DialogInterface.OnClickListener {
	
	final Radio148083 dialog;

	ButtonListener83(Radio148083 dialog) {
		super();
		this.dialog = dialog;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Any button clears showingTrackInfo; the which argument is not checked.
		this.dialog.showingTrackInfo = false;
	}
}
