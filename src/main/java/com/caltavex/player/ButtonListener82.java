/*
 * Dialog button listener that clears the radio activity's showingTrackInfo flag whenever any of
 * the dialog's buttons is pressed.
 */
package com.caltavex.player;

import android.content.DialogInterface;

final class ButtonListener82 implements DialogInterface.OnClickListener {
	
	final Radio148082 radio;

	ButtonListener82(Radio148082 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		radio.showingTrackInfo = false;
	}
}
