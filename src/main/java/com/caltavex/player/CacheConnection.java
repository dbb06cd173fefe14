/*
 * Stores the bound AudioCacheService on the Radio148090 screen and keeps the screen's bound flag
 * in step with the connection.
 */
package com.caltavex.player;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Radio148090's connection to AudioCacheService. The screen creates it but never binds it.
 */
final class CacheConnection implements ServiceConnection {
    final Radio148090 radio;

    CacheConnection(Radio148090 radio) {
        this.radio = radio;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder must be a ServiceBinder whose service is an AudioCacheService, or the casts
        // throw ClassCastException.
        radio.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        // cacheServiceBound follows the binding: true on connect, false on disconnect.
        radio.cacheServiceBound = true;
        // Every connection switches the service to this station's own cache file.
        radio.audioCacheService.switchFile("Radio148090_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // Only the flag is cleared; audioCacheService keeps its last reference.
        radio.cacheServiceBound = false;
    }
}
