/*
 * Relays the player service's broadcasts to the activity's views. Nothing happens unless the
 * service holds the activity's own playlist. STATE_CHANGED maps the player state onto the
 * play/pause buttons, the time blinking, the seek bar and the title, then redraws the list.
 * POSITION_CHANGED moves the seek bar and the time text. NOW_PLAYING_TEXT_CHANGED sets the title,
 * and ERROR shows the service's message. The receiver reaches into package-private fields and
 * methods of the activity it was built with.
 */
package com.caltavex.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Radio148091$AudioServiceReceiver extends BroadcastReceiver
{
    final Radio148091 activity;

    public Radio148091$AudioServiceReceiver(Radio148091 activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        // Broadcasts for a different playlist, or those arriving before the service is bound, are
        // dropped here, so another screen's playback cannot change these controls.
        if (this.activity.isServicePlayingPlaylist())
            if ("com.caltavex.roc16.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.caltavex.roc16.extra.STATE");
                intent.getIntExtra("com.caltavex.roc16.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlayerState constant exactly. Enum valueOf throws on
                // an unknown name and on null.
                switch (PlayerState.valueOf(state)) {
                    case Preparing:
                    // A new track is loading. The title is taken from the service, the pause
                    // button is shown, blinking stops, and the seek bar and time restart at 0:00.
                    if (this.activity.audioService != null)
                        this.activity.setTitleText(this.activity.audioService.getNowPlayingText());

                    this.activity.updatePlayPauseButtons(true);
                    this.activity.stopTimeBlinking();
                    if (this.activity.seekBar != null)
                        this.activity.seekBar.setProgress(0);

                    this.activity.setTimeText("0:00");
                    break;
                    // After a stop the title is cleared, unless it currently shows the no_track
                    // string. That placeholder is kept so the user still sees that nothing is
                    // loaded.
                    case Stopped:
                    this.activity.resetProgress();
                    this.activity.updatePlayPauseButtons(false);
                    this.activity.stopTimeBlinking();
                    if (this.activity.statusText != null && !this.activity.statusText.equals(this.activity.getString(R.string.no_track)))
                        this.activity.setTitleText("");

                    break;
                    case Playing:
                    Radio148091.isSeekEnabled();
                    Radio148091.isTimeDisplayEnabled();
                    this.activity.refreshNowPlaying();
                    this.activity.updatePlayPauseButtons(true);
                    this.activity.stopTimeBlinking();
                    break;
                    case Paused:
                    // Paused shows the play button and makes the time text blink, so the position
                    // on screen marks the paused state.
                    this.activity.updatePlayPauseButtons(false);
                    this.activity.startTimeBlinking();
                    break;
                    default:
                    break;
                }

                // Rows are redrawn after every state change in this branch, so the list's markings
                // follow the new player state.
                BaseAdapter listAdapter = (BaseAdapter)this.activity.getListAdapter();
                if (listAdapter != null)
                    listAdapter.notifyDataSetChanged();

            }
            else if ("com.caltavex.roc16.broadcast.POSITION_CHANGED".equals(action))
            {
                // When no seek bar is cached, only the time text is updated. For example, a
                // position of 65000 becomes whatever formatTime gives for it, with no seek bar
                // change.
                if (this.activity.seekBar != null)
                {
                    int position = intent.getIntExtra("com.caltavex.roc16.extra.SEEK_POSITION", 0);
                    this.activity.seekBar.setProgress(position);
                    this.activity.setTimeText(Radio148091.formatTime(position));
                }
                else
                {
                    Radio148091.isTimeDisplayEnabled();
                    int position = intent.getIntExtra("com.caltavex.roc16.extra.SEEK_POSITION", 0);
                    this.activity.setTimeText(Radio148091.formatTime(position));
                }

            }
            else if ("com.caltavex.roc16.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                Radio148091.isNowPlayingTextEnabled();
                String nowPlaying = intent.getStringExtra("com.caltavex.roc16.extra.NOW_PLAYING_TEXT");
                // Missing or empty text becomes the no_track placeholder. Non-empty text is
                // replaced by "" when the service is Stopped and the title is not already
                // no_track, which keeps a stopped player from showing a stale title.
                if (nowPlaying != null && nowPlaying.length() != 0)
                {
                    if (this.activity.audioService != null && this.activity.audioService.getState() == PlayerState.Stopped
                            && this.activity.statusText != null
                            && !this.activity.statusText.equals(this.activity.getString(R.string.no_track)))
                        nowPlaying = "";

                }
                else
                {
                    nowPlaying = this.activity.getString(R.string.no_track);
                }

                this.activity.setTitleText(nowPlaying);
            }
            else if (!"com.caltavex.roc16.broadcast.TRACK_CHANGED".equals(action)
                    && "com.caltavex.roc16.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.caltavex.roc16.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    this.activity.setTitleText(errorMessage);

            }

    }
}
