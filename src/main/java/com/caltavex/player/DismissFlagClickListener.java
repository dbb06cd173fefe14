/*
 * Clears showingTrackInfo when any dialog button is clicked; which is ignored, so every button
 * acts alike.
 */
package com.caltavex.player;

import android.content.DialogInterface;

final class DismissFlagClickListener implements DialogInterface.OnClickListener {
	final Radio148085 radio;
	
	DismissFlagClickListener(Radio148085 radio) {
		this.radio = radio;
	}

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        radio.showingTrackInfo = false;
    }
}
