package com.caltavex.player;

import android.content.DialogInterface;

/**
 * Cancels the running track info task when the dialog is cancelled
 */
final class LoadCancelListener implements DialogInterface.OnCancelListener {
    final Radio148090 player;

    LoadCancelListener(Radio148090 player) {
        this.player = player;
    }

    public final void onCancel(DialogInterface dialog) {
        // With no infoTask none of this cleanup runs; the task is cancelled before dialog 3 is
        // removed.
        if (this.player.infoTask != null) {
            this.player.infoTask.cancel(true);
            Radio148090.access$5200(this.player);
            Radio148090.access$4800(this.player);
            this.player.removeDialog(3);
        }
    }
}
