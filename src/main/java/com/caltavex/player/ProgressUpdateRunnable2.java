package com.caltavex.player;

/**
 * Updates the elapsed time once and, while playing, reposts timeUpdater after 1000 ms. It does
 * nothing without the audio service.
 */
final class ProgressUpdateRunnable2 implements Runnable {
	final Radio148086 radio;
	
	ProgressUpdateRunnable2(Radio148086 radio) {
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
	                Radio148086.setTimeText(radio, "0:00");
	            } else {
	                radio.seekBar.setProgress(time);
	                Radio148086.setTimeText(radio, Radio148086.formatTime(time));
	            }
	            isPlaying = radio.audioService.isPlaying();
	            // No repost happens once playback stops, so the updates end there.
	            if (isPlaying) {
	                radio.seekBar.postDelayed(radio.timeUpdater, 1000);
	            }
	        } else {
	            // Without a seek bar, the playlist state is refreshed and only the time text
	            // changes.
	            Radio148086.refreshPlaylistState();
	            time = radio.audioService.getPosition();
	            if (time == -1) {
	                Radio148086.setTimeText(radio, "0:00");
	            } else {
	                Radio148086.setTimeText(radio, Radio148086.formatTime(time));
	            }
	            isPlaying = radio.audioService.isPlaying();
	            if (isPlaying) {
	                radio.timeCurrentView.postDelayed(radio.timeUpdater, 1000);
	            }
        	}
        }
    }
}
