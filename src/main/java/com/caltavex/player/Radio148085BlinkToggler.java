/*
 * Shows or hides the activity's current time view according to its timeVisible flag, then inverts
 * the flag so the next run does the opposite.
 */
package com.caltavex.player;

import android.view.View;

/**
 * Runnable that toggles the visibility of the current time view. 
 */
final class Radio148085BlinkToggler implements Runnable {

	final Radio148085 activity;

	Radio148085BlinkToggler(final Radio148085 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// With no time view, nothing happens and the flag is left as it was.
		if (activity.timeCurrentView != null) {
            // The view is set from the flag before the flip, so a run with timeVisible true shows
            // the view and leaves the flag false.
            if (activity.timeVisible) {
                activity.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                activity.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            // timeVisible is the blink phase. Each run flips it, so runs alternate between
            // visible and invisible.
            activity.timeVisible = !activity.timeVisible;
        }
	}
}
