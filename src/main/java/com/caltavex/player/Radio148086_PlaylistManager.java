package com.caltavex.player;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/** Serializes loading, expanding and saving of playlists in a separate background thread, so the UI thread does not block on those tasks.
 */
public class Radio148086_PlaylistManager extends IntentService {
    /** Provides access to the current playlist, even if the playlist manager is not running. */
    private static Playlist currentPlaylist = null;

    /** Expands a playlist. */
    private volatile PlaylistExpander playlistExpander;

    /** Keeps track of the status of the PlaylistManager. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** Loads or saves a playlist. */
    private volatile PlaylistStorage playlistStorage;

    /** Keeps track of whether a cancel has been requested. */
    private volatile boolean cancelled;

    /**
     * The name passed to the superclass labels the single worker thread on which every
     * onHandleIntent call runs, in arrival order.
     */
    public Radio148086_PlaylistManager() {
        super("Radio148086_PlaylistManager");
    }

    /**
     * Gets the current playlist.
     *
     * Making it static means the playlist can be retrieved even if the PlaylistManager is not running.
     * @return the current playlist.
     */
    static Playlist getCurrentPlaylist() {
        // Static, so it outlives any one service instance; it stays null until a load, an expand
        // or setCurrentPlaylist stores a playlist.
        return currentPlaylist;
    }

