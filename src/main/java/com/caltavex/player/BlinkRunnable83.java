package com.caltavex.player;

import android.view.View;

/**
 * Toggles the visibility of the time label on each run.
 */
final class BlinkRunnable83 implements Runnable {

	final Radio148083 radio;

	BlinkRunnable83(Radio148083 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Returns before flipping timeVisible, so the blink phase is kept while the view is missing.
		if (radio.currentTimeView == null) {
			return;
		}
		boolean visible = radio.timeVisible;
		if (visible) {
			radio.currentTimeView.setVisibility(View.VISIBLE);
		} else {
			radio.currentTimeView.setVisibility(View.INVISIBLE);
		}
		// Inverting after use makes successive runs alternate the view's visibility.
		radio.timeVisible = !radio.timeVisible;
	}
}
