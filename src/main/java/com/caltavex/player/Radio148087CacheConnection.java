/*
 * Connects the cache service to the Radio148087 screen. On connect it stores the service, marks it
 * bound and points it at this screen's own cache file. On disconnect it drops both.
 */
package com.caltavex.player;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Radio148087CacheConnection implements ServiceConnection {
    final Radio148087 radio;

    Radio148087CacheConnection(Radio148087 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // A binder that is not a ServiceBinder throws ClassCastException here.
        this.radio.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).getService();
        this.radio.cacheServiceBound = true;
        this.radio.audioCacheService.switchFile("Radio148087_cache.dat");
        Radio148087.getRepeatMode();
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // cacheServiceBound is true only while the cache service is connected.
        this.radio.cacheServiceBound = false;
        this.radio.audioCacheService = null;
        Radio148087.getRepeatMode();
    }
}
