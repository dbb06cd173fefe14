/*
 * Flips Radio148090's time label between shown and hidden each time ClockUpdater runs it, reading
 * and writing the screen's shared timeVisible field on the main thread.
 */
package com.caltavex.player;

import android.view.View;

/**
 * The blink of Radio148090's time label, run by its ClockUpdater: each run toggles the label's
 * visibility.
 */
final class ClockCallback implements Runnable {
    /**
     * The screen whose timeView and timeVisible fields each run reads and writes.
     */
    final Radio148090 radio;

    ClockCallback(Radio148090 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        // timeVisible is the blink phase: true shows the label, false hides it, and each run
        // flips it. INVISIBLE keeps the label's space, so the row does not move.
        if (radio.timeView != null) {
            if (radio.timeVisible) {
                radio.timeView.setVisibility(View.VISIBLE);
            } else {
                radio.timeView.setVisibility(View.INVISIBLE);
            }
            radio.timeVisible = !radio.timeVisible;
        }
    }
}
