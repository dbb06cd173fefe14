/*
 * Reacts to playlist manager broadcasts for the owning activity. A loaded or expanded playlist is
 * taken from the manager's current playlist and replaces owner.playlist. It gets the station's
 * repeat mode and the current shuffle mode, goes to the audio service and fills the list. A failed
 * load starts an expansion. The end of an expansion, or an expansion error, hides the refresh
 * progress.
 */
package com.caltavex.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio148084$PlaylistManagerReceiver extends BroadcastReceiver{
	final Radio148084 owner;
	public Radio148084$PlaylistManagerReceiver(Radio148084 aOwner){owner = aOwner;}

	@Override
	public void onReceive(Context aContext, Intent anIntent){
		String action = anIntent.getAction();

		if ("com.caltavex.roc16.Radio148084.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
			boolean bRestart = true;
			// && binds tighter than ||, so bRestart stays true only when a service exists and
			// either has no playlist or holds the old owner.playlist; another playlist in the
			// service is left alone.
			if ( owner.audioService == null || owner.audioService.getPlaylist() != null && !owner.audioService.getPlaylist().isSameAs(owner.playlist) ) {
				bRestart = false;
			}
			RepeatMode repeatMode = Radio148084.getRepeatMode();
			// The mode is read before owner.playlist is replaced, so it carries over from the
			// previous playlist.
			PlaylistMode playlistMode = owner.getPlaylistMode();
			Playlist loadedPlaylist = Radio148084_PlaylistManager.getCurrentPlaylist();
			if ( loadedPlaylist != null ) {
				owner.playlist = loadedPlaylist;
				owner.playlist.setRepeatMode(repeatMode);
				owner.playlist.setPlaylistMode(playlistMode);
				owner.updateServicePlaylist(owner.playlist);
				owner.refreshListAdapter(owner.getListView());

				/*
				 * Save the playlist in its new form
				 */
				owner.savePlaylist();

				/*
				 * Give the audio service the new playlist if appropriate
				 */
				if ( bRestart ) {
					// bRestart being true implies audioService is non-null here.
					owner.audioService.setPlaylist(owner.playlist);
					owner.audioService.refreshPlaylist();
				}
				Radio148084.isSeekBarShown();
				Radio148084.isTimeShown();
				owner.updateNowPlaying();

				/*
				 * If playback is paused, blink the time again
				 */
				if ( owner.audioService != null && owner.isPlayingFromPlaylist() && owner.audioService.getState() == PlayerState.Paused ) {
					owner.startTimeBlink();
				}
				Radio148084.isCacheStatusShown();
			}
		} else if ("com.caltavex.roc16.Radio148084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
			// A missing or stale saved playlist is rebuilt by expansion, whose result arrives as
			// PLAYLIST_EXPANDED.
			owner.expandPlaylist();
		} else if ("com.caltavex.roc16.Radio148084.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
			// Unlike the loaded branch, no save is requested here; expandPlaylist already asks the
			// manager to save after expanding.
			boolean bRestart = true;
			if ( owner.audioService == null || owner.audioService.getPlaylist() != null && !owner.audioService.getPlaylist().isSameAs(owner.playlist) ) {
				bRestart = false;
			}
			RepeatMode repeatMode = Radio148084.getRepeatMode();
			PlaylistMode playlistMode = owner.getPlaylistMode();
			Playlist expandedPlaylist = Radio148084_PlaylistManager.getCurrentPlaylist();
			if ( expandedPlaylist != null ) {
				owner.playlist = expandedPlaylist;
				owner.playlist.setRepeatMode(repeatMode);
				owner.playlist.setPlaylistMode(playlistMode);
				owner.updateServicePlaylist(owner.playlist);
				owner.refreshListAdapter(owner.getListView());

				/*
				 * Give the audio service the new playlist if appropriate
				 */
				if ( bRestart ) {
					owner.audioService.setPlaylist(owner.playlist);
					owner.audioService.refreshPlaylist();
				}
				Radio148084.isCacheStatusShown();
			}
			// Progress is hidden even when no playlist came back.
			owner.hideRefreshProgress();
		} else if ("com.caltavex.roc16.Radio148084.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {
			// Nothing to do
		} else if ("com.caltavex.roc16.Radio148084.PlaylistManager.broadcast.ERROR".equals(action) ) {
			String sPlaylistStatus = anIntent.getStringExtra("com.caltavex.roc16.PlaylistManager.extra.STATUS");
			if ( sPlaylistStatus != null ) {
				// valueOf throws on a status name that is not a PlaylistStatus.
				PlaylistStatus status = PlaylistStatus.valueOf(sPlaylistStatus);
				switch (status) {
				case ERROR_EXPANDING:
					owner.hideRefreshProgress();
					break;
				default:
					break;
				}
			}
		}
	}
}
