/*
 * Reads trackInfoScrollY when it runs, not when it is built, so the field's value at that moment
 * is the offset that gets applied.
 */
package com.caltavex.player;

import android.widget.ScrollView;

/**
 * Restores the saved vertical offset trackInfoScrollY. The horizontal position always goes back to
 * 0.
 */
final class Radio148085ScrollRunnable implements Runnable {
	final Radio148085 radio;
	final ScrollView scrollView;
	
	Radio148085ScrollRunnable(Radio148085 radio, ScrollView scrollView) {
		this.radio = radio;
		this.scrollView = scrollView;
	}

    @Override
    public final void run() {
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }
}
