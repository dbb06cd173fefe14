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
 * Handles LOAD, EXPAND and SAVE one at a time on the worker thread; CANCEL is acted on from
 * onStartCommand on the main thread.
 */
public class Radio148090_PlaylistManager extends IntentService {
	//
	// Volatile fields accessible from all threads
	//
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Volatile because the worker thread writes them while onStartCommand and onDestroy read them
	 * on the main thread.
	 */
	private volatile PlaylistStorage playlistStore;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	
	//
	// Static access to the loaded playlist
	//
	
	private static Playlist currentPlaylist;
	/**
	 * Shared by all callers. This service replaces it only on a successful load or expansion, so a
	 * failure keeps the previous playlist.
	 */
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	//
	// Constructor: passes the service's name to IntentService
	//
	
	public Radio148090_PlaylistManager() {
		super("Radio148090_PlaylistManager");
	}
	
	//
	// Helper methods used by the action handlers below
	//
	
	private Playlist loadPlaylist(String filename, long maxAge) {
		// Returns null unless the file loads and is fresh enough. A failure that throws nothing
		// leaves the status at LOADING.
		Playlist playlist = null;
		playlistStore = new PlaylistStorage();
		if (playlistStore != null) {
			try {
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.isFailed()) {
					long fileAge = now - playlistStore.timestamp;
					// A maxAge of zero or less disables the age check, and a future timestamp
					// counts as stale. With 86400000 ms, a file written 25 hours ago is STALE.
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
	
	/**
	 * Lets other components query the status without a reference to the service; it is UNKNOWN
	 * until something is written. valueOf throws on a stored string that is not a PlaylistStatus
	 * name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				"com.caltavex.roc16.Radio148090.PlaylistManager", Context.MODE_PRIVATE);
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
			saved.setAction("com.caltavex.roc16.Radio148090.PlaylistManager.broadcast.PLAYLIST_SAVED");
			saved.addCategory(Intent.CATEGORY_DEFAULT);
			saved.putExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(saved);
		}
	}
	
	/**
	 * commit() writes synchronously, so readStatus already returns this status when the broadcast
	 * that follows goes out.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences preferences = this.getSharedPreferences(
				"com.caltavex.roc16.Radio148090.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * STATUS comes from the field, so setStatus has to run before this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
		error.setAction("com.caltavex.roc16.Radio148090.PlaylistManager.broadcast.ERROR");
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
	 * A running save is left to finish so the file is not cut short.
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
			if ("com.caltavex.roc16.Radio148090.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME");
				// The default maximum age is 86400000 ms, which is 24 hours.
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
					// Tested after loading because a CANCEL only flips flags from the main thread.
					// The loaded result is then discarded.
					if (cancelled || ((playlistStore != null && playlistStore.isCancelled())
							|| (expander != null && expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						// Bounce cancelled filename back to the user.
						broadcastError(filename, null);
					} else if (p != null) {
						if (p != null) {
							// This sends our status back to the main or whichever activity
							// is waiting. Only broadcast if the new playlist is not null.
							Intent loaded = new Intent();
							loaded.setAction(
									"com.caltavex.roc16.Radio148090.PlaylistManager.broadcast.PLAYLIST_LOADED");
							loaded.addCategory(Intent.CATEGORY_DEFAULT);
							
							// All is well: store the new playlist in a static variable.
							currentPlaylist = p;
							loaded.putExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME", filename);
							// Send a broadcast to our activity to let them know we have loaded
							// the new playlist.
							sendBroadcast(loaded);
						}
					} else {
						// STATUS gives the reason: NOT_FOUND, STALE, ERROR_LOADING, or LOADING
						// when the store failed without an exception.
						Intent notLoaded = new Intent();
						notLoaded.setAction("com.caltavex.roc16.Radio148090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
						notLoaded.putExtra("com.caltavex.roc16.PlaylistManager.extra.STATUS", status.name());
						notLoaded.putExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(notLoaded);
					}
				}
			//
			// Expand playlist action
			//
			} else if ("com.caltavex.roc16.Radio148090.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist p = null, oldPlaylist = currentPlaylist;
				if (oldPlaylist != null) {
					String id = oldPlaylist.getId();
					boolean saveAfterExpanding = false;
					// Each id must name a string-array resource; the default 0 makes
					// getStringArray throw Resources.NotFoundException.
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
					// A missing FILENAME passes this test too; savePlaylist then rejects the null
					// name with ERROR_SAVING.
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
					// The ID was captured before expanding so failure broadcasts can still name
					// the playlist.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (p != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (p != null) {
							Intent expanded = new Intent();
							expanded.setAction("com.caltavex.roc16.Radio148090.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expanded.addCategory(Intent.CATEGORY_DEFAULT);
							// Store the expanded playlist in the static variable.
							currentPlaylist = p;
							expanded.putExtra("com.caltavex.roc16.PlaylistManager.extra.PLAYLIST_ID", p.getId());
							// Send a broadcast to our activity to let it know we have expanded
							// the playlist.
							sendBroadcast(expanded);
						}
						// Runs after the EXPANDED broadcast, so receivers may then also get SAVED
						// or ERROR.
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
			} else if ("com.caltavex.roc16.Radio148090.PlaylistManager.action.SAVE".equals(action)) {
				// With no playlist held, the save ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
						currentPlaylist,
						intent.getStringExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME"));
			
			//
			// Instead of handling cancel messages here, they are handled
			// in onStartCommand(), so that they get processed immediately.
			//
			} else if ("com.caltavex.roc16.Radio148090.PlaylistManager.action.CANCEL".equals(action)) {
			}
		}
	}

	/**
	 * Runs on the main thread before queuing, so a CANCEL reaches the operation in progress
	 * instead of waiting behind it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			if ("com.caltavex.roc16.Radio148090.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (playlistStore != null) {
					playlistStore.state = CancelState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Without a start id this ends the service at once, dropping intents still queued.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
