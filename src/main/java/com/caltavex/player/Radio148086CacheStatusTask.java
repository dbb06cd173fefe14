/*
 * Reconciles the cache record of each playlist item with connectivity and the audio service's
 * state on a background thread, then, back on the UI thread, redraws the list only if some record
 * changed. Flags are pruned, queued records on Wi-Fi are sent to download, and only the service's
 * current item may keep a playing or streaming state. Without an audio service only the flags are
 * checked. The radio field is read without a null check and is not set here, so it must be
 * assigned before execute.
 */
package com.caltavex.player;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Radio148086CacheStatusTask extends AsyncTask {
	Radio148086 radio;
	
	@Override
 protected final Object doInBackground(Object[] params) {
        boolean changed;
        // A missing playlist or cache service means nothing can be compared, so the task returns
        // false and the list is left alone.
        if (radio.playlist == null || radio.audioCacheService == null) {
            changed = false;
            if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }
        } else {
    		// Both network checks are read once before the loop, so one run sees a single network
    		// state even if it changes midway.
    		boolean isOnline = ConnectivityUtil.isOnline();
            boolean downloadOnWifi = ConnectivityUtil.isOnWifi();
            if (radio.audioService != null) {
                // If the playlists differ, isCurrent never matters: the status block below is
                // skipped and every playing or streaming record is stopped.
                boolean samePlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                boolean isChanged = false;
                AudioItem currentItem = samePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                int playlistCount = radio.playlist.size();
                // A cancel ends the walk at the next item; records already written keep their new
                // values.
                for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                    AudioItem item = radio.playlist.getItem(i);
                    if (item != null) {
                        String itemName = item.getUri();
                        boolean isCurrent = item.matches(currentItem);
                        if (radio.audioCacheService.containsItem(itemName)) {
                            CacheItem cacheItem = radio.audioCacheService.getItem(itemName);
                            // A flag stays only while online and the item's file is in the
                            // cache. For example, when offline every flag is cleared.
                            if (cacheItem.isFlagged()) {
                                // Example: flagged, online, but isCached false, so the flag is
                                // cleared and a change is recorded.
                                if (!(isOnline && radio.isCached(itemName))) {
                                    radio.audioCacheService.setItemFlag(itemName, false);
                                    isChanged = true;
                                }
                            }
                            CacheState state = cacheItem.getStatus();
                            // Queued items start downloading only on Wi-Fi, and only if the item
                            // is downloadable and not a live stream.
                            if (downloadOnWifi && state == CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.getTrackType().isLiveStream()) {
                                    // The download request leaves isChanged alone, so it does not
                                    // by itself redraw the list.
                                    radio.audioCacheService.download(item.getUri(), false, false);
                                }
                            } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                // only the item the service is playing may stay in a playing state
                                if (!samePlaylist || !isCurrent) {
                                    // Example: a STREAMING record on an item other than the one
                                    // playing is set to STOPPED.
                                    radio.audioCacheService.setItemStatus(itemName, CacheState.STOPPED);
                                    isChanged = true;
                                }
                            }
                        }
                        // This check is outside the containsItem test, so the current item's
                        // status is written even when it had no cache record, and it follows the
                        // stop step, so the service's state wins.
                        if (samePlaylist && isCurrent) {
                            // Streaming chooses STREAMING over PLAYING, and PAUSED is used only
                            // when not playing; if neither holds nothing is written. Every write
                            // marks a change, even one that repeats the old status, so a playing
                            // item redraws the list on each run.
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    radio.audioCacheService.setItemStatus(itemName, CacheState.STREAMING);
                                    isChanged = true;
                                } else {
                                    radio.audioCacheService.setItemStatus(itemName, CacheState.PLAYING);
                                    isChanged = true;
                                }
                            } else if (radio.audioService.isPaused()) {
                                radio.audioCacheService.setItemStatus(itemName, CacheState.PAUSED);
                                isChanged = true;
                            }
                        }
                    }
                }
                changed = isChanged;
            } else {
                int playlistCount = radio.playlist.size();
                boolean isChanged = false;
                for (int i = 0; i < playlistCount && !isCancelled(); i++) {
                    AudioItem item = radio.playlist.getItem(i);
                    if (item != null) {
                        String itemName = item.getUri();
                        if (radio.audioCacheService.containsItem(itemName)) {
                            CacheItem cacheItem = radio.audioCacheService.getItem(itemName);
                            boolean flag = cacheItem.isFlagged();
                            if (flag) {
                                if (!(isOnline && radio.isCached(itemName))) {
                                    radio.audioCacheService.setItemFlag(itemName, false);
                                    isChanged = true;
                                }
                            }
                        }
                    }
                }
                changed = isChanged;
            }
        }
        // Boxed because the raw AsyncTask passes the result to onPostExecute as an Object.
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        if (!isCancelled() && changed.booleanValue()) {
            BaseAdapter listAdapter = (BaseAdapter) radio.getListAdapter();
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }
}
