/*
 * Turns the audio service's broadcasts into screen updates on the radio activity, reading and
 * writing that activity's fields directly. A broadcast is acted on only while the service is
 * playing the activity's own playlist. A state change updates the title, the play and pause
 * buttons, the blinking clock, the seek bar and the time text, and then redraws the list.
 * Position, now-playing text and error broadcasts each update one part of the screen. The activity
 * creates and registers it in onStart and unregisters it in onStop, so nothing is updated while
 * the activity is stopped.
 */
package com.caltavex.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.SeekBar;

public class Radio148082$AudioServiceReceiver extends BroadcastReceiver {
    final Radio148082 activity;

    public Radio148082$AudioServiceReceiver(Radio148082 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // When the service plays some other playlist, every broadcast is ignored, so this screen
        // keeps showing its own list's state.
        if (this.activity.isPlayingThisPlaylist()) {
            if ("com.caltavex.roc16.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.caltavex.roc16.extra.STATE");
                intent.getIntExtra("com.caltavex.roc16.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the exact name of a PlayerState constant; an absent
                // extra or an unknown name makes valueOf throw.
                switch (PlayerState.valueOf(state)) {
                    case Preparing:
                        // Preparing a new track: show its now-playing text, show pause, stop the
                        // blinking, and reset the seek bar and the clock to 0:00.
                        if (this.activity.audioService != null) {
                            this.activity.setTitleText(this.activity.audioService.getNowPlayingText());
                        }

                        this.activity.updatePlayPauseButtons(true);
                        if (this.activity.clockUpdater != null && this.activity.timeText != null) {
                            this.activity.clockUpdater.stopBlinking();
                            this.activity.timeText.setVisibility(View.VISIBLE);
                        }

                        if (this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }

                        this.activity.setTimeText("0:00");
                        break;
                    case Stopped:
                        // The seek bar reference is cleared in onStop, so it is looked up again
                        // before being reset.
                        if (this.activity.seekBar == null) {
                            this.activity.seekBar = (SeekBar) this.activity.findViewById(R.id.seekbar);
                        }

                        if (this.activity.seekBar != null) {
                            this.activity.seekBar.setProgress(0);
                        }

                        this.activity.setTimeText("0:00");
                        this.activity.updatePlayPauseButtons(false);
                        if (this.activity.clockUpdater != null && this.activity.timeText != null) {
                            this.activity.clockUpdater.stopBlinking();
                            this.activity.timeText.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked unless it already shows the no-track string, which
                        // is left in place.
                        if (this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                            this.activity.setTitleText("");
                        }
                        break;
                    case Playing:
                        // Playing re-reads the title and position from the service through
                        // updateNowPlaying.
                        this.activity.updateNowPlaying();
                        this.activity.updatePlayPauseButtons(true);
                        if (this.activity.clockUpdater != null && this.activity.timeText != null) {
                            this.activity.clockUpdater.stopBlinking();
                            this.activity.timeText.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused starts the clockUpdater blinking; the other states stop it and make
                    // the time visible again.
                    case Paused:
                        this.activity.updatePlayPauseButtons(false);
                        if (this.activity.clockUpdater != null) {
                            this.activity.clockUpdater.startBlinking();
                        }
                        break;
                    default:
                        break;
                }

                // The list is redrawn after every STATE_CHANGED broadcast, whatever the state,
                // including states the switch ignores.
                BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                String text;
                if ("com.caltavex.roc16.broadcast.POSITION_CHANGED".equals(action)) {
                    int position;
                    // The same SEEK_POSITION value sets the seek bar progress and, formatted by
                    // TimeFormat, the time text. An absent extra reads as 0, and without a seek
                    // bar only the time text changes.
                    if (this.activity.seekBar != null) {
                        position = intent.getIntExtra("com.caltavex.roc16.extra.SEEK_POSITION", 0);
                        this.activity.seekBar.setProgress(position);
                        this.activity.setTimeText(TimeFormat.format(position));
                    } else {
                        position = intent.getIntExtra("com.caltavex.roc16.extra.SEEK_POSITION", 0);
                        this.activity.setTimeText(TimeFormat.format(position));
                    }
                } else if ("com.caltavex.roc16.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    text = intent.getStringExtra("com.caltavex.roc16.extra.NOW_PLAYING_TEXT");
                    // Null or empty text shows the no-track string. Non-empty text becomes an
                    // empty title when the service is stopped and the title does not already show
                    // the no-track string, which matches the Stopped branch above.
                    if (text != null && text.length() != 0) {
                        if (this.activity.audioService != null && this.activity.audioService.getState() == PlayerState.Stopped && this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track))) {
                            text = "";
                        }
                    } else {
                        text = this.activity.getString(R.string.no_track);
                    }

                    this.activity.setTitleText(text);
                } else if (!"com.caltavex.roc16.broadcast.TRACK_CHANGED".equals(action) && "com.caltavex.roc16.broadcast.ERROR".equals(action) && (text = intent.getStringExtra("com.caltavex.roc16.extra.ERROR_MESSAGE")) != null) {
                    this.activity.setTitleText(text);
                }
            }
        }

    }
}
