/*
 * Sets showingTrackInfo to false on any button click of its dialog; the which argument is ignored,
 * so all buttons act alike.
 */
package com.caltavex.player;

import android.content.DialogInterface;

final class Radio148086DismissFlagClickListener implements DialogInterface.OnClickListener {
	final Radio148086 radio;
	
	Radio148086DismissFlagClickListener(Radio148086 radio) {
		this.radio = radio;
	}

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        radio.showingTrackInfo = false;
    }
}
