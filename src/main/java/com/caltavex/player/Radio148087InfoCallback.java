/*
 * Receives the result of a track info fetch for one item and displays it. Dialog 3 is removed and
 * every trackInfo field on Radio148087 is filled, with the title and description always taken from
 * the item. Then showingTrackInfo is set and dialog 2 is shown.
 */
package com.caltavex.player;

final class Radio148087InfoCallback implements TrackInfoListener {
    final AudioItem item;
    final Radio148087 radio;

    Radio148087InfoCallback(Radio148087 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        // The finished fetch is forgotten before the fields are assigned.
        this.radio.metadataTask = null;
        this.radio.trackInfoTitle = this.item.getTitle();
        // A null trackInfo is handled like a fetch with no details: artist, album and year become
        // empty strings, the same view Radio148087FallbackInfo gives.
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.getArtist();
            this.radio.trackInfoAlbum = trackInfo.getAlbum();
            this.radio.trackInfoYear = trackInfo.getYear();
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.getDescription();
        this.radio.showingTrackInfo = true;
        this.radio.pendingItem = null;
        this.radio.showDialog(2);
    }
}
