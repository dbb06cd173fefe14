/*
 * Keeps Radio148086's seek bar and elapsed time text in step with the audio service's position.
 * Each run reads getPosition once and shows it. It then posts radio.timeUpdater again one second
 * later through whichever view is present, so the updates form a loop that lasts as long as
 * playback does.
 */
package com.caltavex.player;

/**
 * Updates the elapsed time once and, while playing, reposts timeUpdater after 1000 ms. It does
 * nothing without the audio service.
 */
final class Radio148086ProgressUpdater implements Runnable {
	final Radio148086 radio;
	
	Radio148086ProgressUpdater(Radio148086 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
    	boolean isPlaying=false;
    	if(radio.audioService != null) {
	    	int time;
	        if (radio.seekBar != null) {
	        	time = radio.audioService.getPosition();
	            // A position of -1 shows "0:00", while the seek bar still receives -1.
	            if (time == -1) {
	                radio.seekBar.setProgress(time);
	                radio.setTimeText("0:00");
	            } else {
	                radio.seekBar.setProgress(time);
	                // TimeFormat.format turns the position into the displayed text; -1 never
	                // reaches it because of the branch above.
	                radio.setTimeText(TimeFormat.format(time));
	            }
	            isPlaying = radio.audioService.isPlaying();
	            // No repost happens once playback stops, so the updates end there.
	            if (isPlaying) {
	                // Posting on the view runs the next update on the UI thread.
	                radio.seekBar.postDelayed(radio.timeUpdater, 1000);
	            }
	        } else {
	            // Without a seek bar only the time text changes.
	            time = radio.audioService.getPosition();
	            if (time == -1) {
	                radio.setTimeText("0:00");
	            } else {
	                radio.setTimeText(TimeFormat.format(time));
	            }
	            isPlaying = radio.audioService.isPlaying();
	            if (isPlaying) {
	                radio.timeCurrentView.postDelayed(radio.timeUpdater, 1000);
	            }
        	}
        }
    }
}
