/*
 * Reacts to the playlist manager's broadcasts by installing its current playlist in the activity
 * and, when suitable, in the audio service. LOADED and EXPANDED share the same steps: apply the
 * default repeat mode and the activity's playlist mode, sync with the service, rebind the list,
 * then hand the playlist to the service. Only LOADED also saves the playlist and refreshes the
 * now-playing display. NOT_LOADED falls back to expanding from resources, and an expansion ERROR
 * stops the refresh spinner.
 */
package com.caltavex.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio148085$PlaylistManagerReceiver extends BroadcastReceiver {
	final Radio148085 activity;

	public Radio148085$PlaylistManagerReceiver(final Radio148085 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		boolean updateService = true;
		final String action = intent.getAction();

		if ("com.caltavex.roc16.Radio148085.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// updateService is decided before the playlist is replaced, so it is tested against
			// the activity's previous playlist. It stays true only when the service exists and
			// holds no playlist or the same one. Because && binds tighter than ||, a null service
			// always clears it, so the audioService calls further down never run on null.
			if (activity.audioService == null || activity.audioService.getPlaylist() != null
					&& !activity.audioService.getPlaylist().isSameAs(activity.playlist)) {
				updateService = false;
			}
			final RepeatMode repeatMode = Radio148085.getDefaultRepeatMode();
			final PlaylistMode playlistMode = activity.getPlaylistMode();

			// Pull the new playlist data the service just got for us onto the list.
			final Playlist playlist = Radio148085_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				// At this point activity.playlist and the argument are the same object, which
				// syncServicePlaylist relies on when it compares playlists.
				activity.syncServicePlaylist(activity.playlist);
				activity.updateListAdapter(activity.getListView());
				activity.savePlaylist();
				if (updateService) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
				}
				Radio148085.hasVideo();
				Radio148085.hasMusic();
				activity.refreshNowPlaying();
				if (activity.audioService != null && activity.isPlayingPlaylist()
						&& activity.audioService.getState() == PlayerState.Paused) {
					activity.stopClock();
				}
				Radio148085.hasPodcast();
			}
		} else if ("com.caltavex.roc16.Radio148085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// Expanding from assets since we currently don't have a playlist saved
			activity.expandPlaylist();
		} else if ("com.caltavex.roc16.Radio148085.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			if (activity.audioService == null || activity.audioService.getPlaylist() != null
					&& !activity.audioService.getPlaylist().isSameAs(activity.playlist)) {
				updateService = false;
			}
			final RepeatMode repeatMode = Radio148085.getDefaultRepeatMode();
			final PlaylistMode playlistMode = activity.getPlaylistMode();

			final Playlist playlist = Radio148085_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlaylistMode(playlistMode);
				activity.syncServicePlaylist(activity.playlist);
				activity.updateListAdapter(activity.getListView());
				if (updateService) {
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.refreshPlaylist();
				}
				Radio148085.hasPodcast();
			}
			// Runs whether or not a playlist came back, so the spinner always stops after an
			// expansion broadcast.
			activity.hideRefreshProgress();
		} else if (!"com.caltavex.roc16.Radio148085.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.caltavex.roc16.Radio148085.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent.getStringExtra("com.caltavex.roc16.PlaylistManager.extra.STATUS");
			if (status != null) {
				// valueOf throws on a status name that is not a PlaylistStatus constant; every
				// status other than ERROR_EXPANDING is ignored.
				PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
				switch (playlistStatus) {
				case ERROR_EXPANDING:
					activity.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}
