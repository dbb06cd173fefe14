/*
 * Makes the elapsed time view blink by flipping the shared timeVisible flag on Radio148086 each
 * time it runs. It never reposts itself, so each blink step needs its own post.
 */
package com.caltavex.player;

import android.view.View;

/**
 * Each run shows the time view if timeVisible is true and hides it otherwise, then inverts
 * timeVisible. It does nothing while the view is null.
 */
final class Radio148086BlinkToggler implements Runnable {
	final Radio148086 radio;
	
	Radio148086BlinkToggler(Radio148086 radio) {
		this.radio = radio;
	}
	
	// toggles the time view's visibility on every run
	@Override
	public final void run() {
		// Starts false, so a run that finds timeVisible true leaves it false.
		boolean isVisible=false;
        if (radio.timeCurrentView != null) {
            if (radio.timeVisible) {
            	radio.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
            	radio.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            if (!radio.timeVisible) {
                isVisible = true;
            }
            // For example, true makes the view visible and sets the flag to false, so the next run
            // hides it.
            radio.timeVisible = isVisible;
        }
    }
}
