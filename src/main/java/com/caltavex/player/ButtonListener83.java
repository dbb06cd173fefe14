/*
 * Dialog button listener that clears showingTrackInfo on the Radio148083 activity whenever any
 * button of the dialog is pressed.
 */
package com.caltavex.player;

import android.content.DialogInterface;

final class ButtonListener83 implements DialogInterface.OnClickListener {
	
	final Radio148083 radio;

	ButtonListener83(Radio148083 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.radio.showingTrackInfo = false;
	}
}
