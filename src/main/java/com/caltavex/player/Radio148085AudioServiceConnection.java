/*
 * Connects the activity to the audio service once the binding completes: it stores the service,
 * marks it bound, refreshes the now-playing display, and then reconciles the playlists held by the
 * activity and the service. An empty service takes the activity's playlist; otherwise, when
 * canReplaceWith allows, the activity and its adapter adopt the service's playlist. Disconnection
 * only clears serviceBound.
 */
package com.caltavex.player;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection used to handle events specific to the audio service binding.
 */
final class Radio148085AudioServiceConnection implements ServiceConnection {

	final Radio148085 activity;

	Radio148085AudioServiceConnection(final Radio148085 activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder svc) {
		// Assumes the binder is a ServiceBinder wrapping an AudioService. Any other binder throws
		// ClassCastException.
		activity.audioService = (AudioService) ((ServiceBinder) svc).getService();
        activity.serviceBound = true;
        
        Radio148085.hasMusic();
        activity.refreshNowPlaying();
        
        if (activity.audioService != null && activity.isPlayingPlaylist() &&
                activity.audioService.getState() == PlayerState.Paused) {
            // stopClock runs only when isPlayingPlaylist holds and the service reports the Paused
            // state.
            activity.stopClock();
        }
        
        if (activity.playlist != null && activity.audioService != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            // A service with no playlist, or an empty one, takes the activity's playlist and its
            // state is re-read before the repeat mode is set.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                //Recover current playlist.
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refreshPlaylist();
                activity.audioService.setRepeatMode(Radio148085.getDefaultRepeatMode());
            } else if (activity.playlist.canReplaceWith(servicePlaylist))  {
                // From here the activity holds the same Playlist object as the service.
                activity.playlist = servicePlaylist;
                activity.audioService.refreshPlaylist();
                activity.audioService.setRepeatMode(Radio148085.getDefaultRepeatMode());
                Radio148085.getDefaultRepeatMode();
                
                // Assumes the adapter is a PlaylistAdapter; it is pointed at the service's
                // playlist so the rows show its items.
                PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }
            
            Radio148085.getDefaultRepeatMode();
            // A pending autoplay is handled only when both a playlist and a service are
            // present.
            if (activity.autoPlayPending) {
                // The list adapter is updated from the list view before the now-playing display is
                // refreshed a second time.
                activity.updateListAdapter(activity.getListView());
                activity.refreshNowPlaying();
            }
        }
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// audioService keeps its reference here; only serviceBound marks the binding as gone.
		activity.serviceBound = false;
	}
}
