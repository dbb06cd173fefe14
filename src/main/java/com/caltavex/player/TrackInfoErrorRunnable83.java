/*
 * Closes dialog 3, then shows a long toast with the unable_to_get_track_info message on the
 * activity.
 */
package com.caltavex.player;

import android.widget.Toast;

final class TrackInfoErrorRunnable83 implements Runnable {

	final Radio148083 radio;

	TrackInfoErrorRunnable83(Radio148083 radio) {
		this.radio = radio;
	}

	@Override
    public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
