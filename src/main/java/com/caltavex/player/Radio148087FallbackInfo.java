/*
 * Runnable that fills the Radio148087 track info fields from the item alone. Title and description
 * come from the item; artist, album, year and shoutcast are blanked; then dialog 2 is shown.
 */
package com.caltavex.player;

final class Radio148087FallbackInfo implements Runnable {
    final AudioItem item;
    final Radio148087 radio;

    Radio148087FallbackInfo(Radio148087 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, and the task and pending item are forgotten before dialog 2
        // appears.
        this.radio.removeDialog(3);
        this.radio.metadataTask = null;
        this.radio.pendingItem = null;
        this.radio.trackInfoTitle = this.item.getTitle();
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.getDescription();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
