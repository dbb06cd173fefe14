/*
 * Scrolls the scroll view it was given back to radio.trackInfoScrollY vertically, with the
 * horizontal position set to zero.
 */
package com.caltavex.player;

import android.widget.ScrollView;

final class ScrollRunnable83 implements Runnable {

	final Radio148083 radio;
	final ScrollView scroll;

	ScrollRunnable83(Radio148083 radio, ScrollView scroll) {
		this.radio = radio;
		this.scroll = scroll;
	}

	@Override
	public final void run() {
		scroll.scrollTo(0, radio.trackInfoScrollY);
	}
}
