/*
 * Clears showingTrackInfo on Radio148087 when a button of its dialog is clicked. The which
 * argument is ignored, so every button acts alike.
 */
package com.caltavex.player;

import android.content.DialogInterface;

final class Radio148087ClickListener implements DialogInterface.OnClickListener {
    final Radio148087 radio;

    Radio148087ClickListener(Radio148087 radio) {
        this.radio = radio;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.radio.showingTrackInfo = false;
    }
}
