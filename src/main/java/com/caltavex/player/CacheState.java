/*
 * Names the states a track's cache entry can take; the download flow sets the first seven and the
 * screens the last four, and receivers read them back by name.
 */
package com.caltavex.player;

/**
 * The state of one track in the cache. NONE to ERROR follow a download (READY: none in progress,
 * as when a copy is found already there or has been deleted); PLAYING to STOPPED are set by the
 * screens for the item the player holds. It travels in broadcasts as its name().
 */
enum CacheState {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
}
