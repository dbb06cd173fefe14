package com.caltavex.player;

import android.widget.Toast;

/**
 * Shows error toast when track info loading fails
 */
final class PlayerTrackInfoErrorToast implements Runnable {
    final Radio148091 player;

    PlayerTrackInfoErrorToast(Radio148091 player) {
        this.player = player;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        // Dialog 3 is removed first so it does not stay open.
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
