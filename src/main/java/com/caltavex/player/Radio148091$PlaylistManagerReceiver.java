/*
 * Applies the playlist manager service's results to the activity. LOADED and EXPANDED both read
 * the playlist from the manager's static current-playlist slot. They stamp it with the default
 * repeat mode and the activity's playlist mode, sync it with the audio service, and rebind the
 * list. LOADED also saves the playlist and restores the now-playing display. NOT_LOADED falls back
 * to expanding the playlist from resources. An ERROR whose status is ERROR_EXPANDING hides the
 * refresh spinner, and SAVED is ignored.
 */
package com.caltavex.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio148091$PlaylistManagerReceiver extends BroadcastReceiver
{
    final Radio148091 activity;

    public Radio148091$PlaylistManagerReceiver(Radio148091 activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        boolean updateService = true;
        String action = intent.getAction();
        if ("com.caltavex.roc16.Radio148091.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
        {
            // This is decided before the activity's playlist is replaced, against the old one.
            // With && binding tighter than ||, it reads: service missing, or service holding a
            // non-null playlist other than the activity's. For example, a bound service with no
            // playlist keeps updateService true, while a service playing another screen's playlist
            // sets it false and is left alone.
            if (this.activity.audioService == null || this.activity.audioService.getPlaylist() != null
                    && !this.activity.audioService.getPlaylist().isSameAs(this.activity.playlist))
                updateService = false;

            RepeatMode repeatMode = Radio148091.getDefaultRepeatMode();
            PlaylistMode playlistMode = this.activity.getPlaylistMode();
            // The manager hands the loaded playlist over through a static slot rather than the
            // intent. A null slot leaves the activity's playlist, the list and the service
            // unchanged.
            Playlist loaded = Radio148091_PlaylistManager.getCurrentPlaylist();
            if (loaded != null)
            {
                this.activity.playlist = loaded;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlaylistMode(playlistMode);
                this.activity.syncServicePlaylist(this.activity.playlist);
                this.activity.updateListAdapter(this.activity.getListView());
                this.activity.savePlaylist();
                // Only when updateService is true is the service non-null here, because a null
                // service sets the flag false above.
                if (updateService)
                {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refreshPlaylist();
                }

                Radio148091.isSeekEnabled();
                Radio148091.isTimeDisplayEnabled();
                this.activity.refreshNowPlaying();
                // Reloading the playlist resets the time display, so a paused player on this
                // playlist has its blinking started again.
                if (this.activity.audioService != null && this.activity.isServicePlayingPlaylist()
                        && this.activity.audioService.getState() == PlayerState.Paused)
                    this.activity.startTimeBlinking();

                Radio148091.isCacheEnabled();
            }

        }
        else if ("com.caltavex.roc16.Radio148091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            this.activity.expandPlaylist();
        else if ("com.caltavex.roc16.Radio148091.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
        {
            if (this.activity.audioService == null || this.activity.audioService.getPlaylist() != null
                    && !this.activity.audioService.getPlaylist().isSameAs(this.activity.playlist))
                updateService = false;

            RepeatMode repeatMode = Radio148091.getDefaultRepeatMode();
            PlaylistMode playlistMode = this.activity.getPlaylistMode();
            // This mirrors the LOADED branch, except the playlist is not saved here and the
            // now-playing display is not refreshed.
            Playlist expanded = Radio148091_PlaylistManager.getCurrentPlaylist();
            if (expanded != null)
            {
                this.activity.playlist = expanded;
                this.activity.playlist.setRepeatMode(repeatMode);
                this.activity.playlist.setPlaylistMode(playlistMode);
                this.activity.syncServicePlaylist(this.activity.playlist);
                this.activity.updateListAdapter(this.activity.getListView());
                if (updateService)
                {
                    this.activity.audioService.setPlaylist(this.activity.playlist);
                    this.activity.audioService.refreshPlaylist();
                }

                Radio148091.isCacheEnabled();
            }

            // The spinner started by expandPlaylist is hidden even when no playlist came back.
            this.activity.hideRefreshProgress();
        }
        else if (!"com.caltavex.roc16.Radio148091.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                && "com.caltavex.roc16.Radio148091.PlaylistManager.broadcast.ERROR".equals(action))
        {
            String status = intent.getStringExtra("com.caltavex.roc16.PlaylistManager.extra.STATUS");
            if (status != null)
            {
                // The STATUS extra must name a PlaylistStatus constant, or valueOf throws. Only
                // ERROR_EXPANDING has an effect: it ends the refresh spinner.
                PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                switch (playlistStatus) {
                    case ERROR_EXPANDING:
                    this.activity.hideRefreshProgress();
                    break;
                    default:
                    break;
                }

            }

        }

    }
}
