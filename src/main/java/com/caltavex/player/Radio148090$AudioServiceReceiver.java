/*
 * Turns broadcasts from the playback service into updates of the radio activity's title, time
 * text, seek bar, buttons and clock. It acts only while the service holds the activity's own
 * playlist. A state change selects the UI setup for the new player state and then refreshes the
 * list adapter so the rows redraw. A position change moves the seek bar and the time text, and
 * now-playing text or error broadcasts set the title.
 */
package com.caltavex.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio148090$AudioServiceReceiver extends BroadcastReceiver
{
	final Radio148090 radio;
	
	public Radio148090$AudioServiceReceiver(Radio148090 radio)
	{
		super();
		this.radio = radio;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		// Broadcasts from a service that is playing some other playlist are dropped, so this
		// screen never shows another playlist's progress.
		if (radio.isPlayingThisPlaylist())
		{
			if ("com.caltavex.roc16.broadcast.STATE_CHANGED".equals(action))
			{
				String stateText = intent.getStringExtra("com.caltavex.roc16.extra.STATE");
				intent.getIntExtra("com.caltavex.roc16.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws IllegalArgumentException for an unknown name and
				// NullPointerException when the STATE extra is missing.
				PlayerState state = PlayerState.valueOf(stateText);
				switch (state)
				{
				case Preparing:
					if (radio.audioService != null)
					{
						String nowPlayingText = radio.audioService.getNowPlayingText();
						radio.setTitleText(nowPlayingText);
					}
					radio.updatePlayButtons(true);
					radio.startClock();
					if (radio.seekBar != null)
					{
						radio.seekBar.setProgress(0);
					}
					radio.setTimeText("0:00");
					break;
					
				case Stopped:
					radio.resetProgress();
					radio.updatePlayButtons(false);
					radio.startClock();
					// The title is cleared only when it holds something other than the no-track
					// text, so that placeholder survives a stop.
					if (radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track)))
					{
						radio.setTitleText("");
					}
					break;
					
				case Playing:
					radio.refreshPlaybackUi();
					radio.updatePlayButtons(true);
					radio.startClock();
					break;
					
				case Paused:
					radio.updatePlayButtons(false);
					radio.stopClock();
					break;
					
				default:
					break;
				}
				
				// Runs after every state change, including states the switch does not handle, so
				// the list rows always redraw.
				BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.caltavex.roc16.broadcast.POSITION_CHANGED".equals(action))
			{
				int seekPosition;
				if (radio.seekBar != null)
				{
					// A missing extra reads as 0, which shows as the start of the track.
					seekPosition = intent.getIntExtra("com.caltavex.roc16.extra.SEEK_POSITION", 0);
					radio.seekBar.setProgress(seekPosition);
					radio.setTimeText(TimeFormat.format(seekPosition));
				}
				else
				{
					seekPosition = intent.getIntExtra("com.caltavex.roc16.extra.SEEK_POSITION", 0);
					radio.setTimeText(TimeFormat.format(seekPosition));
				}
			}
			else if ("com.caltavex.roc16.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String nowPlayingText = intent.getStringExtra("com.caltavex.roc16.extra.NOW_PLAYING_TEXT");
				// Empty or missing text shows the no-track string. A stopped service that has some
				// other title showing clears the title instead, as the Stopped branch does.
				if (nowPlayingText == null || nowPlayingText.length() == 0)
				{
					nowPlayingText = radio.getString(R.string.no_track);
				}
				else if (radio.audioService != null && radio.audioService.getState() == PlayerState.Stopped)
				{
					if (radio.statusText != null && !radio.statusText.equals(radio.getString(R.string.no_track)))
					{
						nowPlayingText = "";
					}
				}
				radio.setTitleText(nowPlayingText);
			}
			else if ("com.caltavex.roc16.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.caltavex.roc16.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.caltavex.roc16.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					radio.setTitleText(errorMessage);
				}
			}
		}
	}
}
