package com.caltavex.player;

import android.widget.ScrollView;

/**
 * Runnable used in scrolling back to the last recorded vertical position. 
 */
final class ScrollToPositionRunnable implements Runnable {

	final Radio148084 activity;

	final ScrollView scrollView;

	ScrollToPositionRunnable(final Radio148084 activity, final ScrollView view) {
		this.activity = activity;
		this.scrollView = view;
	}

	@Override
	public final void run() {
		// Only the vertical offset is restored; x is always 0.
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}
}
