/*
 * Runs on the main thread when AudioService binds to or leaves Radio148090, setting the screen's
 * audioService and serviceBound fields. On connect it refreshes the playback views, checks for a
 * paused service, then matches playlists: an empty service takes the screen's playlist, or a
 * distinct copy with the same id held by the service replaces the screen's own and the adapter's.
 */
package com.caltavex.player;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Radio148090's connection to AudioService, bound in onStart and on the first track played. On
 * connect the screen shows what the service plays, and the service and the screen are brought
 * onto one playlist.
 */
final class PlaybackConnection implements ServiceConnection {
    final Radio148090 radio;

    PlaybackConnection(Radio148090 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder must be a ServiceBinder wrapping an AudioService, or these casts throw.
        radio.audioService = (AudioService) ((ServiceBinder) binder).getService();
        // onStop unbinds, and lets onStart bind again, only once this is set.
        radio.serviceBound = true;
        radio.refreshPlaybackUi();

        // A service paused on this playlist makes the time blink again.
        if (radio.audioService != null && radio.isPlayingThisPlaylist() && radio.audioService.getState() == PlayerState.Paused) {
            radio.stopClock();
        }

        if (radio.playlist != null && radio.audioService != null) {
            Playlist playlist = radio.audioService.getPlaylist();
            // A service with no tracks takes the screen's playlist. A service holding another copy
            // of the same playlist keeps its own, and the screen shows that one.
            if (playlist == null || playlist.size() == 0) {
                // Repeat is set to OFF after either sync, whatever mode the service had.
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.refreshPlaylist();
                radio.audioService.setRepeatMode(RepeatMode.OFF);
            } else if (radio.playlist.canReplaceWith(playlist)) {
                radio.playlist = playlist;
                radio.audioService.refreshPlaylist();
                radio.audioService.setRepeatMode(RepeatMode.OFF);
                // The cast requires a PlaylistAdapter; a screen with no adapter yet skips the
                // update.
                PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the bound flag changes; audioService keeps its last reference.
        radio.serviceBound = false;
    }
}
