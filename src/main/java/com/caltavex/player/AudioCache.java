/*
 * Declares the per-URI operations on the track cache. The read side covers the flag, the entry,
 * the state and the copy's path and name. The write side sets one field of an entry at a time, and
 * setItemValueWithStatus combines the play position and the state. In AudioCacheMap only a change
 * of state reaches the listener given to setListener; the other setters change the entry silently.
 */
package com.caltavex.player;

/**
 * The cache of downloaded tracks, keyed by track URI. Reads of a URI it does not hold give
 * neutral values (not cached, CacheItem.empty(), NONE, ""); the setItem* methods create the entry.
 */
interface AudioCache {
    /**
     * @return true if the item's download completed and its copy was not deleted since
     */
    boolean isCached(String uri);

    /**
     * Unlike getItem, this tells an absent URI apart from one whose entry still holds neutral
     * values.
     */
    boolean containsItem(String uri);

    CacheItem getItem(String uri);

    CacheState getStatus(String uri);

    /**
     * @return The path of the item's copy, or "" if it has none
     */
    String getFilePath(String uri);

    /**
     * @return The file name of the item's copy, or "" if it has none
     */
    String getItemName(String uri);

    /**
     * @return The directory downloads are written into; it may not exist yet
     */
    String getCacheDirectory();

    void setListener(AudioCacheListener listener);

    void setItemPath(String uri, String path);

    void setItemFlag(String uri, boolean flag);

    void setItemStatus(String uri, CacheState status);

    /**
     * @param playPosition  The play position kept for the item; 0 resets it
     */
    void setItemValue(String uri, int playPosition);

    /**
     * Sets both in one call; in AudioCacheMap the position is stored before the change of state is
     * reported.
     */
    void setItemValueWithStatus(String uri, int playPosition, CacheState status);

    /**
     * @return The path in the cache directory that a download of this URI is written to
     */
    String getTempPath(String uri);
}
