/*
 * Runnable that fills the Radio148088 info fields from the item alone. Title and description come
 * from the item; artist, album, year and shoutcast are blanked; then dialog 2 is shown.
 */
package com.caltavex.player;

final class Radio148088FallbackInfo implements Runnable {
    final AudioItem item;
    final Radio148088 radio;

    Radio148088FallbackInfo(Radio148088 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, and trackInfoTask and pendingItem are forgotten before dialog
        // 2 appears.
        this.radio.removeDialog(3);
        this.radio.trackInfoTask = null;
        this.radio.pendingItem = null;
        this.radio.infoTitle = this.item.getTitle();
        this.radio.infoArtist = "";
        this.radio.infoAlbum = "";
        this.radio.infoYear = "";
        this.radio.infoShoutcast = "";
        this.radio.infoDescription = this.item.getDescription();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
