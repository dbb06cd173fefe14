/*
 * Persists the cache map on the IntentService worker thread. It unpacks the parcelled map from the
 * intent and streams it through a DataOutputStream into the app's private storage. It then reports
 * the outcome by a broadcast whose action ends in SAVED or ERROR.
 */
package com.caltavex.player;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap of the AUDIO_CACHE extra to the app's own file named by FILENAME, then
 * broadcasts SAVED, or ERROR if it cannot, each with FILENAME. The file holds the number of items
 * and, for each, its URI, path, flag, state name and value; AudioCacheLoader reads it back.
 */
public final class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.caltavex.roc16.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.caltavex.roc16.extra.AUDIO_CACHE");
        String result = "SAVED";
        try {
            // MODE_PRIVATE replaces any earlier content of the file rather than appending to it.
            DataOutputStream out = new DataOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE));
            try {
                // The field order and types here must match what AudioCacheLoader reads back.
                out.writeInt(map.items.size());
                for (String uri : map.items.keySet()) {
                    CacheItem item = map.items.get(uri);
                    out.writeUTF(uri);
                    // writeUTF throws UTFDataFormatException, an IOException, for a string of more
                    // than 65535 encoded bytes, and the save then ends in ERROR.
                    out.writeUTF(item.path);
                    out.writeBoolean(item.flag);
                    out.writeUTF(item.status.name());
                    out.writeInt(item.value);
                }
            } finally {
                // The stream is closed on every path, including when a write fails.
                out.close();
            }
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.caltavex.roc16.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.caltavex.roc16.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }
}
