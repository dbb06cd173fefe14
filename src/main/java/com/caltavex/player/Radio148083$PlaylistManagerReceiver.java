/*
 * Turns the playlist manager's broadcasts into screen updates. LOADED and EXPANDED both take the
 * result from the manager's static getter, force repeat OFF and the screen's playlist mode, sync
 * the list with AudioService and rebind the rows. LOADED also saves the list back and restores the
 * paused clock. NOT_LOADED starts an expansion, and that expansion's EXPANDED or ERROR broadcast
 * later hides the spinner it shows. PLAYLIST_SAVED is registered but matches no branch.
 */
package com.caltavex.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Applies playlists finished by Radio148083_PlaylistManager to the activity and to the service.
 */
public class Radio148083$PlaylistManagerReceiver extends BroadcastReceiver {
    /**
     * The screen whose playlist field this receiver replaces. It is registered in onStart and
     * unregistered in onStop.
     */
    final Radio148083 activity;

    public Radio148083$PlaylistManagerReceiver(Radio148083 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.caltavex.roc16.Radio148083.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
            // Decided before activity.playlist is replaced: the service is updated only when it
            // has no playlist or plays the list being replaced.
            boolean updateService = false;
            if (this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().isSameAs(this.activity.playlist))) {
                updateService = true;
            }

            // Loaded lists always get repeat OFF and the current playlist mode, overriding what
            // was saved.
            RepeatMode repeatMode = RepeatMode.OFF;
            // Read before the playlist field is replaced, so the new list inherits the mode of the
            // list it replaces, or else the service's mode, or else SEQUENTIAL.
            PlaylistMode playlistMode = this.activity.getPlaylistMode();
            // The playlist does not travel in the intent. It is read from the manager's static
            // holder, and a null result leaves the screen unchanged.
            Playlist loaded = Radio148083_PlaylistManager.getPlaylist();
            if (loaded != null) {
                this.activity.playlist = loaded;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlaylistMode(playlistMode);
                // May give the new list the service's current track index and player state before
                // the rows are drawn from it.
                this.activity.syncServicePlaylist(this.activity.playlist);
                this.activity.updateListAdapter(this.activity.getListView());
                // A loaded list is saved back at once. An expanded one is not, because the expand
                // request already asks the service to save it.
                this.activity.savePlaylist();
                if (updateService) {
                    // setPlaylist and refreshPlaylist are always called as a pair whenever the
                    // service is handed a list.
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refreshPlaylist();
                }

                this.activity.updateNowPlaying();
                // Restores the blinking for a paused player, which updateNowPlaying does not do.
                if (this.activity.audioService != null && this.activity.isServicePlayingPlaylist() && this.activity.audioService.getState() == PlayerState.Paused) {
                    if (this.activity.clockUpdater != null) {
                        this.activity.clockUpdater.startBlinking();
                    }
                }
            }
        } else if ("com.caltavex.roc16.Radio148083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            // No saved playlist was available, so it is rebuilt from the bundled resources.
            this.activity.expandPlaylist();
        } else if ("com.caltavex.roc16.Radio148083.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            boolean updateService = false;
            if (this.activity.audioService != null && (this.activity.audioService.getPlaylist() == null || this.activity.audioService.getPlaylist().isSameAs(this.activity.playlist))) {
                updateService = true;
            }

            RepeatMode repeatMode = RepeatMode.OFF;
            PlaylistMode playlistMode = this.activity.getPlaylistMode();
            Playlist expanded = Radio148083_PlaylistManager.getPlaylist();
            if (expanded != null) {
                this.activity.playlist = expanded;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlaylistMode(playlistMode);
                this.activity.syncServicePlaylist(this.activity.playlist);
                this.activity.updateListAdapter(this.activity.getListView());
                if (updateService) {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refreshPlaylist();
                }
            }

            // The spinner is hidden even when the manager returned no playlist.
            this.activity.hideProgress();
        } else if ("com.caltavex.roc16.Radio148083.PlaylistManager.broadcast.ERROR".equals(action)) {
            String status = intent.getStringExtra("com.caltavex.roc16.PlaylistManager.extra.STATUS");
            if (status != null) {
                // valueOf throws on an unknown status. Only ERROR_EXPANDING hides the spinner.
                switch (PlaylistStatus.valueOf(status)) {
                    case ERROR_EXPANDING:
                        this.activity.hideProgress();
                        break;
                    default:
                        break;
                }
            }
        }

    }
}
