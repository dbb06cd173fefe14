/*
 * Reposts itself on a main-thread Handler every half second and calls the given toggle each time,
 * until stopBlinking removes the pending post; startBlinking and stopBlinking both clear any
 * pending post first, so at most one is ever queued.
 */
package com.caltavex.player;

import android.os.Handler;
import android.os.Looper;

/**
 * Makes the time label blink while playback is paused. While blinking it runs the screen's
 * Runnable, which toggles the label's visibility, every half second on the main thread.
 */
final class ClockUpdater implements Runnable {
    /**
     * Half a second between toggles, so the label is shown and hidden once each second.
     */
    private static final long BLINK_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable toggle;

    ClockUpdater(Runnable toggle) {
        this.toggle = toggle;
    }

    /**
     * Starts blinking; the first toggle comes half a second later. Calling it while blinking
     * starts the period again rather than adding a second blink.
     */
    void startBlinking() {
        handler.removeCallbacks(this);
        handler.postDelayed(this, BLINK_MILLIS);
    }

    /**
     * Stops blinking. The label keeps the visibility of the last toggle, so the screens make it
     * visible again themselves.
     */
    void stopBlinking() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        toggle.run();
        // Reposting after the toggle keeps the loop going until removeCallbacks clears the post.
        handler.postDelayed(this, BLINK_MILLIS);
    }
}
