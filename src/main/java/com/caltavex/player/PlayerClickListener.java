/*
 * Clears showingTrackInfo when a button of its dialog is pressed; which is ignored, so every
 * button acts alike.
 */
package com.caltavex.player;

import android.content.DialogInterface;

/**
 * Handles track info dialog close
 */
final class PlayerClickListener implements DialogInterface.OnClickListener {
    final Radio148091 player;

    PlayerClickListener(Radio148091 player) {
        this.player = player;
    }

    public final void onClick(DialogInterface dialog, int which) {
        this.player.showingTrackInfo = false;
    }
}
