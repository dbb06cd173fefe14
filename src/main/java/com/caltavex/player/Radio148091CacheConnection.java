/*
 * Ties Radio148091's audioCacheService and cacheServiceBound fields to the cache service binding.
 * A connect stores the service from the ServiceBinder, raises the flag and selects
 * Radio148091_cache.dat; a disconnect lowers the flag and drops the reference.
 */
package com.caltavex.player;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * ServiceConnection implementation for audio cache service in Radio148091
 */
final class Radio148091CacheConnection implements ServiceConnection {
    final Radio148091 player;

    Radio148091CacheConnection(Radio148091 player) {
        this.player = player;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        // The cast throws ClassCastException unless the binder is a ServiceBinder around an
        // AudioCacheService.
        player.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
        player.cacheServiceBound = true;
        // Every connection switches the service to this activity's own cache file.
        player.audioCacheService.switchFile("Radio148091_cache.dat");
        Radio148091.getDefaultRepeatMode();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        // cacheServiceBound follows the binding: true on connect, false on disconnect.
        player.cacheServiceBound = false;
        player.audioCacheService = null;
        Radio148091.getDefaultRepeatMode();
    }
}
