/*
 * Stores the cache service from the binder on the activity and points it at its cache file once
 * bound. On disconnect it clears both the bound flag and the service reference.
 */
package com.caltavex.player;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection used to handle events specific to the cache service binding.
 */
final class CacheServiceConnection implements ServiceConnection {

	final Radio148084 activity;

	CacheServiceConnection(final Radio148084 activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder svc) {
		// The binder is cast to ServiceBinder, so a binder of any other type throws
		// ClassCastException here.
		activity.audioCacheService = (AudioCacheService) ((ServiceBinder)svc).getService();
        
        activity.cacheServiceBound = true;
        activity.audioCacheService.switchFile("Radio148084_cache.dat");
        
        Radio148084.getRepeatMode();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		activity.cacheServiceBound = false;
        activity.audioCacheService = null;
        
        Radio148084.getRepeatMode();
	}
}
