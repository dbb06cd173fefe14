/*
 * Receives track info for one track on Radio148090 and turns it into the track info dialog. The
 * waiting dialog is removed, the pending item and the load task are cleared, and every trackInfo
 * field is overwritten from the track and the info. The scroll offset is reset before the dialog
 * is shown.
 */
package com.caltavex.player;

/**
 * Track info loading callback for Radio148090
 */
final class Radio148090InfoCallback implements TrackInfoListener {
    final Radio148090 player;
    final AudioItem track;

    Radio148090InfoCallback(Radio148090 player, AudioItem track) {
        this.player = player;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // Dialog 3 goes first; dialog 2 is shown only after every field below is set.
        this.player.removeDialog(Radio148090.DIALOG_GETTING_TRACK_INFO);
        // Clearing pendingItem here and loadTask below marks the request as finished.
        this.player.pendingItem = null;
        this.player.trackInfoTitle = this.track.getTitle();
        // Null info empties artist, album and year so an earlier track's values are not shown;
        // title and details always come from the track.
        if (info != null) {
            this.player.trackInfoArtist = info.getArtist();
            this.player.trackInfoAlbum = info.getAlbum();
            this.player.trackInfoYear = info.getYear();
        } else {
            this.player.trackInfoArtist = "";
            this.player.trackInfoAlbum = "";
            this.player.trackInfoYear = "";
        }

        // This path supplies no Shoutcast data, so that field is always emptied.
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.track.getDescription();
        this.player.trackInfoScrollY = 0;
        this.player.showingTrackInfo = true;
        this.player.loadTask = null;
        this.player.showDialog(Radio148090.DIALOG_TRACK_INFO);
    }
}
