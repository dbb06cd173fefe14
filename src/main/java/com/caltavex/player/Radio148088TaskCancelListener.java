package com.caltavex.player;

import android.content.DialogInterface;

final class Radio148088TaskCancelListener implements DialogInterface.OnCancelListener {
    final Radio148088 radio;

    Radio148088TaskCancelListener(Radio148088 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // Without a running task, cancelling does nothing.
        if (this.radio.trackInfoTask != null) {
            // cancel(true) may interrupt the background work; the pending item and the task are
            // then cleared.
            this.radio.trackInfoTask.cancel(true);
            this.radio.pendingItem = null;
            this.radio.trackInfoTask = null;
            this.radio.removeDialog(3);
        }
    }
}
