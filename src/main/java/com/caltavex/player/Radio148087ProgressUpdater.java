/*
 * Runnable that shows the audio service's playback position on Radio148087 and reschedules itself
 * every second while playing. With a seek bar it moves the bar and sets the time text; without one
 * it sets only the text.
 */
package com.caltavex.player;

final class Radio148087ProgressUpdater implements Runnable {
    final Radio148087 radio;

    Radio148087ProgressUpdater(Radio148087 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        if (this.radio.audioService != null) {
            int position;
            if (this.radio.seekBar != null) {
                position = this.radio.audioService.getPosition();
                // A position of -1 shows as 0:00, while the seek bar is still given -1 as it is.
                if (position != -1) {
                    this.radio.seekBar.setProgress(position);
                    this.radio.setTimeText(TimeFormat.format(position));
                } else {
                    this.radio.seekBar.setProgress(position);
                    this.radio.setTimeText("0:00");
                }
                if (this.radio.audioService.isPlaying()) {
                    // Reposting radio.timeUpdater after 1000 ms keeps the updates going. Once
                    // isPlaying is false no repost is made, so the updates stop until something
                    // posts the runnable again.
                    this.radio.seekBar.postDelayed(this.radio.timeUpdater, 1000);
                }
            } else {
                Radio148087.isTimeDisplayEnabled();
                position = this.radio.audioService.getPosition();
                if (position != -1) {
                    this.radio.setTimeText(TimeFormat.format(position));
                } else {
                    this.radio.setTimeText("0:00");
                }
                if (this.radio.audioService.isPlaying()) {
                    // With no seek bar, this branch posts through timeView instead.
                    this.radio.timeView.postDelayed(this.radio.timeUpdater, 1000);
                }
            }
        }
    }
}
