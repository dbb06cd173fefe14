/*
 * Clears showingTrackInfo on Radio148088 when its dialog is cancelled. The info callbacks set that
 * flag to true before showDialog(2).
 */
package com.caltavex.player;

import android.content.DialogInterface;

final class Radio148088CancelListener implements DialogInterface.OnCancelListener {
    final Radio148088 radio;

    Radio148088CancelListener(Radio148088 radio) {
        this.radio = radio;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        this.radio.showingTrackInfo = false;
    }
}
