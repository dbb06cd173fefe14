/*
 * Applies the playlist manager service's broadcast results to the owning activity. LOADED and
 * EXPANDED both take the manager's current playlist, give it the station's repeat mode and the
 * activity's playlist mode, sync it to the audio service and rebind the list adapter. LOADED also
 * saves it and refreshes the now-playing display, while NOT_LOADED asks the activity to expand the
 * playlist from resources, whose result comes back here as EXPANDED. EXPANDED and an ERROR with
 * status ERROR_EXPANDING hide the refresh spinner that expandPlaylist showed.
 */
package com.caltavex.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio148087$PlaylistManagerReceiver extends
	BroadcastReceiver {

	final Radio148087 activity;
    
    public Radio148087$PlaylistManagerReceiver(Radio148087 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
        
        final String action = intent.getAction();

        if ("com.caltavex.roc16.Radio148087.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        	// Whether the audio service should be given the new playlist.
        	boolean attachToService = !(activity.audioService == null
        			|| activity.audioService.getPlaylist() != null
        			&& !activity.audioService.getPlaylist().isSameAs(activity.playlist));
        	
        	// attachToService was computed against the old playlist, before activity.playlist is
        	// replaced below.
        	RepeatMode repeatMode = Radio148087.getRepeatMode();
			PlaylistMode mode = activity.getPlaylistMode();

    	    Playlist currentPlaylist =
    	       	Radio148087_PlaylistManager.getCurrentPlaylist();
    	    
    	    // When the manager reports no current playlist, the activity keeps its old playlist
    	    // and display unchanged.
    	    if (currentPlaylist != null) {
        	    activity.playlist = currentPlaylist;
        		activity.playlist.setRepeatMode(repeatMode);
        		activity.playlist.setPlaylistMode(mode);
        		
        		// syncPlaylist carries the service's current track index and player state onto the
        		// new playlist before the list adapter and the save step see it.
        		activity.syncPlaylist(activity.playlist);

			    activity.applyListAdapter(activity.getListView());
        		
        		// savePlaylist also stores this playlist as the manager's current one before
        		// requesting the write.
        		activity.savePlaylist();
			    
			    if (attachToService) {
				    activity.audioService.setPlaylist(activity.playlist);
				    activity.audioService.refreshPlaylist();
			    }

			    Radio148087.isSeekEnabled();
			    Radio148087.isTimeDisplayEnabled();
			    
        	    // Update the status label and title.
				activity.refreshNowPlaying();
				
				// A paused service makes the time blink after refreshNowPlaying.
				if (activity.audioService != null && activity.isPlayingPlaylist()
						&& activity.audioService.getState() == PlayerState.Paused) {
					activity.stopClock();
				}
				
				Radio148087.isCacheEnabled();
    	    }
		} else if ("com.caltavex.roc16.Radio148087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			// Expand the playlist, because no saved one could be loaded.
        	activity.expandPlaylist();
		} else if ("com.caltavex.roc16.Radio148087.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        	// Same test as in the LOADED branch, again computed before activity.playlist is
        	// replaced.
        	boolean attachToService = !(activity.audioService == null
        			|| activity.audioService.getPlaylist() != null
        			&& !activity.audioService.getPlaylist().isSameAs(activity.playlist));
        	
        	RepeatMode repeatMode = Radio148087.getRepeatMode();
			PlaylistMode mode = activity.getPlaylistMode();

    	    Playlist currentPlaylist =
    	       	Radio148087_PlaylistManager.getCurrentPlaylist();
    	    
    	    if (currentPlaylist != null) {
        	    activity.playlist = currentPlaylist;
        		activity.playlist.setRepeatMode(repeatMode);
        		activity.playlist.setPlaylistMode(mode);
        		
        		activity.syncPlaylist(activity.playlist);

				activity.applyListAdapter(activity.getListView());
			    
			    if (attachToService) {
				    activity.audioService.setPlaylist(activity.playlist);
				    activity.audioService.refreshPlaylist();
			    }
			    
			    Radio148087.isCacheEnabled();
			}

        	// Runs whether or not a playlist came back, so the spinner started by expandPlaylist
        	// is cleared in both cases.
        	activity.hideProgressSpinner();
		} else if (!"com.caltavex.roc16.Radio148087.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
				&& "com.caltavex.roc16.Radio148087.PlaylistManager.broadcast.ERROR".equals(action)) {
			String status = intent.getStringExtra("com.caltavex.roc16.PlaylistManager.extra.STATUS");
			
			// A missing or unknown status name is dropped; of the known statuses only
			// ERROR_EXPANDING changes the UI.
			if (status == null) { return; }
			
			PlaylistStatus playlistStatus;
			try {
				playlistStatus = PlaylistStatus.valueOf(status);
			} catch (IllegalArgumentException e) {
				return;
			}

			switch (playlistStatus) {
			case ERROR_EXPANDING:
        		activity.hideProgressSpinner();
				break;
			default:
				break;
			}
		}
    }

}
