/*
 * Shows the playback position and reschedules itself once a second while audio plays. It writes
 * the position to the seek bar when one exists and to the time text. It posts progressUpdater on
 * the view it used.
 */
package com.caltavex.player;

final class ProgressRunnable82 implements Runnable {

	final Radio148082 radio;

	ProgressRunnable82(Radio148082 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		if (radio.audioService == null) {
			return;
		}
		if (radio.seekBar != null) {
			int pos = radio.audioService.getPosition();
			// A position of -1 still goes to the seek bar unchanged, but the label shows 0:00.
			if (pos != -1) {
				radio.seekBar.setProgress(pos);
				radio.setTimeText(TimeFormat.format(pos));
			} else {
				radio.seekBar.setProgress(pos);
				radio.setTimeText("0:00");
			}
			if (radio.audioService.isPlaying()) {
				radio.seekBar.postDelayed(radio.progressUpdater, 1000);
			}
		} else {
			int pos = radio.audioService.getPosition();
			if (pos != -1) {
				radio.setTimeText(TimeFormat.format(pos));
			} else {
				radio.setTimeText("0:00");
			}
			if (radio.audioService.isPlaying()) {
				radio.timeText.postDelayed(radio.progressUpdater, 1000);
			}
		}
	}
}
