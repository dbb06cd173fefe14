/*
 * Keeps the Radio148085 activity's audioCacheService and cacheServiceBound fields in step with the
 * cache service binding. A connect stores the service taken from the ServiceBinder and points it
 * at this activity's cache file, and a disconnect clears both fields.
 */
package com.caltavex.player;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Connection used to handle events specific to the cache service binding.
 */
final class Radio148085CacheConnection implements ServiceConnection {

	/**
	 * The activity whose cache fields are written on every connect and disconnect.
	 */
	final Radio148085 activity;

	Radio148085CacheConnection(final Radio148085 activity) {
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName name, IBinder svc) {
		// This cast works only when the binder is a ServiceBinder around an AudioCacheService; any
		// other binder throws ClassCastException here.
		activity.audioCacheService = (AudioCacheService) ((ServiceBinder)svc).getService();
        
        // Set on connect and cleared on disconnect.
        activity.cacheServiceBound = true;
        // The file name carries this activity's name, keeping its cache data apart from the other
        // activity's file.
        activity.audioCacheService.switchFile("Radio148085_cache.dat");
        
        Radio148085.getDefaultRepeatMode();
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		activity.cacheServiceBound = false;
        activity.audioCacheService = null;
        
        Radio148085.getDefaultRepeatMode();
	}
}
