/*
 * Callback through which a cache reports, by URI, each change of an item's state.
 */
package com.caltavex.player;

/**
 * Told by an AudioCache each time one of its items changes state.
 */
interface AudioCacheListener {
    void onStatusChanged(String uri, CacheState status);
}
