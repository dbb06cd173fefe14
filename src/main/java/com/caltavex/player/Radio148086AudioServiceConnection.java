/*
 * On connect the service is stored and the playback UI refreshed, and blinking starts when the
 * service is paused on this playlist. Then the two playlists are reconciled: the service adopts
 * the activity's list when it has none, or the activity adopts the service's list when
 * canReplaceWith allows it, and the list adapter is pointed at the result. In both of those cases
 * the repeat mode is forced to OFF. A pending autoplay rebinds the list adapter last.
 */
package com.caltavex.player;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the activity to the audio service and reconciles the activity's playlist with the one the
 * service holds.
 */
final class Radio148086AudioServiceConnection implements ServiceConnection {
	final Radio148086 radio;
	
	Radio148086AudioServiceConnection(Radio148086 radio) {
		this.radio = radio;
	}
	
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        radio.audioService = (AudioService) ((ServiceBinder) service).getService();
        // serviceBound is set before the UI refresh below runs.
        radio.serviceBound = true;
        radio.refreshPlaybackUi();
        // If the service is paused on this playlist, the time starts blinking.
        if (radio.audioService != null && radio.isPlaybackOfThisPlaylist() && radio.audioService.getState() == PlayerState.Paused) {
            radio.clockUpdater.startBlinking();
        }
        // With no playlist in the activity, nothing is reconciled: the service keeps what it had
        // and its repeat mode is left alone.
        if (radio.playlist != null && radio.audioService != null) {
            Playlist newPlaylist = radio.audioService.getPlaylist();
            // A service with no playlist, or an empty one, takes over the activity's playlist.
            if (newPlaylist == null || newPlaylist.size() == 0) {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.refreshPlaylist();
                radio.audioService.setRepeatMode(RepeatMode.OFF);
            } else if (radio.playlist.canReplaceWith(newPlaylist)) {
                radio.playlist = newPlaylist;
                radio.audioService.refreshPlaylist();
                radio.audioService.setRepeatMode(RepeatMode.OFF);
                PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
                if (adapter != null) {
                    // The adapter is pointed at the same object the activity now holds, so the
                    // list and the activity show one playlist.
                    adapter.setPlaylist(newPlaylist);
                }
            }
            // The saved position and pending state are applied only after the playlists have been
            // reconciled.
            if (radio.autoPlayPending) {
				radio.bindListAdapter(radio.getListView());
			}
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
        // Only the flag is reset. audioService keeps its last reference.
        radio.serviceBound = false;
    }
}
