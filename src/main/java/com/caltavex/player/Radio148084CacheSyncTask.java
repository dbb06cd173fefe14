/*
 * Reconciles the cache service's per-item flags and statuses with the current connectivity and the
 * audio service's playback, off the UI thread, then redraws the playlist view if anything changed.
 * doInBackground walks the activity's playlist in order. It clears cached flags that no longer
 * hold, starts downloads of queued items on WiFi, stops stale PLAYING or STREAMING entries and
 * marks the current item from the service state. It returns a Boolean that onPostExecute reads on
 * the UI thread to decide whether to call notifyDataSetChanged. The activity field is the only
 * state the task uses and must be assigned before execute.
 */
package com.caltavex.player;

import android.os.AsyncTask;
import android.widget.BaseAdapter;

/**
 * Specialized task used to synchronize the states displayed for the items
 * that could be cached.
 */
final class Radio148084CacheSyncTask extends AsyncTask<Object, Integer, Object> {

	/**
	 * Must be set before execute(); doInBackground reads its fields with no null check on the
	 * activity.
	 */
	Radio148084 activity;
	
	/**
	 * Runs off the UI thread. It only updates the cache service and returns whether anything shown
	 * in the list changed.
	 */
	@Override
	protected final Object doInBackground(Object[] params) {
		boolean changes = false;
		// Without both a playlist and a cache service there is nothing to sync, and the result
		// stays false.
		if (activity.playlist != null && activity.audioCacheService != null)  {
            // The index is declared once and reused by both loops; its value is not read after
            // them.
            int i = 0;
            // Connectivity is read once, so every item in this pass is judged against the same
            // state.
            final boolean online = ConnectivityUtil.isOnline();
            final boolean wifiConnected = ConnectivityUtil.isOnWifi();
            
            if (activity.audioService != null)
            {
            	// When the service plays another playlist, currentItem is the empty item. No entry
            	// then counts as current, and any entry still PLAYING or STREAMING is set to
            	// STOPPED.
            	final boolean isSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
            	final AudioItem currentItem = isSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
            	final int count = activity.playlist.size();
                // The per-item cancel check lets a cancelled run stop partway through the list.
                for (i = 0; i < count && !isCancelled(); i++) {
                    // Null entries are skipped before any uri lookup, so they never touch the
                    // cache service.
                    AudioItem item = activity.playlist.getItem(i);
                    
                    if (item == null) {
                        continue;
                    }
                    
                    // The item's uri is the key for every cache service call below.
                    String itemName = item.getUri();
                    boolean isCurrentItem = item.matches(currentItem);
                    if (activity.audioCacheService.containsItem(itemName)) 
                    {
                    	// getItem is only called once containsItem reports the uri, and its result
                    	// is used without a null check.
                    	final CacheItem cacheItem = activity.audioCacheService.getItem(itemName);
                    	final boolean isCached = cacheItem.isFlagged();
                    	
                    	if (isCached) {
                            // A cached entry keeps its flag only while online and the isCached
                            // check passes. Offline always clears it.
                            boolean shouldCache = (online && activity.isCached(itemName)) ? true : false;
                            // Example: online true but isCached false gives shouldCache false, so
                            // the flag is cleared and changes becomes true; online and isCached
                            // both true leave the flag set and changes untouched.
                            if (!shouldCache) {     
                                //ensure the CACHED flag is cleared
                                activity.audioCacheService.setItemFlag(itemName, false);
                                changes = true;
                            }
                        }
                    	// Only this status decides the branch that follows; the flag clearing
                    	// above does not change which branch runs.
                    	final CacheState status = cacheItem.getStatus();
                        // A queued entry on WiFi takes this branch, so the stop check below is
                        // skipped for it. The download started here does not set changes.
                        if (wifiConnected && 
                            status == CacheState.QUEUED) {
                            
                            // Once WiFi is available, queued items that may be
                            // downloaded and are not live streams are downloaded.
                            if (item.isDownloadable()) {
                                if (!item.getTrackType().isLiveStream()) {
                                    // The download is keyed by getUri, the same value as itemName.
                                    activity.audioCacheService.download(item.getUri(), false, false);
                                }
                            }
                        } else if ((status == CacheState.PLAYING ||
                                    status == CacheState.STREAMING) &&
                                   (!isSame || !isCurrentItem)) {
                            
                            // The service has stopped the playback.
                            activity.audioCacheService.setItemStatus(itemName, CacheState.STOPPED);
                            // Example: the service plays item B of this same playlist while entry
                            // A is still PLAYING; isSame is true and isCurrentItem is false for A,
                            // so A is set to STOPPED.
                            changes = true;
                        }
                    }
                    
                    // This runs even when containsItem was false. Because it comes after the stop
                    // check, the current item ends with the status read from the service.
                    if (isSame && isCurrentItem) {
                        // Detected the item that should be marked as running.
                        if (activity.audioService.isPlaying()) {
                            // A playing item that is not streaming is marked PLAYING. An item
                            // neither playing nor paused keeps its status.
                            if (activity.audioService.isStreaming()) {
                                // A playing item that is streaming is marked STREAMING and
                                // reported as a change.
                                activity.audioCacheService.setItemStatus(itemName, CacheState.STREAMING);
                                changes = true;
                            } else {
                                activity.audioCacheService.setItemStatus(itemName, CacheState.PLAYING);
                                changes = true;
                            }
                        } else if (activity.audioService.isPaused()) {
                            // A paused current item is marked PAUSED, checked only after isPlaying
                            // returned false.
                            activity.audioCacheService.setItemStatus(itemName, CacheState.PAUSED);
                            changes = true;
                        }
                    }
                }
            }
            else
            {
            	 // Without a bound audio service, only cached flags are checked and no status is
            	 // changed.
            	 final int count = activity.playlist.size();
            	 for (i = 0; i < count && !isCancelled(); i++) {
                     AudioItem item = activity.playlist.getItem(i);
                     
                     if (item == null) {
                         continue;
                     }
                     
                     String itemName = item.getUri();
                     if (activity.audioCacheService.containsItem(itemName)) {
                         CacheItem cacheItem = activity.audioCacheService.getItem(itemName);
                         final boolean isCached = cacheItem.isFlagged();
                         if (isCached) {
                             boolean shouldCache = (online && activity.isCached(itemName)) ? true : false;
                             if (!shouldCache) {     
                                 // Ensure the CACHED flag is cleared.
                                 activity.audioCacheService.setItemFlag(itemName, false);
                                 changes = true;
                             }
                         }
                     }
                 }
            }
        }
        else if (activity.playlist != null || activity.audioCacheService != null) {
            changes = false;
        }
        
        // Boxed as a Boolean because the task's result type is Object; onPostExecute casts it
        // back.
        return Boolean.valueOf(changes);
	}

	/**
	 * For a cancelled run AsyncTask calls this instead of onPostExecute, so the list is not
	 * redrawn.
	 */
	@Override
	protected final void onCancelled() {
	}

	@Override
	protected final void onPostExecute(Object result) {
		// doInBackground always returns a non-null Boolean, so unboxing here never sees null.
		final Boolean changes = (Boolean) result;
        // Only a run that was not cancelled and changed something refreshes the list.
        if ((isCancelled() == false) && changes.booleanValue()) {
            // Assumes the list adapter is a BaseAdapter. With no adapter set, nothing is redrawn.
            BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
	}
	
}
