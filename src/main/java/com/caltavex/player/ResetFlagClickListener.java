/*
 * Clears the player's showingTrackInfo flag when any button of its dialog is clicked, whatever
 * which is.
 */
package com.caltavex.player;

import android.content.DialogInterface;

final class ResetFlagClickListener implements DialogInterface.OnClickListener {
    final Radio148090 player;

    ResetFlagClickListener(Radio148090 player) {
        this.player = player;
    }

    public final void onClick(DialogInterface dialog, int which) {
        this.player.showingTrackInfo = false;
    }
}
