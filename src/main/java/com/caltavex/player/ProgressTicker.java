/*
 * Sets the seek bar and time text from the service's position, then reposts player.progressUpdater
 * one second later while the service is playing, so the ticks stop by themselves once playback
 * stops.
 */
package com.caltavex.player;

/**
 * Refreshes the playback progress once a second while playing
 */
final class ProgressTicker implements Runnable {
    final Radio148091 player;

    ProgressTicker(Radio148091 player) {
        this.player = player;
    }

    public final void run() {
        if (this.player.audioService == null) return;
        if (this.player.seekBar != null) {
            int position = this.player.audioService.getPosition();
            // A position of -1 still goes to setProgress, but the text shows 0:00 instead of a
            // formatted time.
            if (position != -1) {
                this.player.seekBar.setProgress(position);
                this.player.setTimeText(Radio148091.formatTime(position));
            } else {
                this.player.seekBar.setProgress(position);
                this.player.setTimeText("0:00");
            }

            if (this.player.audioService.isPlaying()) {
                // The next tick is posted on whichever view exists; without a seek bar,
                // currentTimeView must be non-null.
                this.player.seekBar.postDelayed(this.player.progressUpdater, 1000);
            }
        } else {
            Radio148091.isTimeDisplayEnabled();
            int position = this.player.audioService.getPosition();
            if (position != -1) {
                this.player.setTimeText(Radio148091.formatTime(position));
            } else {
                this.player.setTimeText("0:00");
            }

            if (this.player.audioService.isPlaying()) {
                this.player.currentTimeView.postDelayed(this.player.progressUpdater, 1000);
            }
        }
    }
}