    /**
     * Loads a playlist.
     *
     * @param filename the name of the playlist file.
     * @param maxAgeInMilliSecs maximum age of the stored playlist. Set to zero or less to accept playlist of any age.
     * @return a reference to the newly loaded playlist, or null if it was not loaded.
     */
    private Playlist loadPlaylist(String filename, long maxAgeInMilliSecs) {
        Playlist playlist = null;

        /* Instantiates a fresh PlaylistStorage. */
        this.playlistStorage = new PlaylistStorage();
        if (this.playlistStorage != null) {
            try {
                // The clock is read before opening, so time spent opening the file does not count
                // toward the playlist's age.
                long nowInMilliSecs = System.currentTimeMillis();

                /* Attempts to open the file. */
                this.playlistStorage.load(this, filename);
                // A CANCEL handled on the main thread can leave the storage cancelled, or load can
                // leave it failed; either way the playlist stays null and no status is written
                // here, so LOADING remains.
                if ((!this.playlistStorage.isCancelled()) && (!this.playlistStorage.isFailed())) {
                    long deltaInMilliSecs = nowInMilliSecs - this.playlistStorage.timestamp;
                    // A negative delta means a timestamp in the future and counts as stale.
                    // Example: with the 86400000 ms default, a file stamped 90000000 ms ago is
                    // STALE. A limit of zero or less skips both tests.
                    if ((maxAgeInMilliSecs > 0) && ((deltaInMilliSecs < 0) || deltaInMilliSecs > maxAgeInMilliSecs)) {
                        this.updateStatus(PlaylistStatus.STALE);
                    } else {
                        /* Reads the actual playlist from the file. */
                        playlist = this.playlistStorage.toPlaylist(this);
                        // FRESH is written even if toPlaylist returns null; the caller then
                        // reports not loaded with status FRESH.
                        this.updateStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // Must precede the IOException catch, since FileNotFoundException is its subclass.
                this.updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Gets the current status of the PlaylistManager from the application preferences.
     *
     * This method provides convenient read-only access to the playlist manager status for other parts of the application.
     *
     * @param context the application context under which the method runs.
     * @return the current PlaylistStatus.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        /* Sets a safe default. */
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        /* Open or create the preference file. */
        SharedPreferences preferences = context.getSharedPreferences("com.caltavex.roc16.Radio148086.PlaylistManager", Context.MODE_PRIVATE);
        if ((preferences !=  null) && (preferences.contains("STATUS"))) {
            // valueOf needs an exact enum name, which is what updateStatus stores through
            // status.name().
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /** Manually sets the current playlist.
     *
     * This is useful if it's necessary to set the current playlist without
     * waiting for the playlist to be broadcasted.
     *
     * @param playlist the new current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist in a file.
     *
     * @param playlist the playlist to save.
     * @param filename the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename goes straight to ERROR_SAVING and an error
        // broadcast.
        if ((playlist != null) && (filename != null) && !("".equals(filename))) {
            this.updateStatus(PlaylistStatus.SAVING);

            /* Instantiates a PlaylistStorage with the playlist to persist. */
            this.playlistStorage = new PlaylistStorage(playlist);
            if (this.playlistStorage == null) {
                return;
            }
            try {
                this.playlistStorage.save(this, filename);
                this.updateStatus(PlaylistStatus.SAVED);

                /* Broadcasts the playlist saved notification. */
                Intent intent = new Intent();
                intent.setAction("com.caltavex.roc16.Radio148086.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME", filename);
                this.sendBroadcast(intent);

                // Keeps the success path away from the error status below; only invalid arguments
                // or an IOException from write reach it.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        this.updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the status of the PlaylistManager in the application preferences.
     *
     * The status is also retained in the "status" field.
     * @param status the new PlaylistStatus.
     */
    private void updateStatus(PlaylistStatus status) {
        // Set first because broadcastError reads this field, so callers update the status before
        // broadcasting an error.
        this.status = status;

        /* Open or create the preference file. */
        SharedPreferences preferences = this.getSharedPreferences("com.caltavex.roc16.Radio148086.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences !=  null) {
            /* Open the preferences editor and write the new key value pair to the preferences. */
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, which suits the worker thread and makes the status
                // visible to getStatus once this returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error notification.
     *
     * The relevant information is provided through the "status", "filename"
     * and "playlistId" extras.
     *
     * @param filename the filename (if not null).
     * @param playlistId the playlist ID (if not null).
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.caltavex.roc16.Radio148086.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(intent);
    }

    /**
     * Checks whether playlist expanding is currently in progress.
     *
     * @param context the application context under which the method runs.
     * @return true if and only if the PlaylistManager is currently expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio148086_PlaylistManager.getStatus(context);
        // Reads the persisted value, so the answer survives the service stopping.
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks whether playlist loading or expanding is currently in progress.
     *
     * @param context the application context under which the method runs.
     * @return true if and only if the PlaylistManager is currently loading or expanding a playlist.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio148086_PlaylistManager.getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Checks whether playlist saving or expanding is currently in progress.
     *
     * @param context the application context under which the method runs.
     * @return true if and only if the PlaylistManager is currently saving or expanding a playlist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = Radio148086_PlaylistManager.getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate () {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A storage busy while the status is SAVING is left alone so the write can finish; any
        // other read or write is marked cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if ((this.playlistStorage != null) && (this.playlistStorage.isPending() || this.playlistStorage.isRunning())) {
                this.playlistStorage.state = CancelState.CANCELLED;
            }
        }

        if ((this.playlistExpander != null) && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.caltavex.roc16.Radio148086.PlaylistManager.action.LOAD".equals(action)) {
                /* Loads a playlist from file. Returns a notification upon completion. */
                this.updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME");
                // Default maximum age: 86400000 ms, that is 24 hours.
                long maxAgeInMilliSecs = intent.getLongExtra("com.caltavex.roc16.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename != null) && !"".equals(filename)) {
                    Playlist playlist = this.loadPlaylist(filename, maxAgeInMilliSecs);
                    // These signals are set from onStartCommand on the main thread and reach this
                    // thread through the volatile fields. Any of them yields CANCELLED_LOADING,
                    // even when a playlist was read.
                    if (!this.cancelled && ((this.playlistStorage == null) || !this.playlistStorage.isCancelled()) && ((this.playlistExpander == null) || !this.playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                /* Broadcasts a playlist loaded notification. */
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.caltavex.roc16.Radio148086.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Replaced before sending, so receivers calling getCurrentPlaylist
                                // see the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME", filename);
                                this.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            /* Broadcast a notification that loading the playlist was not successful. */
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.caltavex.roc16.Radio148086.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status extra carries the reason: STALE, NOT_FOUND,
                            // ERROR_LOADING, LOADING after a failed load, or FRESH when the read
                            // returned nothing.
                            broadcastIntent.putExtra("com.caltavex.roc16.PlaylistManager.extra.STATUS", this.status.name());
                            broadcastIntent.putExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME", filename);
                            this.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        this.updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                } else {
                    this.updateStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
            } else if ("com.caltavex.roc16.Radio148086.PlaylistManager.action.EXPAND".equals(action)) {
                /* Expands a playlist. Returns a notification upon completion. */
                this.updateStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the static current playlist; without one the error
                // carries neither filename nor id.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.getId();
                    int filesResourceId = intent.getIntExtra("com.caltavex.roc16.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceId = intent.getIntExtra("com.caltavex.roc16.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceId = intent.getIntExtra("com.caltavex.roc16.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceId = intent.getIntExtra("com.caltavex.roc16.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off; a null one does not, and savePlaylist
                    // then answers with ERROR_SAVING.
                    boolean saveAfterExpanding = (("".equals(filename)) ? false : intent.getBooleanExtra("com.caltavex.roc16.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    Playlist expandedPlaylist = null;
                    // This flag is never cleared, so after a CANCEL every later LOAD or EXPAND
                    // handled by this instance ends as cancelled.
                    if (this.cancelled) {
                        this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        return;
                    } else if (playlist != null) {
                        /* Reads the track arrays from the application resources. */
                        Resources resources = this.getResources();
                        if (resources != null) {
                            this.playlistExpander = new PlaylistExpander(playlist.getId(), playlist.getTitle());
                            if (this.playlistExpander != null) {
                                String[] sources = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                expandedPlaylist = this.playlistExpander.setDescription(playlist.getDescription()).setLocation(playlist.getLocation()).setCreator(playlist.getCreator()).setImage(playlist.getImage()).addTracks(sources, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // An expander cancelled during build wins over a built result.
                    if (!((this.playlistExpander != null) && this.playlistExpander.isCancelled())) {
                        if (expandedPlaylist != null) {
                            this.updateStatus(PlaylistStatus.EXPANDED);

                            if (expandedPlaylist != null) {
                                /* Broadcasts a playlist expanded notification. */
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction("com.caltavex.roc16.Radio148086.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra("com.caltavex.roc16.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.getId());
                                this.sendBroadcast(broadcastIntent);
                            }

                            /* Save the playlist to file if requested. */
                            if (saveAfterExpanding) {
                                // Runs after the expanded broadcast; the status moves from
                                // EXPANDED to SAVING, then SAVED or ERROR_SAVING.
                                this.savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, playlistId);
                        }
                    } else {
                        this.updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }
                } else {
                    this.updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if ("com.caltavex.roc16.Radio148086.PlaylistManager.action.SAVE".equals(action)) {
                this.updateStatus(PlaylistStatus.SAVING);
                this.savePlaylist(currentPlaylist, intent.getStringExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME"));
            } else if ("com.caltavex.roc16.Radio148086.PlaylistManager.action.CANCEL".equals(action)) {
                /* Cancelling is handled in onStartCommand. */
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, which lets CANCEL
        // reach work already in progress.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.caltavex.roc16.Radio148086.PlaylistManager.action.CANCEL".equals(action)) {
                /* Stop all the tasks that this service is doing. */
                this.cancelled = true;
                if (this.playlistStorage != null) {
                    this.playlistStorage.state = CancelState.CANCELLED;
                }
                if (this.playlistExpander != null) {
                    this.playlistExpander.cancel();
                }
                this.stopSelf();
            }
        }
        // CANCEL is still queued through the superclass and reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
