/*
 * Keeps an audio cache map in memory and hands the slow work to other services: AudioCacheSaver
 * writes it, AudioCacheLoader reads it, and FileDownloader fetches items. Each is started with
 * startService. Three receivers registered in onCreate hear their results and change this
 * service's fields, and the outcomes go back out as AudioCache broadcasts. loadingFileName,
 * savingFileName and pendingFileName tie the steps together. switchFile saves the loaded file
 * first and loads the next one only when the save answers. onDestroy unregisters the receivers,
 * saves the loaded file and drops the cache.
 */
package com.caltavex.player;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements AudioCache {

    /**
     * Ce service va fonctionner dans les cas suivants
     *
     * 1 - L'application lance le service avec l'action START
     * 2 - L'application lance le service avec l'action SAVE_CACHE
     * 3 - L'application lance le service avec l'action LOAD_CACHE
     * 4 - L'application lance le service avec l'action SET_ITEM
     * 5 - L'application lance le service avec l'action DOWNLOAD
     * 6 - L'application lance le service avec l'action DELETE
     *
     */

    private final Handler handler = new Handler();

    /**
     * Name of the file whose contents are in cache; only the loader receiver sets it, on LOADED.
     * While it is empty, switchFile loads directly without saving first, and onDestroy saves
     * nothing.
     */
    String loadedFileName = "";
    /**
     * File asked of AudioCacheLoader and not yet answered; null until onCreate, then empty when
     * idle. loadCache skips a repeat of this name, and the loader receiver ignores results for any
     * other name.
     */
    String loadingFileName;
    boolean loading;
    /**
     * File to load once the current save answers: set by switchFile, consumed by the saver
     * receiver, and cleared by any load of the same name.
     */
    String pendingFileName = "";

    private AudioCacheService$FileDownloaderReceiver downloaderReceiver;
    private AudioCacheService$AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheService$AudioCacheSaverReceiver saverReceiver;

    AudioCacheListener listener;
    /**
     * File handed to AudioCacheSaver and not yet answered; null until onCreate, then empty when
     * idle. saveCache skips a repeat of this name.
     */
    String savingFileName;
    boolean saving;

    /**
     * Replaced whole by the loader receiver with the map parceled back from AudioCacheLoader, and
     * null after onDestroy; the methods of this class that use it check for null first.
     */
    AudioCache cache;

    /**
     * A map exists from construction, so the AudioCache methods answer before onCreate runs.
     */
    public AudioCacheService() {
        cache = new AudioCacheMap();
    }


    /**
     * Each bind returns a new ServiceBinder around this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    /**
     * Returning true makes Android call onRebind rather than onBind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // All clients have unbound with unbindService()
        return true;
    }

    @Override
    public void onCreate() {
        // The network checks of download and deleteCachedFile take no Context.
        ConnectivityUtil.init(this);
        // The shared AudioCacheMap.EMPTY instance is swapped for a map of this service's own
        // before a listener is attached.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        /* On se met dans l'écoute des changements d'états d'un cache */
        cache.setListener(new CacheListener(this));
        // Each receiver is created and registered only while its field is null; onDestroy
        // unregisters it and nulls the field again.
        if (null == downloaderReceiver) {
            final IntentFilter filter = new IntentFilter("com.caltavex.roc16.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.caltavex.roc16.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.caltavex.roc16.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.caltavex.roc16.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new AudioCacheService$FileDownloaderReceiver(this);
            if (null != downloaderReceiver) {
                registerAppReceiver(downloaderReceiver, filter);
            }
        }
        if (null == saverReceiver) {
            final IntentFilter filter = new IntentFilter("com.caltavex.roc16.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.caltavex.roc16.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.caltavex.roc16.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheService$AudioCacheSaverReceiver(this);
            if (null != saverReceiver) {
                registerAppReceiver(saverReceiver, filter);
                // Save state starts idle together with its receiver, turning savingFileName from
                // null to empty; the load state below is set the same way.
                saving = false;
                savingFileName = "";
            }
        }
        if (null == loaderReceiver) {
            final IntentFilter filter = new IntentFilter("com.caltavex.roc16.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.caltavex.roc16.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.caltavex.roc16.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheService$AudioCacheLoaderReceiver(this);
            if (null != loaderReceiver) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * From TIRAMISU on, a receiver registered at runtime must say whether it is exported, and
     * RECEIVER_NOT_EXPORTED limits these to broadcasts from this app. Earlier versions use the
     * two-argument form.
     */
    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so helper results that arrive after this reach
        // nothing.
        if (null != downloaderReceiver) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (null != loaderReceiver) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // savingFileName was emptied just above, so saveCache cannot skip this as a repeat. It
        // runs before cache is nulled because saveCache returns early on a null cache. With no
        // file loaded, nothing is saved, and no result of this save is observed.
        saveCache(this.loadedFileName);
        if (cache != null) {
            cache.setListener(null);
        }
        // From here on, every AudioCache method below returns its fallback value.
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        String action = intent.getAction();
        // START needs no work here, since onCreate has already registered the receivers and
        // attached the listener.
        if (action.equals("com.caltavex.roc16.AudioCache.action.START")) {

        } else if (action.equals("com.caltavex.roc16.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.caltavex.roc16.extra.FILENAME");
            // A missing or empty FILENAME falls back to the default cache file name; LOAD_CACHE
            // below does the same.
            saveCache(filename != null && filename.length() != 0 ? filename : "com.caltavex.roc16_cache.dat");
        } else if (action.equals("com.caltavex.roc16.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.caltavex.roc16.extra.FILENAME");
            loadCache(filename != null && filename.length() != 0 ? filename : "com.caltavex.roc16_cache.dat");
        } else if (action.equals("com.caltavex.roc16.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.caltavex.roc16.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.caltavex.roc16.extra.FROM_URI");
            // OVERWRITE and AUTOPLAY default to false when absent.
            boolean overwrite = intent.getBooleanExtra("com.caltavex.roc16.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.caltavex.roc16.extra.AUTOPLAY", false);
            download(fromUri, overwrite, autoplay);
        } else if (action.equals("com.caltavex.roc16.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.caltavex.roc16.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        // START_NOT_STICKY: if the process is killed, the service is not recreated until a new
        // start request arrives.
        return START_NOT_STICKY;
    }

    /**
     * Generic error with an empty FILE, used when neither a URI nor a message is given.
     */
    final void broadcastError() {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.caltavex.roc16.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.caltavex.roc16.extra.FILE", "");
        sendBroadcast(broadcast);
    }

    /**
     * Same ERROR action, with the failing URI in FILE.
     */
    final void broadcastErrorFile(final String uri) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.caltavex.roc16.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.caltavex.roc16.extra.FILE", uri);
        sendBroadcast(broadcast);
    }

    /**
     * Same ERROR action, adding ERROR_MESSAGE next to FILE; the downloader receiver sends it when
     * the downloader gave a message.
     */
    final void broadcastErrorMessage(final String uri, final String errorMessage) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.caltavex.roc16.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.caltavex.roc16.extra.ERROR_MESSAGE", errorMessage);
        broadcast.putExtra("com.caltavex.roc16.extra.FILE", uri);
        sendBroadcast(broadcast);
    }

    final void broadcastDownloading(final String fromUri, final String toPath) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.caltavex.roc16.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.caltavex.roc16.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.caltavex.roc16.extra.TO_PATH", toPath);
        sendBroadcast(broadcast);
    }

    final void broadcastDeleted(final String fromUri, final String toPath) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.caltavex.roc16.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.caltavex.roc16.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.caltavex.roc16.extra.TO_PATH", toPath);
        sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(final String fromUri, final String toPath, final boolean autoplay) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.caltavex.roc16.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.caltavex.roc16.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.caltavex.roc16.extra.TO_PATH", toPath);
        broadcast.putExtra("com.caltavex.roc16.extra.AUTOPLAY", autoplay);
        sendBroadcast(broadcast);
    }

    /**
     * The status travels as its enum name string, for example READY.
     */
    final void broadcastStatusChange(final String uri, final CacheState status) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.caltavex.roc16.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.caltavex.roc16.extra.STATUS", status.name());
        broadcast.putExtra("com.caltavex.roc16.extra.FILE", uri);
        sendBroadcast(broadcast);
    }

    final void broadcastLoaded(final String fileName) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.caltavex.roc16.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.caltavex.roc16.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }

    final void broadcastCancelled(final String fileName) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.caltavex.roc16.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.caltavex.roc16.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }

    final void broadcastSaved(final String fileName) {
        final Intent broadcast = new Intent();
        broadcast.setAction("com.caltavex.roc16.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.caltavex.roc16.extra.FILENAME", fileName);
        sendBroadcast(broadcast);
    }

    /**
     * Null or empty names are ignored. With nothing loaded, the file is loaded at once. With
     * "a.dat" loaded, switchFile("b.dat") stores b.dat as pending and saves a.dat, and the saver
     * receiver loads b.dat when that save answers. Asking for the loaded file again cancels a
     * queued switch by clearing pendingFileName.
     */
    public final void switchFile(final String pathFileName) {
        if (pathFileName != null && pathFileName.length() != 0) {
            if (loadedFileName == null || loadedFileName.length() == 0) {
                loadCache(pathFileName);
            } else if (!pathFileName.equals(loadedFileName)) {
                this.pendingFileName = pathFileName;
                saveCache(this.loadedFileName);
            } else {
                this.pendingFileName = "";
            }
        }
    }

    /**
     * Hands the whole cache, parceled as an AudioCacheMap, to AudioCacheSaver; the result comes
     * back through the saver receiver. Empty or null names, a null cache and a repeat of the name
     * being saved are ignored. The saving state is set before startService, so the receiver can
     * match the result.
     */
    private void saveCache(final String fileName) {
        if (null == fileName || fileName.length() == 0
                || null == cache) {
            return;
        }
        if (fileName.equals(this.savingFileName)) {
            return;
        }
        final Intent intent = new Intent(this, AudioCacheSaver.class);
        // The cast requires cache to be an AudioCacheMap; every assignment to cache in this class
        // stores one.
        intent.putExtra("com.caltavex.roc16.extra.AUDIO_CACHE", (AudioCacheMap) cache);
        intent.putExtra("com.caltavex.roc16.extra.FILENAME", fileName);
        saving = true;
        this.savingFileName = fileName;
        startService(intent);
    }

    /**
     * Asks AudioCacheLoader to read fileName; the map arrives later in the loader receiver, which
     * installs it. Empty or null names, a null cache and a repeat of the name in loadingFileName
     * are ignored.
     */
    final void loadCache(final String fileName) {
        if (null == fileName
                || fileName.length() == 0
                || null == cache) {
            return;
        }
        if (fileName.equals(this.loadingFileName)) {
            return;
        }
        final Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.caltavex.roc16.extra.FILENAME", fileName);
        loading = true;
        this.loadingFileName = fileName;
        startService(intent);
        // A direct load of the pending file completes the switch, so the saver receiver will not
        // load it again.
        if (fileName.equals(this.pendingFileName)) {
            this.pendingFileName = "";
        }
    }

    /**
     * Returns false for a null cache, an empty URI or no network. Otherwise it returns true,
     * either after answering from the cache or after handing the request to FileDownloader, whose
     * outcome arrives later through the downloader receiver.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {
        if (null == cache
                || null == fromUri
                || fromUri.length() == 0) {
            return false;
        } else if (!overwrite
                && cache.isCached(fromUri)) {
            final String filePath = cache.getFilePath(fromUri);
            final File file = new File(filePath);
            if (file.exists()) {
                cache.setItemStatus(fromUri, CacheState.READY);
                final Intent broadcast = new Intent();
                broadcast.setAction("com.caltavex.roc16.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.caltavex.roc16.extra.FROM_URI", fromUri);
                broadcast.putExtra("com.caltavex.roc16.extra.TO_PATH", filePath);
                broadcast.putExtra("com.caltavex.roc16.extra.AUTOPLAY", autoplay);
                sendBroadcast(broadcast);
                return true;
            }
        }

        // When offline nothing is queued, and the item's status stays as it was.
        if (!ConnectivityUtil.isOnline()) {
            return false;
        }

        /* On met l'item en queue */
        cache.setItemStatus(fromUri, CacheState.QUEUED);
        /* On cree le repertoire du cache */
        final File dir = new File(cache.getCacheDirectory());
        dir.mkdirs();
        /* On genere le chemin temporaire du fichier dans le cache */
        final String toPath = cache.getTempPath(fromUri);
        // The temporary path is stored on the item before the request is built.
        cache.setItemPath(fromUri, toPath);
        /* On prepare la requete de telechargement */
        final Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.caltavex.roc16.extra.FROM_URI", fromUri);
        intent.putExtra("com.caltavex.roc16.extra.TO_PATH", cache.getFilePath(fromUri));
        intent.putExtra("com.caltavex.roc16.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.caltavex.roc16.extra.AUTOPLAY", autoplay);
        intent.putExtra("com.caltavex.roc16.extra.OVERWRITE", false);
        final ArrayList<String> unacceptableMime = new ArrayList<String>();
        unacceptableMime.add("text/html");
        intent.putStringArrayListExtra("com.caltavex.roc16.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMime);
        startService(intent);
        return true;
    }

    /**
     * Only an item in DOWNLOADING gets a CANCEL request sent to FileDownloader; QUEUED and any
     * other status send nothing.
     */
    public final void cancelDownload(final String uri) {
        if (null == cache
                || null == uri || uri.length() == 0) {
            return;
        }
        final CacheState statut = cache.getStatus(uri);
        if (statut == CacheState.QUEUED) {

        } else if (statut == CacheState.DOWNLOADING) {
            final Intent intent = new Intent("com.caltavex.roc16.FileDownloader.action.CANCEL", null, this.getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.caltavex.roc16.extra.FROM_URI", uri);
            startService(intent);
        }
    }

    /**
     * Returns false for a null cache, an empty URI, no network, or a URI that is not cached. For a
     * cached URI it returns true, even when the path is empty and nothing is done.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (null == cache
                || null == fromUri
                || fromUri.length() == 0
                || !ConnectivityUtil.isOnline()) {
            return false;
        }
        if (cache.isCached(fromUri) ) {
            final String filePath = cache.getFilePath(fromUri);
            if (null != filePath && filePath.length() > 0) {
                final File file = new File(filePath);
                if (file.exists()) {
                    // Deletion runs in a DeleteFileTask; the DeleteCompleteListener, holding this
                    // service, the URI and the path, handles the outcome.
                    final DeleteCompleteListener listener = new DeleteCompleteListener(this, fromUri, filePath);
                    final DeleteFileTask task = new DeleteFileTask(listener);
                    task.execute(filePath);
                } else {
                    // With the file already gone, the item is unflagged and marked READY at once,
                    // without a task.
                    cache.setItemFlag(fromUri, false);
                    cache.setItemStatus(fromUri, CacheState.READY);
                }
            }
            return true;
        }

        return false;
    }

    /**
     * These AudioCache methods forward to cache. After onDestroy nulls it, getters return false,
     * CacheItem.empty(), CacheState.NONE or an empty string, and setters do nothing.
     */
    @Override
    public final boolean isCached(String uri) {
        return cache != null ? cache.isCached(uri) : false;
    }

    @Override
    public final boolean containsItem(String uri) {
        return cache != null ? cache.containsItem(uri) : false;
    }

    @Override
    public final CacheItem getItem(String uri) {
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final CacheState getStatus(String uri) {
        return cache != null ? cache.getStatus(uri) : CacheState.NONE;
    }

    @Override
    public final String getFilePath(String uri) {
        return cache != null ? cache.getFilePath(uri) : "";
    }

    @Override
    public final String getItemName(String uri) {
        return cache != null ? cache.getItemName(uri) : "";
    }

    @Override
    public final String getCacheDirectory() {
        return cache != null ? cache.getCacheDirectory() : "";
    }

    @Override
    public final void setListener(AudioCacheListener listener) {
        // Stored on this service only; the map keeps the listener set in onCreate or by the loader
        // receiver.
        this.listener = listener;
    }

    @Override
    public final void setItemPath(String uri, String path) {
        if (cache != null) {
            cache.setItemPath(uri, path);
        }
    }

    @Override
    public final void setItemFlag(String uri, boolean flag) {
        if (cache != null) {
            cache.setItemFlag(uri, flag);
        }
    }

    @Override
    public final void setItemStatus(String uri, CacheState status) {
        if (cache != null) {
            cache.setItemStatus(uri, status);
        }
    }

    @Override
    public final void setItemValue(String uri, int playPosition) {
        if (cache != null) {
            cache.setItemValue(uri, playPosition);
        }
    }

    @Override
    public final void setItemValueWithStatus(String uri, int playPosition, CacheState status) {
        if (cache != null) {
            cache.setItemValueWithStatus(uri, playPosition, status);
        }
    }

    @Override
    public final String getTempPath(String uri) {
        return cache != null ? cache.getTempPath(uri) : "";
    }
}
