/*
 * Hands the bound AudioCacheService to Radio148082 and keeps the screen's bound flag in step with
 * the connection.
 */
package com.caltavex.player;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Radio148082's connection to AudioCacheService. The screen creates it but never binds it.
 */
final class CacheServiceConnection82 implements ServiceConnection {

    final Radio148082 radio;

    CacheServiceConnection82(Radio148082 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder binder) {
        // The casts assume the binder is a ServiceBinder for an AudioCacheService; any other
        // binder throws ClassCastException.
        radio.cacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        radio.cacheServiceBound = true;
        // Each connect points the cache service at this station's own cache file.
        radio.cacheService.switchFile("Radio148082_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // On disconnect the bound flag is cleared and the service is forgotten.
        radio.cacheServiceBound = false;
        // Unlike CacheConnection, this also drops the reference, so after a disconnect the screen
        // reads null for cacheService.
        radio.cacheService = null;
    }
}
