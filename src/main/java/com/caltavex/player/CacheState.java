package com.caltavex.player;

/**
 * The state of one track in the cache. NONE to ERROR follow a download (an item is READY when it
 * may be downloaded or played from its copy); PLAYING to STOPPED are set by the screens for the
 * item the player holds. It travels in broadcasts as its name().
 */
enum CacheState {
    NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
}
