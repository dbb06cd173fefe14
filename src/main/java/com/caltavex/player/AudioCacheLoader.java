/*
 * Rebuilds the cache map from a station's private file on the IntentService worker thread and
 * reports the outcome by broadcast, so the caller never reads the file itself. The fields are read
 * in the exact order AudioCacheSaver writes them. The result always goes out as a single broadcast
 * carrying FILENAME, so a receiver can match it to its request.
 */
package com.caltavex.player;

import android.app.IntentService;
import android.content.Intent;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file named by FILENAME, as AudioCacheSaver wrote it, and broadcasts LOADED with
 * FILENAME and the map as AUDIO_CACHE. A file not written yet loads as an empty map, so a station's
 * first visit starts its own cache; a file it cannot read gives ERROR with FILENAME.
 */
public final class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.caltavex.roc16.extra.FILENAME");
        // The map is filled in place and attached only once the whole file was read, so an ERROR
        // broadcast never carries a partial map.
        AudioCacheMap map = new AudioCacheMap();
        Intent broadcast = new Intent("com.caltavex.roc16.AudioCacheLoader.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.caltavex.roc16.extra.FILENAME", fileName);
        try {
            DataInputStream in = new DataInputStream(openFileInput(fileName));
            try {
                // A count of zero or below reads no items; a repeated URI replaces the earlier
                // entry, so the later one wins.
                for (int n = in.readInt(); n > 0; n--) {
                    CacheItem item = new CacheItem();
                    map.items.put(in.readUTF(), item);
                    item.path = in.readUTF();
                    item.flag = in.readBoolean();
                    // An unknown state name makes valueOf throw IllegalArgumentException, which is
                    // caught below and turns the broadcast into ERROR.
                    item.status = CacheState.valueOf(in.readUTF());
                    item.value = in.readInt();
                }
            } finally {
                in.close();
            }
            broadcast.putExtra("com.caltavex.roc16.extra.AUDIO_CACHE", map);
        } catch (FileNotFoundException e) {
            // Not saved yet: the map stays empty.
            broadcast.putExtra("com.caltavex.roc16.extra.AUDIO_CACHE", map);
        } catch (IOException | IllegalArgumentException e) {
            broadcast.setAction("com.caltavex.roc16.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(broadcast);
    }
}
