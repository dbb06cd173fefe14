/*
 * Runnable for a failed track info fetch on Radio148087. Unlike the fallback, it leaves
 * metadataTask, pendingItem and the trackInfo fields as they were.
 */
package com.caltavex.player;

import android.widget.Toast;

final class Radio148087InfoFailure implements Runnable {
    final Radio148087 radio;

    Radio148087InfoFailure(Radio148087 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 and shows a long toast.
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
