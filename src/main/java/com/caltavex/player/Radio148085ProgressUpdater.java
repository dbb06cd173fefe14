/*
 * Refreshes Radio148085's playback position display on each run and keeps the refresh going. It
 * reads the position from audioService, writes it to the seek bar when there is one, and always
 * writes it to the time text. While the service reports playing, it then reposts
 * activity.progressUpdater one second later. Nothing happens, not even a repost, while
 * audioService is null.
 */
package com.caltavex.player;

/**
 * Runnable used in updating the progress indicators.
 */
final class Radio148085ProgressUpdater implements Runnable {

	final Radio148085 activity;

	Radio148085ProgressUpdater(final Radio148085 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (activity.audioService != null) {
            if (activity.seekBar != null) {
                // The seek bar progress and the time text show the same raw value, so both follow
                // getPosition's unit.
                int position = activity.audioService.getPosition();
                // -1 means the service has no position; the text then shows 0:00 instead of a
                // formatted time.
                if (position != -1) {
                    activity.seekBar.setProgress(position);
                    activity.setTimeText(Radio148085.formatTime(position));
                } else {
                    activity.seekBar.setProgress(position);
                    activity.setTimeText("0:00"); //$NON-NLS-1$
                }
                // Reposts itself every 1000 ms only while playing. Once playback stops, the loop
                // ends until something posts it again.
                if (activity.audioService.isPlaying()) {
                    // Posting through a View runs the next update on the UI thread one second
                    // later.
                    activity.seekBar.postDelayed(activity.progressUpdater, 1000);
                }
            } else {
                // With no seek bar, the time view drives the loop, so timeCurrentView must be
                // non-null while playing.
                Radio148085.hasMusic();
                int position = activity.audioService.getPosition();
                
                if (position != -1) {
                    activity.setTimeText(Radio148085.formatTime(position));
                } else {
                    activity.setTimeText("0:00"); //$NON-NLS-1$
                }
                if (activity.audioService.isPlaying()) {
                    activity.timeCurrentView.postDelayed(activity.progressUpdater, 1000);
                }
            }
        }
	}
}
