/*
 * Replaces dialog 3 with dialog 2 on Radio148091 once a track's metadata has loaded, filling the
 * activity's track info from the track and metadata it carries.
 */
package com.caltavex.player;

/**
 * Shows the track info dialog for a loaded track
 */
final class Radio148091TrackInfoReadyRunnable implements Runnable {
    final Radio148091 player;
    final AudioItem track;
    final StreamMetadata metadata;

    Radio148091TrackInfoReadyRunnable(Radio148091 player, AudioItem track, StreamMetadata metadata) {
        this.player = player;
        this.track = track;
        this.metadata = metadata;
    }

    @Override
    public final void run() {
        this.player.removeDialog(3);
        // Order: remove dialog 3, apply the track and metadata, set the flag, then show dialog 2.
        this.player.setTrackInfo(this.track, this.metadata);
        // Reset so this track's dialog starts at the top.
        this.player.trackInfoScrollY = 0;
        this.player.showingTrackInfo = true;
        this.player.showDialog(2);
    }
}
