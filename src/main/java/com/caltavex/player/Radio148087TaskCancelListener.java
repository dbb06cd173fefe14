/*
 * When its dialog is cancelled, stops any running metadata fetch with cancel(true), which may
 * interrupt it, and clears pendingItem and metadataTask before removing dialog 3. With no task, it
 * does nothing.
 */
package com.caltavex.player;

import android.content.DialogInterface;

final class Radio148087TaskCancelListener implements DialogInterface.OnCancelListener {
    final Radio148087 radio;

    Radio148087TaskCancelListener(Radio148087 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        if (this.radio.metadataTask != null) {
            this.radio.metadataTask.cancel(true);
            this.radio.pendingItem = null;
            this.radio.metadataTask = null;
            this.radio.removeDialog(3);
        }
    }
}
