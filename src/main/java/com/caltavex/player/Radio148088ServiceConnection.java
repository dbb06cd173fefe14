/*
 * Wires the audio service into the Radio148088 screen when it binds. It stores the service,
 * refreshes the now-playing display and restarts the blink if playback is paused on this playlist.
 * Then it reconciles the two playlists: an empty service gets the screen's playlist, or else the
 * screen adopts the service's playlist when canReplaceWith allows it. Either path refreshes the
 * service's playlist and turns repeat off.
 */
package com.caltavex.player;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio148088ServiceConnection implements ServiceConnection {
    final Radio148088 radio;

    Radio148088ServiceConnection(Radio148088 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.radio.audioService = (AudioService) ((ServiceBinder) iBinder).getService();
        // serviceConnected is set before updateNowPlaying runs.
        this.radio.serviceConnected = true;
        this.radio.updateNowPlaying();
        // A service paused on this screen's playlist makes the time blink again.
        if (this.radio.audioService != null && this.radio.isPlayingPlaylist() && this.radio.audioService.getState() == PlayerState.Paused) {
            this.radio.pauseClock();
        }
        if (this.radio.playlist != null && this.radio.audioService != null) {
            Playlist playlist = this.radio.audioService.getPlaylist();
            // A null playlist and one with 0 items are treated alike, so either one gets this
            // screen's list.
            if (playlist == null || playlist.size() == 0) {
                this.radio.audioService.setPlaylist(this.radio.playlist);
                this.radio.audioService.refreshPlaylist();
                this.radio.audioService.setRepeatMode(RepeatMode.OFF);
            } else if (this.radio.playlist.canReplaceWith(playlist)) {
                this.radio.playlist = playlist;
                this.radio.audioService.refreshPlaylist();
                this.radio.audioService.setRepeatMode(RepeatMode.OFF);
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.radio.getListAdapter();
                // The adapter is switched as well, so the list shows the adopted playlist and not
                // the one it was built with.
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            // A pending autoplay is handled only when both this screen and the service have a
            // playlist.
            if (this.radio.autoPlayPending) {
                this.radio.refreshList(this.radio.getListView());
                this.radio.updateNowPlaying();
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // Only the flag is cleared here; audioService keeps its last reference.
        this.radio.serviceConnected = false;
    }
}
