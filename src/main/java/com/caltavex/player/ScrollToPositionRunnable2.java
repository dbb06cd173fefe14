package com.caltavex.player;

import android.widget.ScrollView;

/**
 * Restores the saved vertical offset trackInfoScrollY. The horizontal position always goes back to
 * 0.
 */
final class ScrollToPositionRunnable2 implements Runnable {
	final Radio148085 radio;
	final ScrollView scrollView;
	
	ScrollToPositionRunnable2(Radio148085 radio, ScrollView scrollView) {
		this.radio = radio;
		this.scrollView = scrollView;
	}

    @Override
    public final void run() {
        scrollView.scrollTo(0, radio.trackInfoScrollY);
    }
}
