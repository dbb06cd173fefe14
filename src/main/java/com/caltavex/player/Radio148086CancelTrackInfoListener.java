package com.caltavex.player;

import android.content.DialogInterface;

/**
 * On cancel, stops a pending track-info load and resets its state. It does nothing if no loader
 * was ever set.
 */
final class Radio148086CancelTrackInfoListener implements DialogInterface.OnCancelListener {
	final Radio148086 radio;
	
	Radio148086CancelTrackInfoListener(Radio148086 radio) {
		this.radio = radio;
	}

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (radio.trackInfoLoader != null) {
            radio.trackInfoLoader.cancel(true);
            // State is refreshed and cleared only after the loader is told to cancel.
            Radio148086.refreshTrackInfoState(radio);
            Radio148086.clearTrackInfo(radio);
            radio.removeDialog(3);
        }
    }
}
