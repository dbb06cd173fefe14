/*
 * Shows the result of a track info fetch for one Radio148088 item. Dialog 3 is removed and the
 * info fields are filled, with title and description from the item and artist, album and year from
 * trackInfo. Then showingTrackInfo is set and dialog 2 is shown.
 */
package com.caltavex.player;

final class Radio148088InfoCallback implements TrackInfoListener {
    final AudioItem item;
    final Radio148088 radio;

    Radio148088InfoCallback(Radio148088 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        // The finished task is cleared first; every field is then assigned, so no value from an
        // earlier item survives.
        this.radio.trackInfoTask = null;
        this.radio.infoTitle = this.item.getTitle();
        // A null trackInfo blanks the three detail fields, giving the same view as
        // Radio148088FallbackInfo.
        if (trackInfo != null) {
            this.radio.infoArtist = trackInfo.getArtist();
            this.radio.infoAlbum = trackInfo.getAlbum();
            this.radio.infoYear = trackInfo.getYear();
        } else {
            this.radio.infoArtist = "";
            this.radio.infoAlbum = "";
            this.radio.infoYear = "";
        }
        this.radio.infoShoutcast = "";
        this.radio.infoDescription = this.item.getDescription();
        this.radio.showingTrackInfo = true;
        this.radio.pendingItem = null;
        this.radio.showDialog(2);
    }
}
