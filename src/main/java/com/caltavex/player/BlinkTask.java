package com.caltavex.player;

import android.view.View;

/**
 * Toggles the visibility of the time view on each run
 */
final class BlinkTask implements Runnable {
    final Radio148091 player;

    BlinkTask(Radio148091 player) {
        this.player = player;
    }

    public final void run() {
        // timeVisible is the blink phase: true shows the view, false hides it, and each run
        // flips it. INVISIBLE keeps the view's space.
        if (this.player.currentTimeView != null) {
            if (this.player.timeVisible) {
                this.player.currentTimeView.setVisibility(View.VISIBLE);
            } else {
                this.player.currentTimeView.setVisibility(View.INVISIBLE);
            }

            boolean toggled;
            if (this.player.timeVisible) {
                toggled = false;
            } else {
                toggled = true;
            }

            this.player.timeVisible = toggled;
        }
    }
}
