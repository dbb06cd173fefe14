package com.caltavex.player;

import android.view.View;

/**
 * Runnable that toggles the visibility of the current time view. 
 */
final class BlinkRunnableAlt implements Runnable {

	final Radio148085 activity;

	BlinkRunnableAlt(final Radio148085 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// With no time view, nothing happens and the flag is left as it was.
		if (activity.timeCurrentView != null) {
            if (activity.started) {
                activity.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                activity.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            // started serves as the blink phase here. Each run flips it, so runs alternate
            // between visible and invisible.
            activity.started = (activity.started == false) ?
                        true : false;
        }
	}
}
