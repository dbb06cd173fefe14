/*
 * Background pass that brings the cache service's per-item flags and statuses in line with the
 * playlist, connectivity and the audio service's playback. doInBackground walks the playlist once,
 * writes through audioCacheService and returns a Boolean. onPostExecute runs on the UI thread and
 * refreshes the list adapter only when that Boolean is true and the task was not cancelled. The
 * radio field must be assigned before execute, because the constructor leaves it null and
 * doInBackground dereferences it.
 */
package com.caltavex.player;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

final class Radio148087CacheSyncTask extends AsyncTask {
    Radio148087 radio;

    Radio148087CacheSyncTask() {
    }

    @Override
    protected final Object doInBackground(Object... params) {
        boolean changed = false;
        // With no playlist or no cache service, nothing is touched and the result is false.
        if (!(this.radio.playlist == null || this.radio.audioCacheService == null)) {
            boolean online = ConnectivityUtil.isOnline();
            boolean wifiConnected = ConnectivityUtil.isOnWifi();
            int i;
            if (this.radio.audioService != null) {
                // If the service plays another playlist, every PLAYING or STREAMING entry is
                // stopped and no entry gets a playback status, whatever matches returns for the
                // empty item.
                boolean isSamePlaylist = this.radio.playlist.isSameAs(this.radio.audioService.getPlaylist());
                AudioItem currentItem = isSamePlaylist ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
                int size = this.radio.playlist.size();
                i = 0;
                // isCancelled is checked on each pass, so a cancel stops the loop between items.
                // Writes already made stay in place.
                while (i < size && !isCancelled()) {
                    AudioItem audioItem = this.radio.playlist.getItem(i);
                    if (audioItem != null) {
                        String key = audioItem.getUri();
                        boolean isSameItem = audioItem.matches(currentItem);
                        if (this.radio.audioCacheService.containsItem(key)) {
                            CacheItem item = this.radio.audioCacheService.getItem(key);
                            // A flagged entry loses its flag when offline or when its file is not
                            // cached.
                            if (item.isFlagged() && (!online || !this.radio.isCached(key))) {
                                this.radio.audioCacheService.setItemFlag(key, false);
                                changed = true;
                            }
                            CacheState status = item.getStatus();
                            // A QUEUED entry on Wi-Fi keeps its status. If it is downloadable
                            // and not live, its download starts instead.
                            if (!wifiConnected || status != CacheState.QUEUED) {
                                // A PLAYING or STREAMING entry that is not the service's current
                                // item becomes STOPPED. PAUSED and other statuses are left as they
                                // are.
                                if ((status == CacheState.PLAYING || status == CacheState.STREAMING) && (!isSamePlaylist || !isSameItem)) {
                                    this.radio.audioCacheService.setItemStatus(key, CacheState.STOPPED);
                                    changed = true;
                                }
                            } else if (audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
                                this.radio.audioCacheService.download(audioItem.getUri(), false, false);
                            }
                        }
                        // The current item's status then follows the service: STREAMING or PLAYING
                        // while it plays, PAUSED while it is paused, and unchanged otherwise. This
                        // write is made even for a key that containsItem did not report.
                        if (isSamePlaylist && isSameItem) {
                            if (this.radio.audioService.isPlaying()) {
                                if (this.radio.audioService.isStreaming()) {
                                    this.radio.audioCacheService.setItemStatus(key, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    this.radio.audioCacheService.setItemStatus(key, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (this.radio.audioService.isPaused()) {
                                this.radio.audioCacheService.setItemStatus(key, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                    i++;
                }
            } else {
                // Without an audio service, only the flag cleanup runs. Statuses and downloads are
                // left alone.
                int size = this.radio.playlist.size();
                i = 0;
                while (i < size && !isCancelled()) {
                    AudioItem audioItem = this.radio.playlist.getItem(i);
                    if (audioItem != null) {
                        String key = audioItem.getUri();
                        if (this.radio.audioCacheService.containsItem(key) && this.radio.audioCacheService.getItem(key).isFlagged() && (!online || !this.radio.isCached(key))) {
                            this.radio.audioCacheService.setItemFlag(key, false);
                            changed = true;
                        }
                    }
                    i++;
                }
            }
        }
        // changed is true after any flag or status write; for example, one stopped entry is enough
        // to refresh the list. A started download does not count as a change.
        return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
        Boolean changed = (Boolean) result;
        if (!isCancelled() && changed.booleanValue()) {
            BaseAdapter listAdapter = (BaseAdapter) this.radio.getListAdapter();
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }
    }
}
