package com.caltavex.player;

import android.view.View;

/**
 * Toggles the visibility of the time label on each run.
 */
final class BlinkRunnable82 implements Runnable {
	
	final Radio148082 radio;

	BlinkRunnable82(Radio148082 radio) {
		this.radio = radio;
	}

	@Override
    public final void run() {
		// Returns before flipping timeVisible, so the blink phase is kept while the label is
		// missing.
		if (radio.timeText == null) {
			return;
		}
        boolean visible = radio.timeVisible;
        if (visible) {
        	radio.timeText.setVisibility(View.VISIBLE);
        } else {
        	radio.timeText.setVisibility(View.INVISIBLE);
        }
		// Inverting after use makes successive runs alternate the label's visibility.
		radio.timeVisible = !radio.timeVisible;        
    }
}
