/*
 * Cancel listener that clears showingTrackInfo when the dialog is cancelled, for example with the
 * back key.
 */
package com.caltavex.player;

import android.content.DialogInterface;

final class DismissListener82 implements DialogInterface.OnCancelListener {

	final Radio148082 radio;

	DismissListener82(Radio148082 radio) {
		super();
		this.radio = radio;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		radio.showingTrackInfo = false;
	}
}
