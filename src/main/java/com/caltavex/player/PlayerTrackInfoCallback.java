package com.caltavex.player;

/**
 * Track info loading callback for Radio148091
 */
final class PlayerTrackInfoCallback implements TrackInfoListener {
    final Radio148091 player;
    final AudioItem track;

    PlayerTrackInfoCallback(Radio148091 player, AudioItem track) {
        this.player = player;
        this.track = track;
    }

    @Override
    public final void onInfoLoaded(TrackInfo info) {
        // Dialog 3 goes first; dialog 2 is shown only after every field below is set.
        this.player.removeDialog(3);
        Radio148091.access$4800(this.player);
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

        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDetails = this.track.getDetails();
        Radio148091.access$4400(this.player);
        this.player.showingTrackInfo = true;
        Radio148091.access$5200(this.player);
        this.player.showDialog(2);
    }
}
