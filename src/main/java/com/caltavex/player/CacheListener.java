/*
 * Bridges the map's callback to the service, reaching into the service's package-visible listener
 * field.
 */
package com.caltavex.player;

/**
 * Listens to the map the service makes itself: each state change goes out as a STATUS_CHANGE
 * broadcast and on to the listener given to the service, if any.
 */
final class CacheListener implements AudioCacheListener {
    final AudioCacheService service;

    CacheListener(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String uri, CacheState status) {
        service.broadcastStatusChange(uri, status);
        // The service's listener is read on each call, so setting or clearing it takes effect from
        // the next change.
        if (service.listener != null) {
            service.listener.onStatusChanged(uri, status);
        }
    }
}
