/*
 * Receives the bound audio service, records it, and reconciles the player's playlist with the
 * service's one. On connect it refreshes the now-playing display, starts the time blink if the
 * service is paused on this playlist, and then either gives the player's playlist to an empty
 * service or adopts the service's playlist when canReplaceWith allows, repointing the adapter to
 * match. onServiceDisconnected only clears serviceBound; audioService keeps its last value.
 */
package com.caltavex.player;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * ServiceConnection implementation for Radio148091
 * Handles service binding and initialization
 */
final class PlayerServiceConnection implements ServiceConnection {
    final Radio148091 player;

    PlayerServiceConnection(Radio148091 player) {
        this.player = player;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder must be a ServiceBinder, otherwise the cast throws ClassCastException.
        player.audioService = (AudioService) ((ServiceBinder) binder).getService();
        player.serviceBound = true;
        Radio148091.isTimeDisplayEnabled();
        player.refreshNowPlaying();

        if (player.audioService != null && player.isServicePlayingPlaylist() && player.audioService.getState() == PlayerState.Paused) {
            player.startTimeBlinking();
        }

        if (player.playlist != null && player.audioService != null) {
            Playlist playlist = player.audioService.getPlaylist();
            // A missing or empty service playlist is filled from the player's and given the
            // default repeat mode.
            if (playlist == null || playlist.size() == 0) {
                player.audioService.setPlaylist(player.playlist);
                player.audioService.refreshPlaylist();
                player.audioService.setRepeatMode(Radio148091.getDefaultRepeatMode());
            } else {
                // When true the player takes the service's playlist object and repoints the
                // adapter, so the list shows what the service plays.
                boolean playlistChanged = player.playlist.canReplaceWith(playlist);
                if (playlistChanged) {
                    player.playlist = playlist;
                    player.audioService.refreshPlaylist();
                    player.audioService.setRepeatMode(Radio148091.getDefaultRepeatMode());
                    Radio148091.getDefaultRepeatMode();
                    PlaylistAdapter adapter = (PlaylistAdapter) player.getListAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
            }

            Radio148091.getDefaultRepeatMode();
            // Restore work runs only after the playlists are reconciled, and only when
            // autoPlayPending is set.
            if (player.autoPlayPending) {
                player.updateListAdapter(player.getListView());
                player.refreshNowPlaying();
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        player.serviceBound = false;
    }
}
