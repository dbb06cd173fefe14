package com.caltavex.player;

import android.content.DialogInterface;

final class Radio148087TaskCancelListener implements DialogInterface.OnCancelListener {
    final Radio148087 radio;

    Radio148087TaskCancelListener(Radio148087 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        // Without a running task, cancelling does nothing.
        if (this.radio.metadataTask != null) {
            // cancel(true) may interrupt the background work; pending fetch and track info are
            // then cleared.
            this.radio.metadataTask.cancel(true);
            Radio148087.clearPendingFetch(this.radio);
            Radio148087.resetTrackInfo(this.radio);
            this.radio.removeDialog(3);
        }
    }
}
