package com.caltavex.player;

import android.view.View;

/**
 * Each run flips timeCurrentView between visible and invisible, so reposting it makes the time
 * blink.
 */
final class Radio148088BlinkToggler implements Runnable {
    final Radio148088 radio;

    Radio148088BlinkToggler(Radio148088 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        boolean nextState = false;
        if (this.radio.timeCurrentView != null) {
            if (this.radio.timeVisible) {
                this.radio.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                this.radio.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            // timeVisible holds the blink phase; with no timeCurrentView, nothing changes.
            if (!this.radio.timeVisible) {
                nextState = true;
            }
            this.radio.timeVisible = nextState;
        }
    }
}
