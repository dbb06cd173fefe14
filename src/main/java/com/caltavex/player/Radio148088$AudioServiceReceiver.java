/*
 * Turns the audio service's playback broadcasts into screen updates on the Radio148088 activity
 * passed to the constructor. onReceive acts only while the activity's playlist isSameAs the one
 * the service holds, so broadcasts about any other playlist leave the screen as it is.
 * STATE_CHANGED maps its state-name extra to a PlayerState and redraws the buttons, clock, seek
 * bar, title and list. POSITION_CHANGED moves the seek bar and time text, NOW_PLAYING_TEXT_CHANGED
 * sets the title, and ERROR shows its message as the title. The activity fields it touches
 * (audioService, seekBar, statusText) may be null and are checked first.
 */
package com.caltavex.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio148088$AudioServiceReceiver extends BroadcastReceiver
{
    final Radio148088 activity;

    public Radio148088$AudioServiceReceiver(final Radio148088 activity) {
        super();
        this.activity = activity;
    }

    /**
     * Gives null for a missing or unknown state name instead of letting valueOf throw, so a bad or
     * absent extra just skips the state switch in onReceive. The name must match an enum constant
     * exactly, case included. The null test comes first because valueOf throws on a null name.
     */
    private static PlayerState parseState(final String name) {
        if (name == null) {
            return null;
        }
        try {
            return PlayerState.valueOf(name);
        }
        catch (IllegalArgumentException ex) {
            return null;
        }
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        // Every action is gated here; while the service plays another playlist, or no service is
        // bound, nothing on the screen changes.
        if (this.activity.isPlayingPlaylist()) {
            if ("com.caltavex.roc16.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.caltavex.roc16.extra.STATE");
                intent.getIntExtra("com.caltavex.roc16.extra.PLAYER_TYPE", 0);
                final PlayerState state = parseState(stateName);
                if (state != null) switch (state) {
                    // A new track is starting: the title comes from the service, the pause button
                    // replaces play, the clock stops blinking and the position is reset to 0 and
                    // 0:00.
                    case Preparing:
                        if (this.activity.audioService != null) {
                            this.activity.setTitleText(this.activity.audioService.getNowPlayingText());
                        }
                        this.activity.updatePlayPauseButtons(true);
                        this.activity.resumeClock();
                        if (this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }
                        this.activity.setTimeText("0:00");
                        break;
                    case Stopped:
                        this.activity.resetSeekBar();
                        this.activity.updatePlayPauseButtons(false);
                        this.activity.resumeClock();
                        // The title is blanked on stop unless it already shows the no-track text,
                        // so that message stays visible after a stop.
                        if (this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                            this.activity.setTitleText("");
                        }
                        break;
                    case Playing:
                        this.activity.updateNowPlaying();
                        this.activity.updatePlayPauseButtons(true);
                        this.activity.resumeClock();
                        break;
                    // Pausing makes the time display blink through pauseClock; Preparing, Stopped
                    // and Playing call resumeClock to stop it.
                    case Paused:
                        this.activity.updatePlayPauseButtons(false);
                        this.activity.pauseClock();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after each STATE_CHANGED, even when the state name could not
                // be parsed, so rows can show the new play state.
                final BaseAdapter listAdapter = (BaseAdapter) this.activity.getListAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
            else if ("com.caltavex.roc16.broadcast.POSITION_CHANGED".equals(action)) {
                if (this.activity.seekBar != null) {
                    // The position extra defaults to 0 when absent; with a seek bar the bar and
                    // the text move together, without one only the text changes.
                    final int seekPosition = intent.getIntExtra("com.caltavex.roc16.extra.SEEK_POSITION", 0);
                    this.activity.seekBar.setProgress(seekPosition);
                    this.activity.setTimeText(TimeFormat.format(seekPosition));
                }
                else {
                    final int seekPosition = intent.getIntExtra("com.caltavex.roc16.extra.SEEK_POSITION", 0);
                    this.activity.setTimeText(TimeFormat.format(seekPosition));
                }
            }
            else if ("com.caltavex.roc16.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.caltavex.roc16.extra.NOW_PLAYING_TEXT");
                // A non-empty text is replaced by "" while the service is stopped and the title
                // holds something other than the no-track string; a null or empty text is replaced
                // by the no-track string. Example: stopped, title "Song A", incoming "Song B"
                // gives an empty title.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (this.activity.audioService != null && this.activity.audioService.getState() == PlayerState.Stopped && this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                else {
                    nowPlayingText = this.activity.getString(R.string.no_track);
                }
                this.activity.setTitleText(nowPlayingText);
            }
            else if (!"com.caltavex.roc16.broadcast.TRACK_CHANGED".equals(action)
                    && "com.caltavex.roc16.broadcast.ERROR".equals(action)) {
                // Only the ERROR action reaches this body. A null message leaves the title
                // unchanged.
                final String errorMessage = intent.getStringExtra("com.caltavex.roc16.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    this.activity.setTitleText(errorMessage);
                }
            }
        }
    }
}
