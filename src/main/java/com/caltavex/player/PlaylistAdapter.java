/*
 * Feeds a station's ListView from a Playlist: getCount and getView read the playlist on every
 * call, so only setPlaylist, or another notifyDataSetChanged after the current index or player
 * state changes, redraws the rows. Rows are inflated from the given layout and reused through
 * convertView.
 */
package com.caltavex.player;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * The rows of a station's track list, one per track of its playlist. Each row comes from the
 * station's row layout, which holds android:id/text1 for the track's title and android:id/text2
 * for the player state; text2 shows only in the current track's row.
 */
final class PlaylistAdapter extends BaseAdapter {
    private final Activity activity;
    private final int rowLayoutId;
    /**
     * Null until a playlist is known; getCount then reports 0, so the list asks getView and
     * getItem for no rows.
     */
    private Playlist playlist;

    PlaylistAdapter(Activity activity, Playlist playlist, int rowLayoutId) {
        this.activity = activity;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /**
     * Shows another playlist, or the same one after it changed, and redraws the rows.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Needed even for the same object, since the list redraws only when told the data changed.
        notifyDataSetChanged();
    }

    /**
     * @return the number of tracks; none while there is no playlist yet
     */
    @Override
    public int getCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public AudioItem getItem(int position) {
        return playlist.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so a track's id changes when tracks move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // attachToRoot is false because the list attaches the row itself; parent still
            // supplies the layout params.
            row = LayoutInflater.from(activity).inflate(rowLayoutId, parent, false);
        }
        ((TextView) row.findViewById(android.R.id.text1)).setText(playlist.getItem(position).getTitle());
        TextView state = (TextView) row.findViewById(android.R.id.text2);
        if (playlist.isCurrentIndex(position)) {
            state.setText(stateText(playlist.getPlayerState()));
            state.setVisibility(View.VISIBLE);
        } else {
            // GONE, unlike INVISIBLE, frees the state line's space in rows that are not current.
            state.setVisibility(View.GONE);
        }
        return row;
    }

    private static int stateText(PlayerState state) {
        switch (state) {
            case Preparing:
                return R.string.player_state_preparing;
            case Playing:
                return R.string.player_state_playing;
            case Paused:
                return R.string.player_state_paused;
            // Stopped lands here, as would any state without a case of its own.
            default:
                return R.string.player_state_stopped;
        }
    }
}
