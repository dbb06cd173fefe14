/*
 * Sets the activity's showingTrackInfo to false when its dialog is cancelled, for example by the
 * back key.
 */
package com.caltavex.player;

import android.content.DialogInterface;

final class Radio148086DismissFlagCancelListener implements DialogInterface.OnCancelListener {
	final Radio148086 radio;
	
	Radio148086DismissFlagCancelListener(Radio148086 radio) {
		this.radio = radio;
	}

    @Override
    public final void onCancel(DialogInterface dialog) {
        radio.showingTrackInfo = false;
    }
}
