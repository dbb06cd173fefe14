package com.caltavex.player;

import android.widget.ScrollView;

final class ScrollRunnable83 implements Runnable {

	final Radio148083 dialog;
	final ScrollView scroll;

	ScrollRunnable83(Radio148083 dialog, ScrollView scroll) {
		this.dialog = dialog;
		this.scroll = scroll;
	}

	@Override
	public final void run() {
		// Restores the saved vertical offset; the horizontal offset is always 0.
		scroll.scrollTo(0, dialog.trackInfoScrollY);
	}
}
