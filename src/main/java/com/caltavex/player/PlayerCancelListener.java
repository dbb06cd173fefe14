/*
 * Clears the player's showingTrackInfo flag when the dialog it is attached to is cancelled, so the
 * player no longer counts it as shown.
 */
package com.caltavex.player;

import android.content.DialogInterface;

/**
 * Resets showingTrackInfo flag on dialog cancel
 */
final class PlayerCancelListener implements DialogInterface.OnCancelListener {
    final Radio148091 player;

    PlayerCancelListener(Radio148091 player) {
        this.player = player;
    }

    public final void onCancel(DialogInterface dialog) {
        this.player.showingTrackInfo = false;
    }
}
