package com.caltavex.player;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class PlaybackServiceConnection83 implements ServiceConnection {

	final Radio148083 radio;

	PlaybackServiceConnection83(Radio148083 radio) {
		this.radio = radio;
	}

	@Override
	public final void onServiceConnected(ComponentName className,
			IBinder binder) {
		// The cast requires the binder to be a ServiceBinder; any other binder throws
		// ClassCastException.
		radio.audioService = (AudioService) ((ServiceBinder)binder).getService();
		radio.serviceConnected = true;
		Radio148083.isTimeShown();
		radio.updateNowPlaying();
		// A service paused on this playlist makes the time blink again before the playlists are
		// compared.
		if (radio.audioService != null && radio.isServicePlayingPlaylist() && radio.audioService.getState() == PlayerState.Paused) {
			radio.startTimeBlink();
		}
		if (radio.playlist == null || radio.audioService == null) {
			return;
		}
		Playlist servicePlaylist = radio.audioService.getPlaylist();
		// An empty or missing service playlist is filled from the activity's playlist. A service
		// holding another copy of the same playlist keeps its own, and the screen shows that one.
		if (servicePlaylist == null || servicePlaylist.size() == 0) {
			radio.audioService.setPlaylist(radio.playlist);
			radio.audioService.refreshPlaylist();
			radio.audioService.setRepeatMode(Radio148083.getRepeatMode());
		} else if (radio.playlist.canReplaceWith(servicePlaylist)) {
			radio.playlist = servicePlaylist;
			radio.audioService.refreshPlaylist();
			radio.audioService.setRepeatMode(Radio148083.getRepeatMode());
			Radio148083.getRepeatMode();
			PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
			if (adapter != null) {
				adapter.setPlaylist(servicePlaylist);
			}
		}
		Radio148083.getRepeatMode();
		// List position and UI are updated only when an autoplay is pending.
		if (radio.autoPlayPending) {
			radio.updateListAdapter(radio.getListView());
			radio.updateNowPlaying();
		}
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		radio.serviceConnected = false;
	}
}
