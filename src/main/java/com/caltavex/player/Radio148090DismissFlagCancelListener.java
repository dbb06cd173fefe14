/*
 * Lowers Radio148090's showingTrackInfo when the dialog it is registered on is cancelled, for
 * example with the back key, so the flag does not stay raised after that dialog is gone.
 */
package com.caltavex.player;

import android.content.DialogInterface;

/**
 * Clears the track info flag when the dialog is cancelled
 */
final class Radio148090DismissFlagCancelListener implements DialogInterface.OnCancelListener {
    final Radio148090 player;

    Radio148090DismissFlagCancelListener(Radio148090 player) {
        this.player = player;
    }

    public final void onCancel(DialogInterface dialog) {
        // Runs only on cancel, not on a button press; ResetFlagClickListener covers buttons.
        this.player.showingTrackInfo = false;
    }
}
