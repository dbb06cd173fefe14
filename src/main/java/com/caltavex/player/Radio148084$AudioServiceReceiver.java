/*
 * Updates the owning activity's playback controls from audio service broadcasts. State changes
 * switch between Play and Pause, start or stop the time blink, and reset the time. Position
 * changes update the time, and now-playing and error broadcasts set the track title. A broadcast
 * is acted on only while the owner's playlist is the one the service is using. After each state
 * change the list adapter is notified, so the row indicators follow the new state.
 */
package com.caltavex.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio148084$AudioServiceReceiver extends BroadcastReceiver{
	final Radio148084 owner;
	public Radio148084$AudioServiceReceiver(Radio148084 aOwner){owner = aOwner;}

	@Override
	public void onReceive(Context aContext, Intent anIntent){
		String action = anIntent.getAction();
		// isPlayingFromPlaylist also requires owner.audioService to be non-null, so while unbound
		// every broadcast is dropped.
		if (owner.isPlayingFromPlaylist() ) {
			if ("com.caltavex.roc16.broadcast.STATE_CHANGED".equals(action) ) {

				String sStateId = anIntent.getStringExtra("com.caltavex.roc16.extra.STATE");
				anIntent.getIntExtra("com.caltavex.roc16.extra.PLAYER_TYPE", 0);
				// Enum.valueOf throws if the extra is missing or names no PlayerState, so the
				// sender must always supply a valid name.
				PlayerState state = PlayerState.valueOf(sStateId);
				switch (state) {
				case Preparing:
					if ( owner.audioService != null ) {
						owner.setTrackTitle(owner.audioService.getNowPlayingText());
					}
					owner.updatePlayPauseButtons(true);
					owner.stopTimeBlink();
					if ( owner.seekBar != null ) {
						owner.seekBar.setProgress(0);
					}
					owner.setTimeText("0:00");
					break;
				case Playing:
					/*
					 * Show now playing text and time
					 */
					Radio148084.isSeekBarShown();
					Radio148084.isTimeShown();
					owner.updateNowPlaying();
					owner.updatePlayPauseButtons(true);
					owner.stopTimeBlink();
					break;
				case Paused:
					owner.updatePlayPauseButtons(false);
					owner.startTimeBlink();
					break;
				case Stopped:
					owner.resetProgress();
					owner.updatePlayPauseButtons(false);
					owner.stopTimeBlink();
					if ( owner.statusText == null || owner.statusText.equals(owner.getString(R.string.no_track)) ) {
						/*
						 * Keep the title when there is none or it already says "no track"
						 */
					} else {
						owner.setTrackTitle("");
					}
					break;
				default:
					break;
				}
				// Rows are redrawn after every state broadcast, including those of the default
				// case.
				BaseAdapter adapter = (BaseAdapter) owner.getListAdapter();
				if ( adapter != null ) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.caltavex.roc16.broadcast.POSITION_CHANGED".equals(action) ) {
				// Without a seek bar only the time text moves; the position is read the same way
				// in both branches.
				if ( owner.seekBar != null ) {
					/*
					 * Update seek bar and time
					 */
					int nPosition = anIntent.getIntExtra("com.caltavex.roc16.extra.SEEK_POSITION", 0);
					owner.seekBar.setProgress(nPosition);
					owner.setTimeText(TimeFormat.format(nPosition));
				} else {
					/*
					 * Update the onscreen time
					 */
					Radio148084.isTimeShown();
					int nPosition = anIntent.getIntExtra("com.caltavex.roc16.extra.SEEK_POSITION", 0);
					owner.setTimeText(TimeFormat.format(nPosition));
				}
			} else if ("com.caltavex.roc16.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
				Radio148084.isNowPlayingShown();
				String sNowPlayingText = anIntent.getStringExtra("com.caltavex.roc16.extra.NOW_PLAYING_TEXT");

				// Missing or empty text becomes the "no track" string. Non-empty text becomes
				// blank while the service is stopped and the title shows something other than "no
				// track", which matches the title clearing in the Stopped case.
				if ( sNowPlayingText == null || sNowPlayingText.length() == 0 ) {
					sNowPlayingText = owner.getString(R.string.no_track);
				} else if ( owner.audioService != null && owner.audioService.getState() == PlayerState.Stopped && owner.statusText != null && !owner.statusText.equals(owner.getString(R.string.no_track)) ) {
					/*
					 * The player is stopped; clear the text instead.
					 */
					sNowPlayingText = "";
				}
				owner.setTrackTitle(sNowPlayingText);
			} else if ("com.caltavex.roc16.broadcast.TRACK_CHANGED".equals(action) ) {
				// Nothing to do
			} else if ("com.caltavex.roc16.broadcast.ERROR".equals(action) ) {
				String sMessage = anIntent.getStringExtra("com.caltavex.roc16.extra.ERROR_MESSAGE");
				// A null message leaves the current title unchanged.
				if ( sMessage != null ) {
					owner.setTrackTitle(sMessage);
				}
			}
		}
	}
}
