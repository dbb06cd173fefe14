/*
 * Refreshes the position shown for the audio service and reposts positionUpdater after 1000 ms
 * while playing. The repeat is posted on the seek bar if there is one, otherwise on
 * currentTimeView. Without a service, nothing is shown or rescheduled.
 */
package com.caltavex.player;

final class ProgressRunnable83 implements Runnable {

	final Radio148083 radio;

	ProgressRunnable83(Radio148083 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		if (radio.audioService == null) {
			return;
		}
		if (radio.seekBar != null) {
			int pos = radio.audioService.getPosition();
			// -1 is passed to the seek bar as it is, while the label falls back to 0:00 instead of
			// a formatted time.
			if (pos != -1) {
				radio.seekBar.setProgress(pos);
				radio.setTimeLabel(TimeFormat.format(pos));
			} else {
				radio.seekBar.setProgress(pos);
				radio.setTimeLabel("0:00");
			}
			if (radio.audioService.isPlaying()) {
				radio.seekBar.postDelayed(radio.positionUpdater, 1000);
			}
		} else {
			Radio148083.isTimeShown();
			int pos = radio.audioService.getPosition();
			if (pos != -1) {
				radio.setTimeLabel(TimeFormat.format(pos));
			} else {
				radio.setTimeLabel("0:00");
			}
			if (radio.audioService.isPlaying()) {
				radio.currentTimeView.postDelayed(radio.positionUpdater, 1000);
			}
		}
	}
}
