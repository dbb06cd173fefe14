package com.caltavex.player;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection used to handle events specific to the audio service binding.
 */
final class AudioServiceConnectionAlt implements ServiceConnection {

	final Radio148085 activity;

	AudioServiceConnectionAlt(final Radio148085 activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder svc) {
		// Assumes the binder is a ServiceBinder wrapping an AudioService. Any other binder throws
		// ClassCastException.
		activity.audioService = (AudioService) ((ServiceBinder) svc).getService();
        activity.serviceBound = true;
        
        Radio148085.access$3800();
        activity.updateNowPlaying();
        
        if (activity.audioService != null && activity.isPlayingFromPlaylist() &&
                activity.audioService.getState() == PlayerState.Paused) {
            Radio148085.access$6700(activity);
        }
        
        if (activity.playlist != null && activity.audioService != null) {
            Playlist p = activity.audioService.getPlaylist();
            // A service with no playlist, or an empty one, takes the activity's playlist and its
            // queue is rebuilt before playFrom.
            if (p == null || p.getCount() == 0) {
                //Recover current playlist.
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.resetQueue();
                activity.audioService.playFrom(Radio148085.access$4600());
            } else if (activity.playlist.mergeWith(p))  {
                activity.playlist = p;
                activity.audioService.resetQueue();
                activity.audioService.playFrom(Radio148085.access$4600());
                Radio148085.access$4600();
                
                PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(p);
                }
            }
            
            Radio148085.access$4600();
            // The pending selection is restored only when both a playlist and a service are
            // present.
            if (activity.restoreSelectionPending) {
                Radio148085.access$7300(activity);
                Radio148085.access$7400(activity);
            }
        }
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		// audioService keeps its reference here; only serviceBound marks the binding as gone.
		activity.serviceBound = false;
	}
}
