/*
 * Reaches the service through the receiver's service field on every call, so each status change of
 * a loaded cache map goes out as a broadcast and then to whatever listener the service holds at
 * that moment.
 */
package com.caltavex.player;

/**
 * Listens to a map AudioCacheLoader loaded, in place of the CacheListener of the map it replaces:
 * each state change goes out as a STATUS_CHANGE broadcast and on to the listener given to the
 * service, if any.
 */
final class LoaderCallback implements AudioCacheListener {
    final AudioCacheService$AudioCacheLoaderReceiver receiver;

    LoaderCallback(AudioCacheService$AudioCacheLoaderReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onStatusChanged(String uri, CacheState status) {
        receiver.service.broadcastStatusChange(uri, status);
        // Read each time, so a null listener only skips the callback; the broadcast has already
        // gone out.
        if (receiver.service.listener != null) {
            receiver.service.listener.onStatusChanged(uri, status);
        }
    }
}
