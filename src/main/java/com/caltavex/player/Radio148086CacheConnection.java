/*
 * Keeps Radio148086's audioCacheService and cacheServiceBound fields matched to the cache service
 * binding. A connect sets both and selects the activity's cache file; a disconnect clears both.
 */
package com.caltavex.player;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the cache service and points it at this activity's own cache file.
 */
final class Radio148086CacheConnection implements ServiceConnection {
	final Radio148086 radio;
	
	Radio148086CacheConnection(Radio148086 radio) {
		this.radio = radio;
	}
	
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // The cast holds only for a ServiceBinder around an AudioCacheService; any other binder
        // throws ClassCastException here.
        radio.audioCacheService = (AudioCacheService) ((ServiceBinder) service).getService();
        radio.cacheServiceBound = true;
        // The file is switched on every connect, so a reconnected service uses the Radio148086
        // file again.
        radio.audioCacheService.switchFile("Radio148086_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName arg0) {
        // The bound flag is lowered before the service reference is dropped.
        radio.cacheServiceBound = false;
        radio.audioCacheService = null;
    }
}
