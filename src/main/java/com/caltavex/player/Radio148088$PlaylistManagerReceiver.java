/*
 * Reacts to the playlist manager service's broadcasts for the Radio148088 activity passed to the
 * constructor. After a load or an expand, the new playlist is read from the manager's static
 * current playlist rather than from the intent, set to repeat mode OFF and the activity's current
 * playlist mode, and handed to the activity and its list. It goes to the audio service as well
 * only when the service is bound and holds no playlist or one that isSameAs the activity's
 * previous playlist. A failed load starts an expand, and a finished or failed expand hides the
 * refresh spinner.
 */
package com.caltavex.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio148088$PlaylistManagerReceiver extends BroadcastReceiver
{
    final Radio148088 activity;

    public Radio148088$PlaylistManagerReceiver(final Radio148088 activity) {
        super();
        this.activity = activity;
    }

    /**
     * Null or unknown status names give null rather than an exception, so an ERROR broadcast with
     * a bad or missing status changes nothing.
     */
    private static PlaylistStatus parseStatus(final String name) {
        if (name == null) {
            return null;
        }
        try {
            return PlaylistStatus.valueOf(name);
        }
        catch (IllegalArgumentException ex) {
            return null;
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        boolean attachToService = true;
        final String action = intent.getAction();
        if ("com.caltavex.roc16.Radio148088.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Evaluated before the playlist field is replaced, so the comparison is against the
            // playlist the activity held before this load. attachToService can only stay true when
            // audioService is non-null.
            if (this.activity.audioService == null || this.activity.audioService.getPlaylist() != null && !this.activity.audioService.getPlaylist().isSameAs(this.activity.playlist)) {
                attachToService = false;
            }
            final RepeatMode off = RepeatMode.OFF;
            final PlaylistMode playlistMode = this.activity.getPlaylistMode();
            final Playlist currentPlaylist = Radio148088_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                // The manager's playlist replaces the activity's; a null current playlist leaves
                // everything, including the title and clock, as it was.
                this.activity.playlist = currentPlaylist;
                this.activity.playlist.setRepeatMode(off);
                this.activity.playlist.setPlaylistMode(playlistMode);
                this.activity.adoptPlaylist(this.activity.playlist);
                this.activity.refreshList(this.activity.getListView());
                // Only the load path saves straight away; the expand request already asks the
                // manager to save after expanding.
                this.activity.savePlaylist();
                if (attachToService) {
                    // Reached only when attachToService held, so audioService was non-null at the
                    // check above.
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refreshPlaylist();
                }
                this.activity.updateNowPlaying();
                // A restored session that is paused on this playlist starts the clock blinking
                // again.
                if (this.activity.audioService != null && this.activity.isPlayingPlaylist() && this.activity.audioService.getState() == PlayerState.Paused) {
                    this.activity.pauseClock();
                }
            }
        }
        else if ("com.caltavex.roc16.Radio148088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved playlist could be used, so a fresh one is built from the track resources;
            // the answer comes back as PLAYLIST_EXPANDED or ERROR.
            this.activity.expandPlaylist();
        }
        else if ("com.caltavex.roc16.Radio148088.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            // Same attach rule as for a load, again checked against the playlist held before the
            // swap.
            if (this.activity.audioService == null || this.activity.audioService.getPlaylist() != null && !this.activity.audioService.getPlaylist().isSameAs(this.activity.playlist)) {
                attachToService = false;
            }
            final RepeatMode off = RepeatMode.OFF;
            final PlaylistMode playlistMode = this.activity.getPlaylistMode();
            final Playlist currentPlaylist = Radio148088_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                this.activity.playlist = currentPlaylist;
                this.activity.playlist.setRepeatMode(off);
                this.activity.playlist.setPlaylistMode(playlistMode);
                this.activity.adoptPlaylist(this.activity.playlist);
                this.activity.refreshList(this.activity.getListView());
                if (attachToService) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refreshPlaylist();
                }
            }
            // Hidden whether or not a playlist came back, so the spinner shown by expandPlaylist
            // stops once the expand is reported.
            this.activity.hideRefreshSpinner();
        }
        else if (!"com.caltavex.roc16.Radio148088.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.caltavex.roc16.Radio148088.PlaylistManager.broadcast.ERROR".equals(action)) {
            // Reached only for the ERROR action; of the parsed statuses only ERROR_EXPANDING has
            // an effect, stopping the refresh spinner.
            final String statusName = intent.getStringExtra("com.caltavex.roc16.PlaylistManager.extra.STATUS");
            final PlaylistStatus status = parseStatus(statusName);
            if (status != null) {
                switch (status) {
                    case ERROR_EXPANDING:
                        this.activity.hideRefreshSpinner();
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
