/*
 * Runs one background pass over Radio148090's playlist to bring each item's cache entry in line
 * with the network and with playback. Flags that no longer hold are cleared, queued downloads
 * start on Wi-Fi, stale playing or streaming marks are reset, and the service's current item gets
 * its live status. doInBackground returns whether anything was written. onPostExecute, on the main
 * thread, refreshes the list adapter only when something was written and the task was not
 * cancelled.
 */
package com.caltavex.player;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * AsyncTask for syncing cache state on Radio148090
 * Handles cache state updates for all files in playlist
 */
final class Radio148090CacheSyncTask extends AsyncTask {
    /**
     * Must be set before execute(). doInBackground reads these player fields off the main thread;
     * onPostExecute runs on it.
     */
    Radio148090 player;

    @Override
    protected final Object doInBackground(Object... params) {
        // Becomes true once any cache entry is written; every branch assigns it before the return.
        boolean changed;
        // Without a playlist or cache service nothing is checked and the result is false, so the
        // list is not refreshed.
        if (player.playlist != null && player.audioCacheService != null) {
            // Connectivity is read once per pass, so every item is judged by the same network
            // state even if the network changes midway.
            boolean online = ConnectivityUtil.isOnline();
            boolean onWifi = ConnectivityUtil.isOnWifi();
            if (player.audioService != null) {
                // When the service is playing another playlist, current is the empty item and
                // samePlaylist is false, so every playing or streaming mark on this list is reset.
                boolean samePlaylist = player.playlist.isSameAs(player.audioService.getPlaylist());
                AudioItem current = samePlaylist ? player.audioService.getCurrentItem() : AudioItem.empty();
                // Read once, so the loop covers the size the playlist had when the pass began.
                int count = player.playlist.size();
                changed = false;
                // isCancelled() is checked per item, so a cancel stops the pass partway; changes
                // already made stay.
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem item = player.playlist.getItem(i);
                    // Null items are skipped without touching the cache.
                    if (item != null) {
                        String url = item.getUri();
                        boolean isCurrent = item.matches(current);
                        if (player.audioCacheService.containsItem(url)) {
                            // getItem is reached only after containsItem has found the url.
                            CacheItem cacheItem = player.audioCacheService.getItem(url);
                            if (cacheItem.isFlagged()) {
                                // A flag survives only when a network is connected and the file is
                                // cached; otherwise it is cleared.
                                if (!(online && player.isCached(url))) {
                                    player.audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            }

                            // Example: on Wi-Fi, a QUEUED item that is downloadable and not a live
                            // stream starts a download. A PLAYING item on a list the service is
                            // not playing is set to STOPPED.
                            CacheState state = cacheItem.getStatus();
                            // Queued items start downloading only on Wi-Fi, and only for remote
                            // items whose local copy is incomplete.
                            if (onWifi && state == CacheState.QUEUED) {
                                if (item.isDownloadable()) {
                                    if (!item.getTrackType().isLiveStream()) {
                                        // Starting a download does not set changed, so a download
                                        // alone does not refresh the list.
                                        player.audioCacheService.download(item.getUri(), false, false);
                                    }
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                // An item still marked playing or streaming that is not the
                                // service's current item is reset to STOPPED.
                                player.audioCacheService.setItemStatus(url, CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current item's status is written on every pass while playing or
                        // paused, so changed is then true even if the status was already the same.
                        if (samePlaylist && isCurrent) {
                            // A current item that is neither playing nor paused keeps its stored
                            // status.
                            if (player.audioService.isPlaying()) {
                                if (player.audioService.isStreaming()) {
                                    player.audioCacheService.setItemStatus(url, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    player.audioCacheService.setItemStatus(url, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (player.audioService.isPaused()) {
                                player.audioCacheService.setItemStatus(url, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // With no audio service bound, only flags are rechecked; statuses are left as they
                // are.
                int count = player.playlist.size();
                changed = false;
                for (int i = 0; i < count && !isCancelled(); ++i) {
                    AudioItem item = player.playlist.getItem(i);
                    if (item != null) {
                        String url = item.getUri();
                        // containsItem comes first, so getItem is only asked for a url the service
                        // has.
                        if (player.audioCacheService.containsItem(url) && player.audioCacheService.getItem(url).isFlagged()) {
                            if (!(online && player.isCached(url))) {
                                player.audioCacheService.setItemFlag(url, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
        } else {
            changed = false;
        }

        // Boxed into a Boolean, which onPostExecute casts back.
        return changed;
    }

    /**
     * A cancelled task gets no list refresh, because AsyncTask calls onCancelled instead of
     * onPostExecute.
     */
    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean)result;
        // A false result leaves the list alone, so the adapter is refreshed only after real
        // writes.
        if (!isCancelled() && changed) {
            // The list adapter must be a BaseAdapter for this cast, since notifyDataSetChanged is
            // declared there.
            BaseAdapter adapter = (BaseAdapter)player.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
