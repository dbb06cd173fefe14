/*
 * Binds the activity to the audio service and reconciles their playlists once connected. The
 * service takes the activity's playlist if it has none of its own, or the activity adopts the
 * service's playlist when canReplaceWith allows it, updating the adapter to match.
 */
package com.caltavex.player;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio148087AudioServiceConnection implements ServiceConnection {
	final Radio148087 radio;
	
	Radio148087AudioServiceConnection(Radio148087 radio) {
		this.radio = radio;
	}
	
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // The binder must be a ServiceBinder, or the cast throws.
        radio.audioService = (AudioService) ((ServiceBinder) service).getService();
        radio.serviceBound = true;
        Radio148087.isTimeDisplayEnabled();
        radio.refreshNowPlaying();
        // If the service is paused on this playlist, the time blinks again.
        if (radio.audioService != null && radio.isPlayingPlaylist() && radio.audioService.getState() == PlayerState.Paused) {
            radio.stopClock();
        }
        if (radio.playlist != null && radio.audioService != null) {
            Playlist newPlaylist = radio.audioService.getPlaylist();
            // A service with a null or empty playlist is handed the activity's playlist and the
            // saved repeat mode.
            if (newPlaylist == null || newPlaylist.size() == 0) {
                radio.audioService.setPlaylist(radio.playlist);
                radio.audioService.refreshPlaylist();
                radio.audioService.setRepeatMode(Radio148087.getRepeatMode());
            } else if (radio.playlist.canReplaceWith(newPlaylist)) {
                radio.playlist = newPlaylist;
                radio.audioService.refreshPlaylist();
                radio.audioService.setRepeatMode(Radio148087.getRepeatMode());
                Radio148087.getRepeatMode();
                PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(newPlaylist);
                }
            }
            Radio148087.getRepeatMode();
            if (radio.autoPlayPending) {
				radio.applyListAdapter(radio.getListView());
				radio.refreshNowPlaying();
			}
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
        // Only the flag is cleared; audioService keeps its last value, so serviceBound tells
        // whether the binding is live.
        radio.serviceBound = false;
    }
}
