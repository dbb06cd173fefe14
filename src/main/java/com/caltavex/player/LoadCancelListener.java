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
        // With no loadTask none of this cleanup runs; the task is cancelled before dialog 3 is
        // removed.
        if (this.player.loadTask != null) {
            this.player.loadTask.cancel(true);
            this.player.loadTask = null;
            this.player.pendingItem = null;
            this.player.removeDialog(Radio148090.DIALOG_GETTING_TRACK_INFO);
        }
    }
}
