/*
 * Clears the activity's showingTrackInfo flag when its dialog is cancelled, for example with the
 * back key.
 */
package com.caltavex.player;

import android.content.DialogInterface;

final class DismissFlagCancelListener implements DialogInterface.OnCancelListener {
	final Radio148085 radio;
	
	DismissFlagCancelListener(Radio148085 radio) {
		this.radio = radio;
	}

    @Override
    public final void onCancel(DialogInterface dialog) {
        radio.showingTrackInfo = false;
    }
}
