/*
 * Turns audio service broadcasts into updates of the activity's title, play/pause buttons, clock,
 * seek bar and list. It acts only while the activity's playlist is the one the service holds, and
 * ignores every broadcast otherwise. STATE_CHANGED picks a UI setup for each player state and then
 * redraws the list. POSITION_CHANGED moves the time display, NOW_PLAYING_TEXT_CHANGED sets the
 * title, and ERROR shows its message as the title.
 */
package com.caltavex.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

//
// Audio service receiver
//

public class Radio148085$AudioServiceReceiver extends BroadcastReceiver {
	final Radio148085 activity;

	public Radio148085$AudioServiceReceiver(final Radio148085 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();

		if (activity.isPlayingPlaylist()) {
			if ("com.caltavex.roc16.broadcast.STATE_CHANGED".equals(action)) {
				final String stateString = intent.getStringExtra("com.caltavex.roc16.extra.STATE");
				int receivedPlayerType = intent.getIntExtra("com.caltavex.roc16.extra.PLAYER_TYPE", 0);

				// valueOf throws if the state extra is missing or is not a PlayerState name, so
				// the service must send a valid name.
				switch (PlayerState.valueOf(stateString)) {
				case Preparing: {
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}

					activity.updatePlayPauseButtons(true);
					activity.startClock();

					if (activity.seekBar != null) {
						activity.seekBar.setProgress(0);
					}
					activity.setTimeText("0:00");
					break;
				}

				case Stopped: {
					activity.resetProgress();
					activity.updatePlayPauseButtons(false);
					activity.startClock();

					// The title is blanked only when it does not already show the no-track text,
					// so that placeholder survives a stop.
					if (activity.statusText != null
							&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}
					break;
				}

				case Playing: {
					Radio148085.hasVideo();
					Radio148085.hasMusic();

					activity.refreshNowPlaying();
					activity.updatePlayPauseButtons(true);
					activity.startClock();
					break;
				}

				case Paused: {
					activity.updatePlayPauseButtons(false);
					activity.stopClock();
					break;
				}

				default:
					break;
				}

				// The list is redrawn after every state change so its rows reflect the new state;
				// the adapter can still be absent when no playlist has been bound.
				final BaseAdapter adapter = (BaseAdapter)activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.caltavex.roc16.broadcast.POSITION_CHANGED".equals(action)) {
				// Updates from the service for the current playing time
				if (activity.seekBar != null) {
					// The seek position extra defaults to 0 and drives both the bar and the text;
					// without a bar only the text moves.
					int position = intent.getIntExtra("com.caltavex.roc16.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setTimeText(Radio148085.formatTime(position));
				} else {
					Radio148085.hasMusic();
					int position = intent.getIntExtra("com.caltavex.roc16.extra.SEEK_POSITION", 0);
					activity.setTimeText(Radio148085.formatTime(position));
				}
			} else if ("com.caltavex.roc16.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				Radio148085.isLiveStreaming();
				String text = intent.getStringExtra("com.caltavex.roc16.extra.NOW_PLAYING_TEXT");
				// Non-empty text is still cleared while the service is stopped, unless the title
				// already shows the no-track placeholder; empty or missing text becomes that
				// placeholder.
				if (text != null && text.length() != 0) {
					if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped
							&& activity.statusText != null
							&& !activity.statusText.equals(activity.getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = activity.getString(R.string.no_track);
				}
				activity.setTrackTitle(text);
			} else if (!"com.caltavex.roc16.broadcast.TRACK_CHANGED".equals(action)
					&& "com.caltavex.roc16.broadcast.ERROR".equals(action)) {
				// Only ERROR reaches this point; TRACK_CHANGED, though registered, matches no
				// branch. A missing message leaves the title as it is.
				final String error = intent.getStringExtra("com.caltavex.roc16.extra.ERROR_MESSAGE");
				if (error != null) {
					activity.setTrackTitle(error);
				}
			}
		}
	}
}
