/*
 * Runs on the main thread when AudioService binds to or leaves Radio148082, setting the screen's
 * audioService and serviceConnected fields. On connect it updates the now-playing views, restarts
 * the blink for a paused service, matches playlists (an empty service takes the screen's, or a
 * distinct copy with the same id replaces the screen's and the adapter's) and finally serves a
 * pending autoplay.
 */
package com.caltavex.player;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Radio148082's connection to AudioService, bound in onStart and on the first track played. On
 * connect the screen shows what the service plays, and the service and the screen are brought
 * onto one playlist.
 */
final class PlaybackServiceConnection82 implements ServiceConnection {

    final Radio148082 radio;

    PlaybackServiceConnection82(Radio148082 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
        // The cast requires the binder to be a ServiceBinder; any other binder throws
        // ClassCastException.
        radio.audioService = (AudioService) ((ServiceBinder) binder).getService();
        radio.serviceConnected = true;
        radio.updateNowPlaying();
        // A service paused on this playlist makes the time blink again.
        if (radio.audioService != null && radio.isPlayingThisPlaylist() && radio.audioService.getState() == PlayerState.Paused) {
            // The first toggle of the restarted blink comes half a second later, through
            // ClockUpdater.
            radio.clockUpdater.startBlinking();
        }
        // With no screen playlist or no service there is nothing to sync, and the autoplay step
        // below is skipped as well.
        if (radio.playlist == null || radio.audioService == null) {
            return;
        }
        Playlist servicePlaylist = radio.audioService.getPlaylist();
        // A service with no tracks takes the screen's playlist. A service holding another copy of
        // the same playlist keeps its own, and the screen shows that one.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
            radio.audioService.setPlaylist(radio.playlist);
            radio.audioService.refreshPlaylist();
            // Repeat is set to OFF after either sync, whatever mode the service had.
            radio.audioService.setRepeatMode(RepeatMode.OFF);
        } else if (radio.playlist.canReplaceWith(servicePlaylist)) {
            radio.playlist = servicePlaylist;
            radio.audioService.refreshPlaylist();
            radio.audioService.setRepeatMode(RepeatMode.OFF);
            // The cast requires a PlaylistAdapter; a screen with no adapter yet skips the update.
            PlaylistAdapter adapter = (PlaylistAdapter) radio.getListAdapter();
            if (adapter != null) {
                adapter.setPlaylist(servicePlaylist);
            }
        }
        // List position and now-playing views are updated only when an autoplay is pending;
        // updateListAdapter consumes autoPlayPending.
        if (radio.autoPlayPending) {
            radio.updateListAdapter(radio.getListView());
            radio.updateNowPlaying();
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        radio.serviceConnected = false;
    }
}
