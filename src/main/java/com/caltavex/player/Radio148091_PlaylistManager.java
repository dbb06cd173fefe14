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
 * LOAD, EXPAND and SAVE run sequentially on the IntentService worker thread. CANCEL takes effect
 * in onStartCommand on the main thread.
 */
public class Radio148091_PlaylistManager extends IntentService {
	//
	// Volatile fields accessible from all threads
	//
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile since the main thread reads these in onStartCommand and onDestroy while the worker
	 * thread sets them.
	 */
	private volatile PlaylistStorage playlistStore;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	
	//
	// Static access to the loaded playlist
	//
	
	private static Playlist currentPlaylist;
	/**
	 * One playlist for the whole process. This service overwrites it only after a load or
	 * expansion succeeds; failures leave the old one.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	//
	// Constructor: passes the service's name to IntentService
	//
	
	public Radio148091_PlaylistManager() {
		super("Radio148091_PlaylistManager");
	}
	
	//
	// Helper methods used by the action handlers below
	//
	
	private Playlist loadPlaylist(String filename, long maxAge) {
		// A null return covers stale, missing, unreadable and cancelled files. A store failure
		// without an exception keeps the status at LOADING.
		Playlist playlist = null;
		playlistStore = new PlaylistStorage();
		if (playlistStore != null) {
			try {
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					long fileAge = now - playlistStore.timestamp;
					// A maxAge of zero or below means no age limit, and a negative age from a
					// future timestamp is treated as stale. For example, a file aged 90000000 ms
					// against the 86400000 ms default is STALE.
					if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
						playlist = playlistStore.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				// File not found: cannot load
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				// Problem loading file: cannot load
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// This preference file name belongs to this class, so its status is stored apart from
		// services using other names. valueOf throws if the stored text names no PlaylistStatus.
		SharedPreferences preferences = context.getSharedPreferences("com.caltavex.roc16.Radio148091.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
		
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new PlaylistStorage(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
			} catch (IOException e) {
				e.printStackTrace();
				error = true;
			}
		} else {
			error = true;
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVED);
			Intent saved = new Intent();
			saved.setAction("com.caltavex.roc16.Radio148091.PlaylistManager.broadcast.PLAYLIST_SAVED");
			saved.addCategory(Intent.CATEGORY_DEFAULT);
			saved.putExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(saved);
		}
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = this.getSharedPreferences("com.caltavex.roc16.Radio148091.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit() blocks until written, so the status is readable through readStatus
				// before any broadcast sent after this call.
				editor.commit();
			}
		}
	}
	
	/**
	 * The STATUS extra reads the field, which is why every caller sets the status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction("com.caltavex.roc16.Radio148091.PlaylistManager.broadcast.ERROR");
		error.addCategory(Intent.CATEGORY_DEFAULT);
		error.putExtra("com.caltavex.roc16.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			error.putExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			error.putExtra("com.caltavex.roc16.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(error);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}
	
	//
	// Overriding lifecycle methods from Service and Intent Service
	//
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * Saves are not cancelled here, so a file write in progress can complete.
	 */
	@Override
	public void onDestroy() {
		// Cancel running store operations (unless saving) and expander operations.
		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isPending() || playlistStore.isRunning()) {
					playlistStore.state = CancelState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			
			//
			// Load playlist action
			//
			if ("com.caltavex.roc16.Radio148091.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME");
				// If the extra is absent, files up to 86400000 ms (24 hours) old count as fresh.
				long maxAgeMillis = intent.getLongExtra(
						"com.caltavex.roc16.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
				// Playlist loading is a marginally long operation. It can be stopped externally
				// by a cancel message that changes the state of the PlaylistStorage.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					// Bounce invalid filename back to the user.
					broadcastError(filename, null);
				} else {
					Playlist p = loadPlaylist(filename, maxAgeMillis);
					// Checked only after loadPlaylist returns, since a CANCEL merely sets flags
					// from the main thread. Any playlist loaded is dropped.
					if (cancelled || ((playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Bounce cancelled filename back to the user.
						broadcastError(filename, null);
					} else if (p != null) {
						if (p != null) {
							// This sends our status back to the main or whichever activity
							// is waiting. Only broadcast if the new playlist is not null.
							Intent loaded = new Intent();
							loaded.setAction("com.caltavex.roc16.Radio148091.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							
							// All is well: store the new playlist in a static variable.
							currentPlaylist = p;
							loaded.putExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME", filename);
							// Send a broadcast to our activity to let them know we have loaded
							// the new playlist.
							sendBroadcast(loaded);
						}
					} else {
						// STATUS holds NOT_FOUND, STALE, ERROR_LOADING, or LOADING when the store
						// failed silently.
						Intent notLoaded = new Intent();
						notLoaded.setAction("com.caltavex.roc16.Radio148091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						notLoaded.putExtra("com.caltavex.roc16.PlaylistManager.extra.STATUS", status.name());
						notLoaded.putExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(notLoaded);
					}
				}
			//
			// Expand playlist action
			//
			} else if ("com.caltavex.roc16.Radio148091.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the playlist in the static field. If it is null, the action
				// reports ERROR_EXPANDING with no ID.
				Playlist p = null, oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					String id = oldPlaylist.getId();
					boolean saveAfterExpanding = false;
					// All four extras must be string-array resource ids. getStringArray throws
					// Resources.NotFoundException for the default 0.
					int filesResId =
						intent.getIntExtra(
								"com.caltavex.roc16.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = 
						intent.getIntExtra(
								"com.caltavex.roc16.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = 
						intent.getIntExtra(
								"com.caltavex.roc16.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId =
						intent.getIntExtra(
								"com.caltavex.roc16.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename =
						intent.getStringExtra(
								"com.caltavex.roc16.PlaylistManager.extra.FILENAME");
					// A null filename also gets through here; savePlaylist then reports
					// ERROR_SAVING for it.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(
								"com.caltavex.roc16.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);
					}
					// Playlist expansion is a marginally long operation. It can be stopped
					// externally by a cancel message that changes the state of the
					// PlaylistExpander.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Bounce cancelled playlist ID back to the user.
						broadcastError(null, oldPlaylist.getId());
						return;
					} else if (oldPlaylist != null) {
						Resources r = getResources();
						if (r != null) {
							expander = new PlaylistExpander(
									oldPlaylist.getId(), oldPlaylist.getTitle());
							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] types = r.getStringArray(trackTypesResId);
								p = expander.
									setDescription(oldPlaylist.getDescription()).
									setImage(oldPlaylist.getImage()).
									withTracks(oldPlaylist.getTracks()).
									setTimestamp(oldPlaylist.getTimestamp()).
									addTracks(files, titles, descriptions, types).build();
							}
						}
					}
					// Uses the ID read before expansion, so cancel and error broadcasts still
					// identify the playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (p != null) {
							Intent expanded = new Intent();
							expanded.setAction("com.caltavex.roc16.Radio148091.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							// Store the expanded playlist in the static variable.
							currentPlaylist = p;
							expanded.putExtra("com.caltavex.roc16.PlaylistManager.extra.PLAYLIST_ID", p.getId());
							// Send a broadcast to our activity to let it know we have expanded
							// the playlist.
							sendBroadcast(expanded);
						}
						// Saving happens after the EXPANDED broadcast, so a SAVED or ERROR
						// broadcast can follow it.
						boolean saveFileIsNamed = !("".equals(filename));
						if (saveAfterExpanding && saveFileIsNamed) {
							savePlaylist(p, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			//
			// Playlist save action
			//
			} else if ("com.caltavex.roc16.Radio148091.PlaylistManager.action.SAVE".equals(action)) {
				// Saves the static playlist. If none is loaded, the result is ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						currentPlaylist,
						intent.getStringExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME"));
			
			//
			// Instead of handling cancel messages here, they are handled
			// in onStartCommand(), so that they get processed immediately.
			//
			} else if ("com.caltavex.roc16.Radio148091.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}

	/**
	 * Called on the main thread before the intent is queued, so a CANCEL reaches a running load or
	 * expansion instead of waiting its turn.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.caltavex.roc16.Radio148091.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = CancelState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Without a start id this stops the service immediately, so queued intents are
				// discarded.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
