package com.caltavex.player;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Brings the cache flags and statuses of the playlist items in line with
 * the network state and the playback state.
 */
final class CacheRefreshTask extends AsyncTask<Object, Void, Object> {

	Radio148082 radio;

	@Override
	protected final Object doInBackground(final Object[] args) {
		// Without a playlist or cache service there is nothing to compare, so the task reports no
		// change.
		if (radio.playlist == null || radio.cacheService == null) {
			return new Boolean(false);
		}
		boolean changed = false;
		boolean connected = ConnectivityUtil.isOnline();
		boolean wifi = ConnectivityUtil.isOnWifi();
		if (radio.audioService != null) {
			// The service's current item counts only when it holds this same playlist; otherwise
			// items are compared with AudioItem.empty().
			final boolean samePlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
			final AudioItem currentItem = (samePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty());
			final int size = radio.playlist.size();
			// isCancelled is checked per item, so a cancel stops the loop part way and keeps
			// earlier changes.
			for (int i = 0; i < size && !isCancelled(); i++) {
				final AudioItem item = radio.playlist.getItem(i);
				if (item == null) {
					continue;
				}
				final String key = item.getUri();
				final boolean mine = item.matches(currentItem);
				CacheState status;
				if (radio.cacheService.containsItem(key)) {
					CacheItem cached = radio.cacheService.getItem(key);
					// A flagged entry keeps its flag only while connected and its file is in the cache.
					if (cached.isFlagged() && !(connected && radio.isCached(key))) {
						radio.cacheService.setItemFlag(key, false);
						changed = true;
					}
					status = cached.getStatus();
					// On wifi, a queued downloadable item that is not a live stream is downloaded.
					if (wifi && status == CacheState.QUEUED) {
						if (item.isDownloadable() && !item.getTrackType().isLiveStream()) {
							radio.cacheService.download(item.getUri(), false, false);
						}
					} else if (status == CacheState.PLAYING || status == CacheState.STREAMING) {
						// A playing or streaming status left on any item other than the service's
						// current one is reset to STOPPED.
						if (!samePlaylist || !mine) {
							radio.cacheService.setItemStatus(key, CacheState.STOPPED);
							changed = true;
						}
					}
				}
				// The current item then gets its live status, which overrides the reset above.
				if (samePlaylist && mine) {
					if (radio.audioService.isPlaying()) {
						if (radio.audioService.isStreaming()) {
							radio.cacheService.setItemStatus(key, CacheState.STREAMING);
							changed = true;
						} else {
							radio.cacheService.setItemStatus(key, CacheState.PLAYING);
							changed = true;
						}
					} else if (radio.audioService.isPaused()) {
						radio.cacheService.setItemStatus(key, CacheState.PAUSED);
						changed = true;
					}
				}
			}
		} else {
			// No audio service: only clear the flag of entries whose file is gone
			final int size = radio.playlist.size();
			for (int i = 0; i < size && !isCancelled(); i++) {
				final AudioItem item = radio.playlist.getItem(i);
				if (item == null) {
					continue;
				}
				final String key = item.getUri();
				if (!radio.cacheService.containsItem(key)) {
					continue;
				}
				final CacheItem cached = radio.cacheService.getItem(key);
				if (cached.isFlagged() && !(connected && radio.isCached(key))) {
					radio.cacheService.setItemFlag(key, false);
					changed = true;
				}
			}
		}
		return new Boolean(changed);
	}

	@Override
	protected final void onCancelled() {
	}

	@Override
	protected final void onPostExecute(Object result) {
		Boolean changed = (Boolean) result;
		// The adapter is refreshed only when something changed and the task was not cancelled.
		if (!isCancelled() && changed) {
			BaseAdapter adapter = (BaseAdapter) radio.getListAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
}
