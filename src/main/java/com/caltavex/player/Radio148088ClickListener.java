/*
 * Clears showingTrackInfo on Radio148088 when a button of its dialog is clicked. The which
 * argument is ignored, so every button acts alike.
 */
package com.caltavex.player;

import android.content.DialogInterface;

final class Radio148088ClickListener implements DialogInterface.OnClickListener {
    final Radio148088 radio;

    Radio148088ClickListener(Radio148088 radio) {
        this.radio = radio;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.radio.showingTrackInfo = false;
    }
}
