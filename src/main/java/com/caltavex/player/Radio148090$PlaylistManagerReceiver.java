/*
 * Reacts to playlist-manager broadcasts by installing the manager's current playlist into the
 * radio activity and aligning it with the playback service. The loaded and expanded broadcasts
 * share one path: take the static current playlist, reset repeat to OFF, keep the activity's
 * playlist mode, copy the service's position and state into it, and rebind the list. Only the
 * loaded path also saves the playlist back. A failed load starts an expansion, and an expansion
 * error hides the progress spinner.
 */
package com.caltavex.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio148090$PlaylistManagerReceiver extends BroadcastReceiver
{
	final Radio148090 radio;
	
	public Radio148090$PlaylistManagerReceiver(Radio148090 radio)
	{
		this.radio = radio;
	}
	
	/**
	 * Copies the service's current index and player state onto the new playlist, then hands the
	 * playlist to the service. When the service's playlist neither matches the activity's nor is
	 * the same as the new one, the method returns without handing anything over.
	 */
	private void syncAudioService(Playlist playlist)
	{
		if (radio.audioService != null && playlist != null)
		{
			Playlist servicePlaylist = radio.audioService.getPlaylist();
			if (servicePlaylist != null)
			{
				Playlist.prepareCompare();
				if (!servicePlaylist.matches(radio.playlist))
				{
					if (!servicePlaylist.isSameAs(playlist))
					{
						return;
					}
					
					// The service playlist's own index is used only when that row holds the
					// service's current item. Otherwise the new playlist is searched by item, then
					// by uri, and a miss gives -1, which leaves the index unchanged.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), radio.audioService.getCurrentItem()))
					{
						AudioItem item = radio.audioService.getCurrentItem();
						index = -1;
						if (item != null)
						{
							index = playlist.indexOf(item);
							if (index == -1)
							{
								index = playlist.indexOfUri(item.getUri());
							}
						}
					}
					if (playlist.isValidIndex(index))
					{
						playlist.setCurrentIndex(index);
					}
				}
				
				playlist.setPlayerState(radio.audioService.getState());
			}
			
			radio.audioService.setPlaylist(playlist);
			radio.audioService.refreshPlaylist();
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		if ("com.caltavex.roc16.Radio148090.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// Captured before radio.playlist is replaced, so it records whether the service held
			// the old playlist, or no playlist at all.
			boolean servicePlaylistMatches = (radio.audioService != null && (radio.audioService.getPlaylist() == null || radio.audioService.getPlaylist().isSameAs(radio.playlist)));
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode playlistMode = radio.getPlaylistMode();
			Playlist loadedPlaylist = Radio148090_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null)
			{
				radio.playlist = loadedPlaylist;
				radio.playlist.setRepeatMode(repeatMode);
				radio.playlist.setPlaylistMode(playlistMode);
				syncAudioService(radio.playlist);
				radio.updateListView(radio.getListView());
				radio.savePlaylistFile();
				if (servicePlaylistMatches)
				{
					radio.audioService.setPlaylist(radio.playlist);
					radio.audioService.refreshPlaylist();
				}
				radio.refreshPlaybackUi();
				// refreshPlaybackUi never touches the clock, so a service paused on this playlist
				// needs the blinking restarted here.
				if (radio.audioService != null && radio.isPlayingThisPlaylist() && radio.audioService.getState() == PlayerState.Paused)
				{
					radio.stopClock();
				}
			}
		}
		else if ("com.caltavex.roc16.Radio148090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			radio.expandPlaylist();
		}
		else if ("com.caltavex.roc16.Radio148090.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			boolean servicePlaylistMatches = (radio.audioService != null && (radio.audioService.getPlaylist() == null || radio.audioService.getPlaylist().isSameAs(radio.playlist)));
			RepeatMode repeatMode = RepeatMode.OFF;
			PlaylistMode playlistMode = radio.getPlaylistMode();
			Playlist loadedPlaylist = Radio148090_PlaylistManager.getCurrentPlaylist();
			if (loadedPlaylist != null)
			{
				radio.playlist = loadedPlaylist;
				radio.playlist.setRepeatMode(repeatMode);
				radio.playlist.setPlaylistMode(playlistMode);
				syncAudioService(radio.playlist);
				radio.updateListView(radio.getListView());
				if (servicePlaylistMatches)
				{
					radio.audioService.setPlaylist(radio.playlist);
					radio.audioService.refreshPlaylist();
				}
			}
			// Runs even when no playlist came back, so the spinner never stays up after an
			// expansion broadcast.
			radio.hidePlaylistProgress();
		}
		else if ("com.caltavex.roc16.Radio148090.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		{
		}
		else if ("com.caltavex.roc16.Radio148090.PlaylistManager.broadcast.ERROR".equals(action))
		{
			String statusText = intent.getStringExtra("com.caltavex.roc16.PlaylistManager.extra.STATUS");
			if (statusText != null)
			{
				// valueOf throws IllegalArgumentException for a status name that PlaylistStatus
				// does not define.
				PlaylistStatus status = PlaylistStatus.valueOf(statusText);
				switch (status)
				{
				case ERROR_EXPANDING:
					radio.hidePlaylistProgress();
					break;
					
				default:
					break;
				}
			}
		}
	}
}
