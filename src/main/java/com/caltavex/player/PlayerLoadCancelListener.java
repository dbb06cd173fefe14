/*
 * When its dialog is cancelled, stops the running infoTask with interruption, forgets the task and
 * its item, and removes dialog 3.
 */
package com.caltavex.player;

import android.content.DialogInterface;

/**
 * Handles cancellation of track info loading
 */
final class PlayerLoadCancelListener implements DialogInterface.OnCancelListener {
    final Radio148091 player;

    PlayerLoadCancelListener(Radio148091 player) {
        this.player = player;
    }

    public final void onCancel(DialogInterface dialog) {
        // With no infoTask none of this runs, so dialog 3 is not removed here.
        if (this.player.infoTask != null) {
            this.player.infoTask.cancel(true);
            this.player.infoTask = null;
            this.player.trackInfoItem = null;
            this.player.removeDialog(3);
        }
    }
}
