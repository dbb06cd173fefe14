/*
 * Carries a URI and path from AudioCacheService through DeleteFileTask and back, turning the
 * task's boolean into the service's flag, status and broadcast calls.
 */
package com.caltavex.player;

/**
 * Told by DeleteFileTask, on the main thread, whether the cached copy of fromUri was deleted. On
 * success the item is no longer cached, is READY to be downloaded again and DELETED is broadcast;
 * otherwise an ERROR names the URI.
 */
final class DeleteCompleteListener {
    final AudioCacheService service;
    final String fromUri;
    final String filePath;

    DeleteCompleteListener(AudioCacheService service, String fromUri, String filePath) {
        this.service = service;
        this.fromUri = fromUri;
        this.filePath = filePath;
    }

    void onDeleteComplete(boolean deleted) {
        if (deleted) {
            // The flag is cleared and the status set before the broadcast goes out.
            service.setItemFlag(fromUri, false);
            service.setItemStatus(fromUri, CacheState.READY);
            service.broadcastDeleted(fromUri, filePath);
        } else {
            // On failure the item's flag and status are left as they were.
            service.broadcastErrorMessage(fromUri, "Unable to delete " + filePath);
        }
    }
}
