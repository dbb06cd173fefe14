package com.caltavex.player;

/**
 * Toggles the visibility of the time view on each run
 */
final class BlinkTask implements Runnable {
    final Radio148091 player;

    BlinkTask(Radio148091 player) {
        this.player = player;
    }

    public final void run() {
        // hasExtraControls is the blink phase: true shows the view, false hides it, and each run
        // flips it. Visibility 4 (INVISIBLE) keeps the view's space.
        if (this.player.currentTimeView != null) {
            if (this.player.hasExtraControls) {
                this.player.currentTimeView.setVisibility(0);
            } else {
                this.player.currentTimeView.setVisibility(4);
            }

            boolean toggled;
            if (this.player.hasExtraControls) {
                toggled = false;
            } else {
                toggled = true;
            }

            this.player.hasExtraControls = toggled;
        }
    }
}
