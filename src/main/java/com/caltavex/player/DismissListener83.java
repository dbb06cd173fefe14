/*
 * Cancel listener that clears the activity's showingTrackInfo flag when the dialog is cancelled,
 * such as by the back key.
 */
package com.caltavex.player;

import android.content.DialogInterface;

final class DismissListener83 implements DialogInterface.OnCancelListener {

	final Radio148083 radio;

	DismissListener83(Radio148083 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		this.radio.showingTrackInfo = false;
	}
}
