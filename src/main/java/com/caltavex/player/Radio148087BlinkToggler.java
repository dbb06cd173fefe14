package com.caltavex.player;

import android.view.View;

/**
 * Each run flips timeView between visible and invisible, so reposting it makes the time blink.
 */
final class Radio148087BlinkToggler implements Runnable {
    final Radio148087 radio;

    Radio148087BlinkToggler(Radio148087 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        boolean nextState = false;
        if (this.radio.timeView != null) {
            if (this.radio.timeVisible) {
                this.radio.timeView.setVisibility(View.VISIBLE);
            } else {
                this.radio.timeView.setVisibility(View.INVISIBLE);
            }
            // timeVisible holds the blink phase; with no timeView, nothing changes.
            if (!this.radio.timeVisible) {
                nextState = true;
            }
            this.radio.timeVisible = nextState;
        }
    }
}
