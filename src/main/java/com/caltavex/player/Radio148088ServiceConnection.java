package com.caltavex.player;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * On binding, reconciles this screen's playlist with the one the audio service holds.
 */
final class Radio148088ServiceConnection implements ServiceConnection {
    final Radio148088 radio;

    Radio148088ServiceConnection(Radio148088 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.radio.audioService = (AudioService) ((ServiceBinder) iBinder).getService();
        // serviceConnected is set before syncState and updateNowPlaying run.
        this.radio.serviceConnected = true;
        Radio148088.syncState();
        this.radio.updateNowPlaying();
        // A paused service resumes only when it is playing this screen's playlist.
        if (this.radio.audioService != null && this.radio.isPlayingPlaylist() && this.radio.audioService.getState() == PlayerState.Paused) {
            Radio148088.resumePlayback(this.radio);
        }
        if (this.radio.playlist != null && this.radio.audioService != null) {
            Playlist playlist = this.radio.audioService.getPlaylist();
            // A service with no playlist, or an empty one, adopts this screen's playlist and is
            // prepared with the current repeat mode.
            if (playlist == null || playlist.size() == 0) {
                this.radio.audioService.setPlaylist(this.radio.playlist);
                this.radio.audioService.prepare();
                this.radio.audioService.setRepeatMode(Radio148088.getRepeatMode());
            } else if (this.radio.playlist.differsFrom(playlist)) {
                this.radio.playlist = playlist;
                this.radio.audioService.prepare();
                this.radio.audioService.setRepeatMode(Radio148088.getRepeatMode());
                Radio148088.getRepeatMode();
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.radio.getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(playlist);
                }
            }
            Radio148088.getRepeatMode();
            // A reload only happens when both this screen and the service have a playlist.
            if (this.radio.needsReload) {
                Radio148088.reloadTrackInfo(this.radio);
                Radio148088.refreshNowPlayingView(this.radio);
            }
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        this.radio.serviceConnected = false;
    }
}
