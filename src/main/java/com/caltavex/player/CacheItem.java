/*
 * Mutable record whose fields AudioCacheMap, the saver and the loader read and write directly.
 */
package com.caltavex.player;

/**
 * One entry of the cache, keyed by its track's URI in AudioCacheMap: where its copy is, whether
 * the copy is complete (the flag), its state and the play position kept for it (the value).
 */
final class CacheItem {
    private static final CacheItem EMPTY = new CacheItem();

    /**
     * Starts as "" rather than null, so getItemName and the writeUTF and writeString calls always
     * get a string.
     */
    String path = "";
    boolean flag;
    CacheState status = CacheState.NONE;
    int value;

    /**
     * @return The shared entry that stands for a URI the cache does not hold; never changed
     */
    static CacheItem empty() {
        return EMPTY;
    }

    CacheState getStatus() {
        return status;
    }

    /**
     * @return true once the item's download completed, until its copy is deleted
     */
    boolean isFlagged() {
        return flag;
    }
}
