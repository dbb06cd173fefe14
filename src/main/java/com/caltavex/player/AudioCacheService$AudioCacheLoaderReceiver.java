/*
 * Applies the result of a cache load started by AudioCacheService.loadCache to that service's
 * shared fields. Each of the three actions is acted on only when its FILENAME equals the service's
 * loadingFileName, so a result for an earlier or different load is dropped. Each accepted result
 * is rebroadcast and then clears the loading state.
 */
package com.caltavex.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheLoaderReceiver extends BroadcastReceiver {

    /**
     * The service whose loading fields and cache this receiver reads and writes; the service
     * registers it in onCreate.
     */
    final AudioCacheService service;

    public AudioCacheService$AudioCacheLoaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("com.caltavex.roc16.AudioCacheLoader.broadcast.LOADED".equals(action)) {
            String fileName = intent.getStringExtra("com.caltavex.roc16.extra.FILENAME");
            if(fileName != null && fileName.equals(this.service.loadingFileName)) {
                this.service.loadedFileName = fileName;
                // The whole map is replaced by the one parceled back from the loader.
                // loadedFileName is set first, so a later switchFile compares against this file.
                this.service.cache = (AudioCacheMap)intent.getParcelableExtra("com.caltavex.roc16.extra.AUDIO_CACHE");
                // A load of the pending file completes the switch, so the queued name is cleared;
                // a different pending name stays.
                if(fileName.equals(this.service.pendingFileName)) {
                    this.service.pendingFileName = "";
                }

                // Attaches a LoaderCallback to the map just received; the listener set in onCreate
                // was on the replaced map.
                this.service.cache.setListener(new LoaderCallback(this));
                this.service.broadcastLoaded(fileName);
                // Loading state is cleared after the broadcast and only for the matched name, so
                // loadCache no longer skips this name as a repeat.
                this.service.loading = false;
                this.service.loadingFileName = "";
            }
        } else if("com.caltavex.roc16.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
            String fileName = intent.getStringExtra("com.caltavex.roc16.extra.FILENAME");
            if(fileName != null && fileName.equals(this.service.loadingFileName)) {
                this.service.broadcastCancelled(fileName);
                this.service.loading = false;
                this.service.loadingFileName = "";
            }
        } else if("com.caltavex.roc16.AudioCacheLoader.broadcast.ERROR".equals(action)) {
            String fileName = intent.getStringExtra("com.caltavex.roc16.extra.FILENAME");
            if(fileName != null && fileName.equals(this.service.loadingFileName)) {
                this.service.broadcastError();
                this.service.loading = false;
                this.service.loadingFileName = "";
            }
        }

    }
}
