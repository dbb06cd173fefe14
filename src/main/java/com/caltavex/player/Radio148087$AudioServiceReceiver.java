/*
 * Turns the audio service's broadcasts into updates of the owning activity's buttons, clock, seek
 * bar, time text, track title and list. Every action is ignored unless the activity's playlist is
 * the one the service currently holds. STATE_CHANGED parses a PlayerState name, updates the
 * controls for that state, then redraws the list. POSITION_CHANGED moves the seek bar and time
 * text, NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title. The
 * activity creates and registers this receiver in onStart and unregisters it in onStop.
 */
package com.caltavex.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio148087$AudioServiceReceiver extends BroadcastReceiver {

    final Radio148087 activity;

    public Radio148087$AudioServiceReceiver(Radio148087 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
        
        final String action = intent.getAction();

        // This check runs before the action is looked at, so even position ticks are dropped while
        // no service is attached or the service holds a different playlist.
        if (!activity.isPlayingPlaylist()) {
    		return;
        }
        
        if ("com.caltavex.roc16.broadcast.STATE_CHANGED".equals(action)) {
			final String playerStateStr =
        		intent.getStringExtra("com.caltavex.roc16.extra.STATE");
			
			intent.getIntExtra("com.caltavex.roc16.extra.PLAYER_TYPE", 0);
			
			// A missing extra or a name outside PlayerState ends handling quietly; valueOf is
			// case-sensitive and throws IllegalArgumentException, so a name such as "playing"
			// would be rejected.
			if (playerStateStr == null) {
				return;
			}
			
			PlayerState playerState;
			try {
				playerState = PlayerState.valueOf(playerStateStr);
			} catch (IllegalArgumentException e) {
				return;
			}
			
			switch (playerState) {
    		case Preparing:
				if (activity.audioService != null) {
				    activity.setTrackTitle(activity.audioService.getNowPlayingText());
	        	}
    			
    			activity.updateControlButtons(true);

    			activity.startClock();

   				// The seek bar may be null after onStop cleared it, so only the time text is reset
   				// in that case.
   				if (activity.seekBar != null) {
    					activity.seekBar.setProgress(0);
   				}
    			activity.setTimeText("0:00");
    			
    			break;
    		case Stopped:
    			activity.resetProgress();

           		activity.updateControlButtons(false);
           		
           		// startClock stops any blinking and shows the time, so a stopped player shows a
           		// steady 0:00 rather than the paused blink.
           		activity.startClock();
            	
            	// The title is cleared only when it does not already read the no-track string, so
            	// that placeholder stays on screen.
            	if (activity.statusText != null &&
            			!activity.statusText.equals(activity.getString(R.string.no_track))) {
            		activity.setTrackTitle("");
            	}
            	break;
    		case Playing:
    			Radio148087.isSeekEnabled();
    			Radio148087.isTimeDisplayEnabled();
    			
    			activity.refreshNowPlaying();
    			
    			activity.updateControlButtons(true);

    			activity.startClock();
    			
    			break;
    		case Paused:
        		activity.updateControlButtons(false);

        		// stopClock starts the time text blinking, which marks the paused state.
        		activity.stopClock();
    			
    			break;
    		default:
    			break;
    		}
    		
    		// Redraw the list.
    		BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
    		// The adapter is null until applyListAdapter has run, so the redraw is skipped before
    		// a playlist is shown.
    		if (adapter != null) {
    			adapter.notifyDataSetChanged();
    		}
        } else if ("com.caltavex.roc16.broadcast.POSITION_CHANGED".equals(action)) {
        	if (activity.seekBar != null) {
        		// Update time and position in the displays.
        		
        		int seekPosition = intent.getIntExtra("com.caltavex.roc16.extra.SEEK_POSITION", 0);
            	
        		activity.seekBar.setProgress(seekPosition);
            	activity.setTimeText(TimeFormat.format(seekPosition));
        	} else {
        		Radio148087.isTimeDisplayEnabled();
        		
        		// Update the time in the display.
            	int seekPosition = intent.getIntExtra("com.caltavex.roc16.extra.SEEK_POSITION", 0);
           		activity.setTimeText(TimeFormat.format(seekPosition));
        	}
        } else if ("com.caltavex.roc16.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        	Radio148087.isNowPlayingTextEnabled();
        	
        	String nowPlayingText =
        		intent.getStringExtra("com.caltavex.roc16.extra.NOW_PLAYING_TEXT");
        	
        	// Empty text becomes the no-track string; any other text is blanked while the service
        	// is stopped, unless the title already reads no-track.
        	if (nowPlayingText == null || nowPlayingText.length() == 0) {
        		nowPlayingText = activity.getString(R.string.no_track);
        	} else if (activity.audioService != null &&
        			activity.audioService.getState() == PlayerState.Stopped &&
        			activity.statusText != null && !activity.statusText.equals(
                			activity.getString(R.string.no_track))) {
        		nowPlayingText = "";
        	}

            activity.setTrackTitle(nowPlayingText);
        } else if (!"com.caltavex.roc16.broadcast.TRACK_CHANGED".equals(action)
        		&& "com.caltavex.roc16.broadcast.ERROR".equals(action)) {
        	// The first test cannot exclude anything the second accepts, so only the ERROR action
        	// reaches this branch; a null message leaves the title as it was.
        	String errorMessage =
        		intent.getStringExtra("com.caltavex.roc16.extra.ERROR_MESSAGE");
        	
        	if (errorMessage != null) {
                activity.setTrackTitle(errorMessage);
        	}
        }
    }
}
