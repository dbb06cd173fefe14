package com.caltavex.player;

import android.widget.Toast;

/**
 * Shows error toast when track info loading fails
 */
final class TrackInfoErrorToast implements Runnable {
    final Radio148090 player;

    TrackInfoErrorToast(Radio148090 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(Radio148090.DIALOG_GETTING_TRACK_INFO);
        // The progress dialog is removed first so it does not stay open.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
