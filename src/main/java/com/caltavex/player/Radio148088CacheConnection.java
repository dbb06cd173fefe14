/*
 * Tracks the cache service for the Radio148088 screen. On connect it stores the service, sets
 * cacheBound and switches the service to this screen's own cache file. On disconnect it clears
 * both.
 */
package com.caltavex.player;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio148088CacheConnection implements ServiceConnection {
    final Radio148088 radio;

    Radio148088CacheConnection(Radio148088 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        this.radio.cacheService = (AudioCacheService) ((ServiceBinder) iBinder).getService();
        this.radio.cacheBound = true;
        this.radio.cacheService.switchFile("Radio148088_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // cacheBound is true only while cacheService holds the connected service.
        this.radio.cacheBound = false;
        this.radio.cacheService = null;
    }
}
