/*
 * Removes dialog 3 and shows a long toast, using the activity as context, saying track info could
 * not be got.
 */
package com.caltavex.player;

import android.widget.Toast;

final class Radio148086ErrorRunnable implements Runnable {
	final Radio148086 radio;
	
	Radio148086ErrorRunnable(Radio148086 radio) {
		this.radio = radio;
	}

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
