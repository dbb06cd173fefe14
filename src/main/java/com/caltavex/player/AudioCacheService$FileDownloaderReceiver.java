/*
 * Mirrors the progress of FileDownloader requests into the service's cache and rebroadcasts it
 * under AudioCache actions. Every branch acts only when FROM_URI is non-empty and already an item
 * of service.cache, so a broadcast for an unknown URI changes nothing. The status is written to
 * the cache before any broadcast goes out. CANCELLED only updates the status and sends nothing
 * from here.
 */
package com.caltavex.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$FileDownloaderReceiver extends BroadcastReceiver {

    /**
     * The service whose cache is updated and whose broadcast methods are called.
     */
    final AudioCacheService service;


    public AudioCacheService$FileDownloaderReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        String fromUri;
        // This test stands apart from the chain below; an intent carries one action, so at most
        // one branch runs.
        if("com.caltavex.roc16.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
            fromUri = intent.getStringExtra("com.caltavex.roc16.extra.FROM_URI");
            // The cache is read through service.cache on each broadcast, so updates land in
            // whichever map the loader receiver last installed.
            if(fromUri != null && fromUri.length() > 0 && this.service.cache.containsItem(fromUri)) {
                String toPath = intent.getStringExtra("com.caltavex.roc16.extra.TO_PATH");
                this.service.cache.setItemStatus(fromUri, CacheState.DOWNLOADING);
                this.service.broadcastDownloading(fromUri, toPath);
            }
        }

        boolean autoplay;
        if("com.caltavex.roc16.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
            fromUri = intent.getStringExtra("com.caltavex.roc16.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0 && this.service.cache.containsItem(fromUri)) {
                String toPath = intent.getStringExtra("com.caltavex.roc16.extra.TO_PATH");
                // The flag is set before the status, so a reader of the item at the DOWNLOADED
                // change already finds it flagged.
                this.service.cache.setItemFlag(fromUri, true);
                this.service.cache.setItemStatus(fromUri, CacheState.DOWNLOADED);
                // AUTOPLAY is passed on from the downloader's broadcast and defaults to false when
                // absent.
                autoplay = intent.getBooleanExtra("com.caltavex.roc16.extra.AUTOPLAY", false);
                this.service.broadcastDownloaded(fromUri, toPath, autoplay);
            }
        } else if("com.caltavex.roc16.FileDownloader.broadcast.CANCELLED".equals(action)) {
            fromUri = intent.getStringExtra("com.caltavex.roc16.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0 && this.service.cache.containsItem(fromUri)) {
                // Only the cache status changes; no AudioCache broadcast is sent for a
                // cancellation.
                this.service.cache.setItemStatus(fromUri, CacheState.CANCELLED);
            }
        } else if("com.caltavex.roc16.FileDownloader.broadcast.ERROR".equals(action)) {
            fromUri = intent.getStringExtra("com.caltavex.roc16.extra.FROM_URI");
            if(fromUri != null && fromUri.length() > 0 && this.service.cache.containsItem(fromUri)) {
                this.service.cache.setItemStatus(fromUri, CacheState.ERROR);
                String errorMessage = intent.getStringExtra("com.caltavex.roc16.extra.ERROR_MESSAGE");
                // A non-empty ERROR_MESSAGE goes out with the URI in FILE. Without one, the generic
                // error with an empty FILE is sent.
                if(errorMessage != null && errorMessage.length() > 0) {
                    this.service.broadcastErrorMessage(fromUri, errorMessage);
                } else {
                    this.service.broadcastError();
                }
            }
        }

    }
}
