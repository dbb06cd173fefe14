package com.caltavex.player;

/**
 * Shows the Radio148087 info dialog filled from stream metadata, then sets the track title.
 */
final class Radio148087TrackInfoReadyRunnable implements Runnable {
	final Radio148087 radio;
	final AudioItem item;
	final StreamMetadata stream;
	
	Radio148087TrackInfoReadyRunnable(Radio148087 radio, AudioItem item, StreamMetadata stream) {
		this.radio = radio;
		this.item = item;
		this.stream = stream;
	}

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio148087.showMetadata(radio, item, stream);
        Radio148087.updateTrackInfoFields(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
        // The title comes from the item's id, not its title, and is set after the dialog is shown.
        Radio148087.setTrackTitle(radio, item.getId());
    }
}
