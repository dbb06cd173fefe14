package com.caltavex.player;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio148088_PlaylistManager extends IntentService {

    // Stores the last playlist loaded, expanded, or set as current
    private static Playlist currentPlaylist = null;

    // Helps serialization & deserialization
    private volatile PlaylistStorage playlistStorage = null;

    // Expands playlists
    private volatile PlaylistExpander expander = null;

    // Current status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set to true when the cancel action is received.
     * The contexts of each action check if this has been set to true
     * at a point where it makes sense to do it, abort current operations,
     * and stop the service.
     */
    private volatile boolean cancelled = false;


    /**
     * Returns the current playlist
     */
    static Playlist getCurrentPlaylist() {
        // currentPlaylist is static, so every instance shares it, and it keeps its value after the
        // service is destroyed for as long as the process lives.
        return currentPlaylist;
    }


    /**
     * Loads the given playlist
     *
     * @param filename      the internal filename of the playlist to be loaded
     * @param maxAgeMillis  the maximum age of the playlist file, in milliseconds.
     *                      If the playlist file is older than this age, or its age
     *                      is negative, it is reported as stale and not loaded.
     *                      A value of zero or less disables this check.
     * @return the loaded playlist, or null if it wasn't loaded successfully
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        playlistStorage = new PlaylistStorage();
        if (playlistStorage == null)
            return null;

        // The time is taken before the read so that the time spent reading is not counted in the
        // file's age. A cancelled or failed read returns null without changing the status, so the
        // caller still sees LOADING.
        try {

            // Time now, in UTC milliseconds since midnight on 1/1/1970
            long now = System.currentTimeMillis();

            // Open file and read data
            playlistStorage.load(this, filename);

            // Return null if the read was cancelled or failed
            if (playlistStorage.isCancelled() || playlistStorage.isFailed())
                return null;

            // Get how old the file is, in milliseconds
            long age = now - playlistStorage.timestamp;

            // If the file is too old, return null
            if ((maxAgeMillis > 0) &&
                    ((age < 0) || (age > maxAgeMillis))) {
                // With the default limit of 86400000 ms, a file stamped 25 hours ago has an age of
                // 90000000 and is stale. A timestamp later than now gives a negative age and is
                // also stale.
                setStatus(PlaylistStatus.STALE);
                return null;
            }

            // Convert that data to a Playlist instance
            playlist = playlistStorage.toPlaylist(this);

            // FRESH is set only after toPlaylist returns, so an IOException thrown while
            // converting reports ERROR_LOADING instead.
            setStatus(PlaylistStatus.FRESH);

        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so this catch must come first
            // for NOT_FOUND to be reported separately.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }


    /**
     * Gets the current playlist status from the shared preferences.
     * Must be static so the app can get the status right after
     * creating our service, before we start handling the intent
     * that was used to create us.
     *
     * @param c a Context to get shared preferences. We can't use {@link #getSharedPreferences} here
     * @return the {@link PlaylistStatus} value of the "STATUS" key.
     */
    static PlaylistStatus getStatus(ContextWrapper c) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // This preferences name must match the one in setStatus. It contains the class number, so
        // each manager class keeps its own status, while the extra keys are the same for both.
        SharedPreferences prefs = c.getSharedPreferences("com.caltavex.roc16.Radio148088.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            // Before the first setStatus the key is absent and UNKNOWN is returned. A stored
            // string that is not a PlaylistStatus constant name makes valueOf throw
            // IllegalArgumentException.
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS",
                        PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }


    /**
     * Sets the current {@link Playlist} instance. Since a static variable is used
     * to store the instance, calling this method from the main thread
     * will make the change visible to the manager thread as soon as
     * the next action is run.
     *
     * @param playlist the {@link Playlist} instance to set as current
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }


    /**
     * Save the given playlist
     *
     * @param playlist the playlist to save. If null, nothing will be saved to file.
     * @param filename the internal filename to give to the playlist
     */
    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist, a null or empty filename, or an IOException while writing all fall
        // through to ERROR_SAVING and an ERROR broadcast. PLAYLIST_SAVED is sent only after
        // save returns.
        if (playlist != null && filename != null && !"".equals(filename)) {

            // SAVING is set before writing so that onDestroy leaves this write running. The EXPAND
            // path reaches here without having set SAVING itself.
            setStatus(PlaylistStatus.SAVING);

            playlistStorage = new PlaylistStorage(playlist);
            if (playlistStorage == null)
                return;

            try {
                playlistStorage.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // The broadcast follows setStatus, so a receiver that calls getStatus already
                // reads SAVED.
                Intent i = new Intent();
                i.setAction("com.caltavex.roc16.Radio148088.PlaylistManager.broadcast.PLAYLIST_SAVED");
                i.addCategory(Intent.CATEGORY_DEFAULT);

                i.putExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(i);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    /**
     * Sends a new Broadcast to report a problem.
     *
     * @param filename   the filename if we were loading/saving a local file
     * @param playlistId the id of the playlist, if we were expanding
     */
    private void broadcastError(String filename, String playlistId) {

        Intent i = new Intent();
        i.setAction("com.caltavex.roc16.Radio148088.PlaylistManager.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);

        // This carries the status field, so callers set the error state with setStatus before
        // calling here.
        i.putExtra("com.caltavex.roc16.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            i.putExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME", filename);

        if (playlistId != null)
            i.putExtra("com.caltavex.roc16.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        sendBroadcast(i);
    }


    /**
     * Gets the current playlist status and returns whether
     * {@link com.caltavex.player.Radio148088_PlaylistManager} is expanding or not.
     * This is useful when an activity needs to take the status
     * at the time when it is brought to the foreground.
     *
     * @param c the calling {@link Context}, used to get the shared preferences.
     * @return true if currently expanding
     */
    static boolean isExpanding(ContextWrapper c) {
        // This reads the persisted status, which stays as last written after the service stops,
        // including a stop in the middle of an operation.
        return (getStatus(c) == PlaylistStatus.EXPANDING);
    }


    /**
     * Gets the current playlist status and returns whether
     * {@link com.caltavex.player.Radio148088_PlaylistManager} is loading or expanding or not.
     * This is useful when an activity needs to take the status
     * at the time when it is brought to the foreground.
     *
     * @param c the calling {@link Context}, used to get the shared preferences.
     * @return true if currently loading or expanding
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {

        PlaylistStatus currentStatus = getStatus(c);

        return (currentStatus == PlaylistStatus.LOADING ||
                currentStatus == PlaylistStatus.EXPANDING);
    }


    /**
     * Gets the current playlist status and returns whether
     * {@link com.caltavex.player.Radio148088_PlaylistManager} is saving or expanding or not.
     * This is useful when an activity needs to take the status
     * at the time when it is brought to the foreground.
     *
     * @param c the calling {@link Context}, used to get the shared preferences.
     * @return true if currently saving or expanding
     */
    static boolean isSavingOrExpanding(ContextWrapper c) {

        PlaylistStatus currentStatus = getStatus(c);

        return (currentStatus == PlaylistStatus.SAVING ||
                currentStatus == PlaylistStatus.EXPANDING);
    }


    /**
     * Sets the current playlist status in the shared preferences
     *
     * @param status a {@link PlaylistStatus} value
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;
        SharedPreferences.Editor editor;
        SharedPreferences prefs = getSharedPreferences("com.caltavex.roc16.Radio148088.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if ((editor = prefs.edit()) != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so a getStatus call from another component after
                // this returns reads the new value. The field is set first because broadcastError
                // reads the field, not the stored preference.
                editor.commit();
            }
        }
    }


    /**
     * The string supplied to the super constructor is used to give a name to the
     * IntentService's worker thread.
     */
    public Radio148088_PlaylistManager() {
        super("Radio148088_PlaylistManager");
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }


    /**
     * When the service is stopped while saving a playlist,
     * lets the save finish to avoid corrupted files.
     * Any other reading, writing or expansion is cancelled.
     */
    @Override
    public void onDestroy() {

        // A save in progress is left to finish. Storage is cancelled only outside the SAVING
        // state, while the expander is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {

            if (playlistStorage != null && (playlistStorage.isPending() || playlistStorage.isRunning())) {
                playlistStorage.state = CancelState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }


    /**
     * This method runs in a worker thread. It decides what to do based on the received intent action
     *
     * @param intent an {@link Intent} built with one of the following actions:
     *               <p/>
     *               LOAD loads a playlist file from the app's private storage.
     *               This must include the FILENAME extra.
     *               <p/>
     *               EXPAND starts the expansion of the {@link #currentPlaylist}.
     *               If {@link #currentPlaylist} has not been set, returns with errors.
     *               This must include the following extras:
     *               FILES_RES_ID, TITLES_RES_ID, DESCRIPTIONS_RES_ID, and TRACK_TYPES_RES_ID.
     *               To set the local filename for the expanded playlist,
     *               must use the FILENAME extra. If this
     *               parameter is not used, the playlist will not be stored.
     *               To automatically save the expanded playlist to the internal storage,
     *               use the SAVE_AFTER_EXPANDING extra.
     *               <p/>
     *               SAVE saves the playlist currently held in {@link #currentPlaylist} to the internal storage.
     *               This must include the FILENAME extra.
     *               <p/>
     *               CANCEL is handled in {@link #onStartCommand}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            if ("com.caltavex.roc16.Radio148088.PlaylistManager.action.LOAD".equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename =
                        intent.getStringExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME");
                // The default is 24 × 60 × 60 × 1000 = 86400000 ms. Zero or a negative value skips
                // the age check.
                final long maxAgeMillis =
                        intent.getLongExtra("com.caltavex.roc16.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                86400000L);


                if (filename != null && !"".equals(filename)) {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation takes priority over the result. A playlist that finished
                    // reading before CANCEL arrived is dropped, and currentPlaylist keeps its
                    // previous value. The expander checked here is one left by an earlier EXPAND
                    // on this same service instance.
                    if (cancelled ||
                            (playlistStorage != null && playlistStorage.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else {

                        if (playlist != null) {
                            if (playlist != null) {
                                Intent i = new Intent();
                                i.setAction("com.caltavex.roc16.Radio148088.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                i.addCategory(Intent.CATEGORY_DEFAULT);

                                currentPlaylist = playlist;
                                i.putExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(i);
                            }
                        } else {
                            // Reached when loadPlaylist returned null. The STATUS extra is then
                            // STALE, NOT_FOUND or ERROR_LOADING. It is still LOADING when the file
                            // failed to load, because loadPlaylist sets no status on that path.
                            Intent i = new Intent();
                            i.setAction("com.caltavex.roc16.Radio148088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            i.putExtra("com.caltavex.roc16.PlaylistManager.extra.STATUS", status.name());
                            i.putExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(i);
                        }

                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if ("com.caltavex.roc16.Radio148088.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // The playlist is read once into a local, so a setCurrentPlaylist call from the
                // main thread cannot swap it during the expansion.
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                if (playlist != null) {

                    String srcPlaylistId = playlist.getId();

                    // Get IDs of the desired resources from the extras
                    final int filesResId =
                            intent.getIntExtra("com.caltavex.roc16.PlaylistManager.extra.FILES_RES_ID", 0);
                    // All four array ids are needed. A missing extra gives 0, which names no
                    // resource, and getStringArray throws Resources.NotFoundException for it.
                    final int titlesResId =
                            intent.getIntExtra("com.caltavex.roc16.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId =
                            intent.getIntExtra("com.caltavex.roc16.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId =
                            intent.getIntExtra("com.caltavex.roc16.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    // Get the desired local filename
                    String filename = intent.getStringExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME");

                    // Determine if we want to store the just expanded playlist
                    boolean saveAfterExpanding = false;
                    // Without a FILENAME, or with an empty one, the playlist is not stored.
                    if (filename != null && !"".equals(filename)) {
                        if (intent.getBooleanExtra("com.caltavex.roc16.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                            saveAfterExpanding = true;
                    }

                    // This is checked before the expander exists, so a CANCEL received while an
                    // earlier request was running stops this one before any work starts.
                    if (cancelled) {

                        // The current operation was cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new PlaylistExpander(playlist.getId(), playlist.getTitle());
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                expandedPlaylist =
                                        expander.setName(playlist.getTitle()).setDescription(playlist.getDescription())
                                                .setCategory(playlist.getCategory()).setLanguage(playlist.getLanguage())
                                                .addTracks(files, titles, descriptions, trackTypes)
                                                .build();
                            }
                        }
                    }

                    // A cancel during expand is seen here through the expander, whatever build
                    // returned.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcPlaylistId);
                    } else if (expandedPlaylist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            Intent i = new Intent();
                            i.setAction("com.caltavex.roc16.Radio148088.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the source as current, so a later
                            // SAVE action writes the expanded one.
                            currentPlaylist = expandedPlaylist;
                            i.putExtra("com.caltavex.roc16.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                            sendBroadcast(i);
                        }

                        // Do we have to save it?
                        if (saveAfterExpanding) {
                            // Saving comes after PLAYLIST_EXPANDED is sent, so receivers see the
                            // expansion before PLAYLIST_SAVED or ERROR.
                            savePlaylist(expandedPlaylist, filename);
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, srcPlaylistId);

                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.caltavex.roc16.Radio148088.PlaylistManager.action.SAVE".equals(action)) {

                // SAVING is set here, before savePlaylist checks its inputs, so onDestroy will not
                // cancel the storage during this request.
                setStatus(PlaylistStatus.SAVING);
                final String filename =
                        intent.getStringExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);

            } else if ("com.caltavex.roc16.Radio148088.PlaylistManager.action.CANCEL".equals(action)) {

                // Cancellation is handled in onStartCommand

            }
        }
    }


    /**
     * Called for every start request. Used to
     * handle the cancel action as soon as possible. When this is received,
     * any {@link #playlistStorage} that is still reading or writing needs to be stopped,
     * and any {@link PlaylistExpander} that is still running needs to be stopped.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            final String action = intent.getAction();
            if ("com.caltavex.roc16.Radio148088.PlaylistManager.action.CANCEL".equals(action)) {

                // This runs on the main thread as soon as the request is delivered, while
                // onHandleIntent may still be busy with an earlier request on the worker thread.
                // The flags therefore reach the running operation without waiting in the queue.
                // Once set, cancelled stays true for the life of this service instance.
                cancelled = true;
                if (playlistStorage != null) {
                    playlistStorage.state = CancelState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service runs onDestroy, which also cancels a storage or expander
                // still in progress.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on, so it is queued for onHandleIntent as well, which
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
