package com.caltavex.player;

/**
 * Refreshes the playback progress once a second while playing
 */
final class ProgressUpdater implements Runnable {
    final Radio148090 player;

    ProgressUpdater(Radio148090 player) {
        this.player = player;
    }

    /**
     * Runs once per tick. Returning here, with no audio service, skips the repost and so ends the
     * once-a-second loop.
     */
    public final void run() {
        if (this.player.audioService == null) return;
        if (this.player.seekBar != null) {
            int position = this.player.audioService.getPosition();
            // A position of -1 is shown as "0:00" rather than formatted.
            if (position != -1) {
                this.player.seekBar.setProgress(position);
                this.player.setTimeText(TimeFormat.format(position));
            } else {
                this.player.seekBar.setProgress(position);
                this.player.setTimeText("0:00");
            }

            // The next tick is posted only while playing, so pausing or stopping ends updates
            // until the runnable is posted again.
            if (this.player.audioService.isPlaying()) {
                this.player.seekBar.postDelayed(this.player.progressRunnable, 1000);
            }
        } else {
            // Without a seek bar only the time text changes, and timeView schedules the
            // next tick, so it must be non-null while playing.
            int position = this.player.audioService.getPosition();
            if (position != -1) {
                this.player.setTimeText(TimeFormat.format(position));
            } else {
                this.player.setTimeText("0:00");
            }

            if (this.player.audioService.isPlaying()) {
                this.player.timeView.postDelayed(this.player.progressRunnable, 1000);
            }
        }
    }
}
