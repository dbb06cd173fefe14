/*
 * Shows the track info dialog with only the track's title and description: it removes the
 * getting-track-info dialog, clears the pending item and load task, and blanks the artist, album,
 * year and shoutcast fields.
 */
package com.caltavex.player;

/**
 * Fallback task for when track info cannot be fetched
 */
final class TrackFallbackTask implements Runnable {
    final Radio148090 player;
    final AudioItem track;

    TrackFallbackTask(Radio148090 player, AudioItem track) {
        this.player = player;
        this.track = track;
    }

    public final void run() {
        this.player.removeDialog(Radio148090.DIALOG_GETTING_TRACK_INFO);
        this.player.pendingItem = null;
        this.player.loadTask = null;
        this.player.trackInfoTitle = this.track.getTitle();
        this.player.trackInfoArtist = "";
        this.player.trackInfoAlbum = "";
        this.player.trackInfoYear = "";
        this.player.trackInfoShoutcast = "";
        this.player.trackInfoDescription = this.track.getDescription();
        // Scroll is reset to 0 so the dialog opens at its top.
        this.player.trackInfoScrollY = 0;
        this.player.showingTrackInfo = true;
        this.player.showDialog(Radio148090.DIALOG_TRACK_INFO);
    }
}
