package com.caltavex.player;

/**
 * Shows the info dialog filled from stream metadata, then sets the track title.
 */
final class TrackInfoReadyRunnable implements Runnable {
	final Radio148086 radio;
	final AudioItem item;
	final StreamMetadata stream;
	
	TrackInfoReadyRunnable(Radio148086 radio, AudioItem item, StreamMetadata stream) {
		this.radio = radio;
		this.item = item;
		this.stream = stream;
	}

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio148086.showMetadata(radio, item, stream);
        Radio148086.updateTrackInfoFields(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        // The title comes from the item's id, not its title, and is set after the dialog is shown.
        Radio148086.setTrackTitle(radio, item.getId());
    }
}
