package com.caltavex.player;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and shows a long toast when track info cannot be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Radio148085 radio;
	
	TrackInfoErrorRunnable(Radio148085 radio) {
		this.radio = radio;
	}

    @Override
    public final void run() {
        radio.removeDialog(Radio148085.GETTING_TRACK_INFO_DIALOG_ID);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
