package com.caltavex.player;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio148083_PlaylistManager extends IntentService {
    /**
     * The preferences file and the action and broadcast prefix share one string per numbered
     * manager, so each manager keeps its own persisted status and its own actions. EXTRA_BASENAME
     * carries no number, so the extra keys are the same for every manager.
     */
    private static final String PREFS_NAME = "com.caltavex.roc16.Radio148083.PlaylistManager";
    private static final String BROADCAST_BASENAME = "com.caltavex.roc16.Radio148083.PlaylistManager"; // PREFS_NAME
    private static final String EXTRA_BASENAME = "com.caltavex.roc16.PlaylistManager";

    public static final String ACTION_LOAD = BROADCAST_BASENAME + ".action.LOAD";
    public static final String ACTION_EXPAND = BROADCAST_BASENAME + ".action.EXPAND";
    public static final String ACTION_SAVE = BROADCAST_BASENAME + ".action.SAVE";
    public static final String ACTION_CANCEL = BROADCAST_BASENAME + ".action.CANCEL";

    public static final String EXTRA_FILENAME = EXTRA_BASENAME + ".extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_BASENAME + ".extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = EXTRA_BASENAME + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_BASENAME + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASENAME + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASENAME + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASENAME + ".extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_BASENAME + ".extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASENAME + ".extra.MAX_AGE_MILLISECS";

    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASENAME + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASENAME + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASENAME + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASENAME  + ".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_BASENAME + ".broadcast.ERROR";

    /**
     * These fields are written by onStartCommand on the main thread and read by onHandleIntent on
     * the worker thread, hence volatile.
     */
    private  volatile PlaylistStorage playlistFile;
    private volatile  PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * This is static and shared by every instance of this class, so a loaded or expanded playlist
     * stays in the process after the service stops.
     */
    private static Playlist currentPlaylist;

    /**
     * Constructor
     *  A constructor is required, and must call the super IntentService(String)
     *  constructor with a name for the worker thread.
     */
    public Radio148083_PlaylistManager() {
        // This names the single worker thread on which onHandleIntent runs, one intent at a time.
        super("Radio148083_PlaylistManager");
    }

    static Playlist getPlaylist() {
        return currentPlaylist;
    }

    // Load playlist

    /**
     * Tries to load playlist from a given filename.
     * <p>Note that this method sets the service's status.</p>
     * @param fileName  The input file name.
     * @param ageLimit  The maximum allowable age in millisecs of the file, 0 for
     *                  no limit. If the file exceeds that age the status is set
     *                  to STALE and a null playlist is returned
     * @return The playlist or null  if the file could not be loaded
     */
    private Playlist loadPlaylist(String fileName, long ageLimit) {
        Playlist result = null;

        playlistFile = new PlaylistStorage();
        if (playlistFile != null) {
            try {
                // now is taken before the load, so time spent reading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, fileName);
                // A cancelled or failed load returns null without changing the status the caller
                // set.
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    long age = now - playlistFile.timestamp;
                    // With the default limit of 86,400,000 ms, a file stamped 25 h ago has an age
                    // of 90,000,000 and is STALE. A timestamp in the future gives a negative age
                    // and is also STALE. With ageLimit 0 or below, any age is accepted.
                    if (ageLimit > 0 && (age < 0 || age > ageLimit)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException nfe) {
                // FileNotFoundException must stay above IOException because it is a subclass. A
                // missing file is reported as NOT_FOUND, and other I/O failures as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * @param contextWrapper The Context in which to retrieve the shared preference
     * @return The current status of the service (can be UNKNOWN)
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // This reads the persisted status, so it works from any context even when no instance is
        // running. A stored string that is not a PlaylistStatus name makes valueOf throw
        // IllegalArgumentException.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Load status from SharedPreference so that we can use it
        // here and elsewhere
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Sets the current playlist.
     *
     * @param playlist  The playlist to make current
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Save playlist

    /**
     * Tries to save the Playlist to a given filename.
     * <p>Note that this method sets the service's status.</p>
     * @param fileName  The output file name.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null playlist or a null or empty file name skips saving and ends in ERROR_SAVING with
        // an error broadcast.
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new PlaylistStorage(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    // Create a broadcast intent to inform recipients that saving of the playlist was successful
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(intent);
                    // Returning here keeps a successful save from falling through to the error
                    // path below.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Indicate an error occurred
        setStatus(PlaylistStatus.ERROR_SAVING);
        // fileName may be null here, and broadcastError then leaves that extra out.
        broadcastError(fileName, null);
    }

    // Save status and error handling

    /**
     * Updates the service status and makes the new status persistent.
     * @param st    The status to assign
     */
    private void setStatus(PlaylistStatus st) {
        // commit() writes synchronously, so getStatus sees the new value as soon as this returns.
        // The blocking write runs on the worker thread.
        status = st;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", st.name());
                editor.commit();
            }
        }
    }
/**
 * Notifies recipients about an error that occurred.
 */
    private void broadcastError(String filename, String playlistId) {
        // The status extra is the field's current value, so callers set the status before calling
        // this.
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) { intent.putExtra(EXTRA_FILENAME, filename); }
        if (playlistId != null) { intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading and, in isSavingOrExpanding, as saving too.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = getStatus(contextWrapper);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = getStatus(contextWrapper);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    /**
     * @see IntentService
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * @see IntentService
     */
    @Override
    public void onDestroy() {
        // The storage is not marked cancelled while the status is SAVING, so a pending or running
        // save is left to finish. The expander is cancelled either way.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state = CancelState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents arrive here one at a time on the worker thread, so load, expand and save never
        // overlap within one instance. A cancel takes effect earlier, in onStartCommand.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default age limit is 24 h = 86,400,000 ms. The product is computed in int
                // and fits below 2,147,483,647.
                long ageLimit = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                // Try to load the playlist
                if (fileName != null && !"".equals(fileName)) {
                    // Cancellation is checked after the load returns. A cancel that arrives
                    // mid-load yields CANCELLED_LOADING and leaves currentPlaylist unchanged, even
                    // if a playlist was read.
                    Playlist playlist = loadPlaylist(fileName, ageLimit);
                    // Propagate the loaded playlist to recipients,
                    // but only if the task wasn't cancelled by the user already
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist != null) {
                        // Fresh playlist
                        if (playlist != null) {
                            // Create a broadcast intent to inform recipients that
                            // loading of the playlist was successful
                            Intent intentLoaded = new Intent();
                            intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                            intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is assigned before the broadcast, so receivers calling
                            // getPlaylist see the new one.
                            currentPlaylist = playlist;
                            intentLoaded.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(intentLoaded);
                        }
                    } else {
                        // Not loaded
                        Intent intentNotLoaded = new Intent();
                        intentNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status gives the reason nothing was loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING when storage reported failure without
                        // throwing.
                        intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
                        intentNotLoaded.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(intentNotLoaded);
                    }
                } else {
                    // Cannot load empty filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist result = null;
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.getId();
                    // A missing resource id extra defaults to 0, which is never a valid resource
                    // id, and getStringArray then throws Resources.NotFoundException. All four ids
                    // must be supplied.
                    int mediaFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int mediaTitlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int mediaDescriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test, so saving is attempted and ends in
                    // ERROR_SAVING. Only an empty name turns saving off.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // If the user has cancelled the task,
                    // that flag is checked here and keeps us from
                    // starting this potentially time-consuming task
                    if (cancelled) {
                        // cancelled is only ever set to true, in onStartCommand, so after a cancel
                        // every later expand on this instance stops here.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.getId());
                        return;
                    } else {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // A new expander is created per request, and onStartCommand and
                            // onDestroy cancel whichever one is current.
                            expander = new PlaylistExpander(playlist.getId(), playlist.getTitle());
                            // Get the contents of the different arrays
                            String[] mediaFiles = resources.getStringArray(mediaFilesResId);
                            String[] mediaTitles = resources.getStringArray(mediaTitlesResId);
                            String[] mediaDescriptions = resources.getStringArray(mediaDescriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            // Delegate the expanding task to the PlaylistExpander class
                            result = expander.setDescription(playlist.getDescription()).setTimestamp(playlist.getTimestamp()).setCategory(playlist.getCategory()).setImage(playlist.getImage()).addTracks(mediaFiles, mediaTitles, mediaDescriptions, trackTypes).build();
                        }
                    }
                    // Cancellation wins over a result, so a cancelled expand reports
                    // CANCELLED_EXPANDING and does not replace currentPlaylist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (result != null) {
                            // Create a broadcast intent to inform recipients that
                            // expanding the playlist was successful
                            Intent intentExpanded = new Intent();
                            intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is assigned before the broadcast, so receivers reading
                            // getPlaylist see the expanded playlist.
                            currentPlaylist = result;
                            intentExpanded.putExtra(EXTRA_PLAYLIST_ID, result.getId());
                            sendBroadcast(intentExpanded);
                        }
                        // Saving runs after the EXPANDED broadcast, so receivers get that first,
                        // then SAVED or an error with ERROR_SAVING.
                        if (saveAfterExpanding) {
                            // Save the expanded playlist
                            savePlaylist(result, fileName);
                        }
                    } else {
                        // Expanding failed
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Expanding needs a current playlist from an earlier load or setPlaylist.
                    // Without one, the error carries no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * @see IntentService
     * @see Service
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a load or
        // expand already running instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // The flags are set before stopSelf so that the running task sees them at its next
                // cancellation check.
                if (playlistFile != null) { playlistFile.state = CancelState.CANCELLED; }
                if (expander != null) { expander.cancel(); }
                stopSelf();
            }
        }
        // super still queues the cancel intent, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
