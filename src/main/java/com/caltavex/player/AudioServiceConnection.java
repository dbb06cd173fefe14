package com.caltavex.player;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection used to handle events specific to the audio service binding.
 */
final class AudioServiceConnection implements ServiceConnection {

	final Radio148084 activity;

	AudioServiceConnection(final Radio148084 activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder svc) {
		// Assumes the binder is a ServiceBinder wrapping an AudioService. Any other binder throws
		// ClassCastException.
		activity.audioService = (AudioService) ((ServiceBinder) svc).getService();
        activity.serviceBound = true;
        
        Radio148084.isTimeShown();
        activity.updateNowPlaying();
        
        if (activity.audioService != null && activity.isPlayingFromPlaylist() &&
                activity.audioService.getState() == PlayerState.Paused) {
            activity.startTimeBlink();
        }
        
        if (activity.playlist != null && activity.audioService != null) {
            Playlist servicePlaylist = activity.audioService.getPlaylist();
            // A service with no playlist, or an empty one, takes the activity's playlist and its
            // state is re-read before the repeat mode is set.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                //Recover current playlist.
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.refreshPlaylist();
                activity.audioService.setRepeatMode(Radio148084.getRepeatMode());
            } else if (activity.playlist.canReplaceWith(servicePlaylist))  {
                activity.playlist = servicePlaylist;
                activity.audioService.refreshPlaylist();
                activity.audioService.setRepeatMode(Radio148084.getRepeatMode());
                Radio148084.getRepeatMode();
                
                PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(servicePlaylist);
                }
            }
            
            Radio148084.getRepeatMode();
            // A pending autoplay is handled only when both a playlist and a service are
            // present.
            if (activity.autoPlayPending) {
                activity.refreshListAdapter(activity.getListView());
                activity.updateNowPlaying();
            }
        }
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// audioService keeps its reference here; only serviceBound marks the binding as gone.
		activity.serviceBound = false;
	}
}
