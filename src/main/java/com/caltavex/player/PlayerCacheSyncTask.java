/*
 * Brings the cache entries of the player's playlist into line with the network and the bound audio
 * service on a background thread, then refreshes the list if anything changed. doInBackground
 * walks each playlist item, clears flags that no longer hold, starts Wi-Fi downloads of queued
 * items, and writes the playing, streaming, paused or stopped status from the service's current
 * item, returning whether any entry was written. onPostExecute reads that Boolean and calls
 * notifyDataSetChanged only when it is true and the task is not cancelled. doInBackground reads
 * player without a null check, so it must be assigned before execute.
 */
package com.caltavex.player;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * AsyncTask for syncing cache state on Radio148091
 */
final class PlayerCacheSyncTask extends AsyncTask {
    Radio148091 player;

    @Override
    protected final Object doInBackground(Object... params) {
        boolean changed;
        // Without a playlist or a cache service there is nothing to sync and the result is false.
        if (player.playlist != null && player.audioCacheService != null) {
            boolean isOnline = ConnectivityUtil.isOnline();
            boolean onWifi = ConnectivityUtil.isOnWifi();

            if (player.audioService != null) {
                boolean samePlaylist = player.playlist.isSameAs(player.audioService.getPlaylist());
                AudioItem current = samePlaylist ? player.audioService.getCurrentItem() : AudioItem.empty();
                int count = player.playlist.size();
                changed = false;

                // Cancelling ends the walk early; changed keeps whatever was already written.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = player.playlist.getItem(i);
                    if (item == null) continue;

                    // The URI is the cache key for every lookup and write below.
                    String id = item.getUri();
                    boolean isCurrent = item.matches(current);

                    if (player.audioCacheService.containsItem(id)) {
                        CacheItem cacheItem = player.audioCacheService.getItem(id);

                        // A flag survives only when a network is connected and the file is cached.
                        if (cacheItem.isFlagged() && !(isOnline && player.isCached(id))) {
                            player.audioCacheService.setItemFlag(id, false);
                            changed = true;
                        }

                        CacheState state = cacheItem.getStatus();
                        // Queued items download only on Wi-Fi, and only when downloadable and not
                        // a live stream.
                        if (onWifi && state == CacheState.QUEUED) {
                            if (item.isDownloadable() && !item.getTrackType().isLiveStream()) {
                                player.audioCacheService.download(item.getUri(), false, false);
                            }
                        } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                            player.audioCacheService.setItemStatus(id, CacheState.STOPPED);
                            changed = true;
                        }
                    }

                    // Runs whether or not containsItem matched, so the current item gets a status
                    // either way.
                    if (samePlaylist && isCurrent) {
                        // Playing takes precedence over paused; when neither holds, the status
                        // left above stays.
                        if (player.audioService.isPlaying()) {
                            if (player.audioService.isStreaming()) {
                                player.audioCacheService.setItemStatus(id, CacheState.STREAMING);
                                changed = true;
                            } else {
                                player.audioCacheService.setItemStatus(id, CacheState.PLAYING);
                                changed = true;
                            }
                        } else if (player.audioService.isPaused()) {
                            player.audioCacheService.setItemStatus(id, CacheState.PAUSED);
                            changed = true;
                        }
                    }
                }
            } else {
                // No bound service: only the flag rule applies and no status is written.
                int count = player.playlist.size();
                changed = false;

                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem item = player.playlist.getItem(i);
                    if (item == null) continue;
                    String id = item.getUri();
                    if (player.audioCacheService.containsItem(id) && player.audioCacheService.getItem(id).isFlagged() && !(isOnline && player.isCached(id))) {
                        player.audioCacheService.setItemFlag(id, false);
                        changed = true;
                    }
                }
            }
        } else {
            changed = false;
        }

        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        // The result is never null, because every path of doInBackground returns a Boolean.
        if (!isCancelled() && changed) {
            // getListAdapter must return a BaseAdapter, or the cast throws ClassCastException.
            BaseAdapter adapter = (BaseAdapter) player.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
}
