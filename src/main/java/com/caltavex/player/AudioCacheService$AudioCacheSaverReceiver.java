/*
 * Handles the outcome of a save started by AudioCacheService.saveCache and finishes the second
 * half of switchFile. SAVED, CANCELLED and ERROR are each accepted only when FILENAME equals
 * savingFileName. Each is rebroadcast and clears the saving state, and then, whatever the outcome,
 * any pendingFileName is loaded. For example, after switchFile("b.dat") while "a.dat" is loaded,
 * even an ERROR for "a.dat" leads to loadCache("b.dat").
 */
package com.caltavex.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AudioCacheService$AudioCacheSaverReceiver extends BroadcastReceiver {

    final AudioCacheService service;

    public AudioCacheService$AudioCacheSaverReceiver(AudioCacheService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if("com.caltavex.roc16.AudioCacheSaver.broadcast.SAVED".equals(action)) {
            String fileName = intent.getStringExtra("com.caltavex.roc16.extra.FILENAME");
            // A result for another name is ignored, since a later saveCache with a different name
            // overwrote savingFileName.
            if(fileName != null && fileName.equals(this.service.savingFileName)) {
                this.service.broadcastSaved(fileName);
                this.service.saving = false;
                // Clearing the name lets saveCache accept this file again, as it skips only a name
                // equal to savingFileName.
                this.service.savingFileName = "";
                if(this.service.pendingFileName != null && this.service.pendingFileName.length() > 0) {
                    // The save step of a switch is over, so the waiting file is loaded now.
                    // loadCache clears pendingFileName itself only after starting the loader, so
                    // the next line also clears it when loadCache returned early.
                    this.service.loadCache(this.service.pendingFileName);
                    this.service.pendingFileName = "";
                }
            }
        } else if("com.caltavex.roc16.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
            String fileName = intent.getStringExtra("com.caltavex.roc16.extra.FILENAME");
            if(fileName != null && fileName.equals(this.service.savingFileName)) {
                // A cancelled save goes out under the same CANCELLED action a cancelled load uses,
                // and still releases the pending load below.
                this.service.broadcastCancelled(fileName);
                this.service.saving = false;
                this.service.savingFileName = "";
                if(this.service.pendingFileName != null && this.service.pendingFileName.length() > 0) {
                    this.service.loadCache(this.service.pendingFileName);
                    this.service.pendingFileName = "";
                }
            }
        } else if("com.caltavex.roc16.AudioCacheSaver.broadcast.ERROR".equals(action)) {
            String fileName = intent.getStringExtra("com.caltavex.roc16.extra.FILENAME");
            if(fileName != null && fileName.equals(this.service.savingFileName)) {
                // The generic error carries an empty FILE; the pending load below still runs.
                this.service.broadcastError();
                this.service.saving = false;
                this.service.savingFileName = "";
                if(this.service.pendingFileName != null && this.service.pendingFileName.length() > 0) {
                    this.service.loadCache(this.service.pendingFileName);
                    this.service.pendingFileName = "";
                }
            }
        }

    }
}
