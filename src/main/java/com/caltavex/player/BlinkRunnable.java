package com.caltavex.player;

import android.view.View;

/**
 * Runnable that toggles the visibility of the current time view. 
 */
final class BlinkRunnable implements Runnable {

	final Radio148084 activity;

	BlinkRunnable(final Radio148084 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// With no time view, nothing happens and the flag is left as it was.
		if (activity.currentTimeView != null) {
            if (activity.timeVisible) {
                activity.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                activity.currentTimeView.setVisibility(View.INVISIBLE);
            }
            // timeVisible serves as the blink phase here. Each run flips it, so runs alternate
            // between visible and invisible.
            activity.timeVisible = !activity.timeVisible;
        }
	}
}
