/*
 * Runs queued file downloads on a background worker and reports each stage through broadcasts.
 * onStartCommand sees every intent on the main thread, so a cancel request can flag the running
 * download at once. onHandleIntent later takes intents one at a time and calls downloadFile, which
 * resolves the destination, holds a Wi-Fi lock, opens the HTTP connection and streams into the
 * file through a DownloadTask. The volatile cancelled and fromUri fields are shared between those
 * two threads, and the cancel flag is also copied onto the current DownloadTask.
 */
package com.caltavex.player;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Set by a matching cancel or by onDestroy; nothing in this class clears it, so it stays set
     * for the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * URI of the request the worker most recently took, read on the main thread to match cancel
     * requests.
     */
    private volatile String fromUri;

    /**
     * Replaced for each download; cancellation reaches it by setting its cancelled field directly.
     */
    DownloadTask downloadTask;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Not private, so code outside this class, such as the task, can report progress for a
     * download.
     */
    final void broadcastProgress(String fromUri, long progressBytes, long totalBytes) {
        Intent intent = new Intent();
        intent.setAction("com.caltavex.roc16.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caltavex.roc16.extra.FROM_URI", fromUri);
        intent.putExtra("com.caltavex.roc16.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.caltavex.roc16.extra.TOTAL_BYTES", totalBytes);
        sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri) {
        Intent intent = new Intent();
        intent.setAction("com.caltavex.roc16.FileDownloader.broadcast.CANCELLED");
        intent.putExtra("com.caltavex.roc16.extra.FROM_URI", fromUri);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.caltavex.roc16.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caltavex.roc16.extra.FROM_URI", fromUri);
        intent.putExtra("com.caltavex.roc16.extra.ERROR_MESSAGE", errorMessage);
        sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the current task so an in-flight copy can stop when the
        // service is torn down.
        cancelled = true;
        if (downloadTask != null) {
            downloadTask.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A CANCEL was handled in onStartCommand; it is queued only so the service still stops.
        if ("com.caltavex.roc16.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra("com.caltavex.roc16.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.caltavex.roc16.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.caltavex.roc16.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.caltavex.roc16.extra.UNACCEPTABLE_MIME_TYPES");
        // Without this extra an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra("com.caltavex.roc16.extra.OVERWRITE", true);
        if (fromUri != null && toPath != null) {
            File dest = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
            // The cancel handler has reported a cancelled download, which is not reported as
            // downloaded even when a file was returned.
            if (!cancelled && dest != null) {
                boolean autoplay = intent.getBooleanExtra("com.caltavex.roc16.extra.AUTOPLAY", false);
                Intent newIntent = new Intent();
                newIntent.setAction("com.caltavex.roc16.FileDownloader.broadcast.DOWNLOADED");
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                newIntent.putExtra("com.caltavex.roc16.extra.FROM_URI", fromUri);
                newIntent.putExtra("com.caltavex.roc16.extra.TO_PATH", dest.getAbsolutePath());
                newIntent.putExtra("com.caltavex.roc16.extra.AUTOPLAY", autoplay);  // Pass along requested autoplay value
                sendBroadcast(newIntent);
            }
        } else {
            // fromUri may itself be null here, so receivers can get an ERROR with no URI.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.caltavex.roc16.FileDownloader.action.CANCEL")) {
                String cancelFromUri = intent.getStringExtra("com.caltavex.roc16.extra.FROM_URI");
                // A cancel with no URI extra stops whatever is current; one with a non-empty URI
                // stops only a matching download. For example, with "a.mp3" downloading, a cancel
                // naming "b.mp3" or "" is ignored.
                if (cancelFromUri == null || (cancelFromUri.length() > 0 && cancelFromUri.equals(fromUri))) {
                    cancelled = true;
                    if (downloadTask != null) {
                        downloadTask.cancelled = true;
                    }
                    // Reports the current download's URI, which equals the requested one whenever
                    // a URI was given.
                    broadcastCancelled(fromUri);
                    stopSelf();
                }
            }
        }
        // The superclass queues every intent, CANCEL included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection unacceptableMimeTypes, boolean overwrite) {
        if (fromUri == null || toPath == null) {
            return null;
        }

        File dest = new File(toPath);
        // A directory target gets a name guessed from the URI: toPath "/music" with a URI ending
        // in "song.mp3" becomes "/music/song.mp3".
        if (dest.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            dest = new File(dest, filename);
        }

        // An existing file is returned untouched, so the caller still broadcasts it as DOWNLOADED.
        if (!overwrite && dest.exists()) {
            return dest;
        }

        WifiManager.WifiLock wl = ((WifiManager) getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            try {
                if (wl != null) {
                    // Not reference-counted, so the single release in the finally block fully
                    // undoes this acquire.
                    wl.setReferenceCounted(false);
                    try {
                        wl.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                String toFilename = dest.getAbsolutePath();
                Intent intent = new Intent();
                intent.setAction("com.caltavex.roc16.FileDownloader.broadcast.DOWNLOADING");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.caltavex.roc16.extra.FROM_URI", fromUri);
                intent.putExtra("com.caltavex.roc16.extra.TO_PATH", toFilename);
                sendBroadcast(intent);

                downloadTask = new DownloadTask(this, fromUri);
                if (fromUri == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                HttpURLConnection connection = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                // When no connection is returned, nothing is copied, yet dest is still returned.
                if (connection != null) {
                    if (unacceptableMimeTypes != null && HttpUtils.isContentTypeUnacceptable(connection, unacceptableMimeTypes)) {
                        connection.disconnect();
                        // Thrown as an IOException so the catch below reports it as an ERROR and
                        // returns null.
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    HttpUtils.downloadToFile(connection, dest, downloadTask);
                }
            } catch (IOException e) {
                e.printStackTrace();
                // The exception message becomes the error text, and the null return keeps the
                // caller from broadcasting DOWNLOADED.
                broadcastError(fromUri, e.getMessage());
                return null;
            }
        } finally {
            // Runs on every exit, including the early error return, so the lock is never left held
            // after this method.
            if (wl != null) {
                if (wl.isHeld()) wl.release();
            }
        }
        return dest;
    }
}
