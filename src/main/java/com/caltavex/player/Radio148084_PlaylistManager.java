/*
 * Handles playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker
 * thread, and reports each outcome as a broadcast carrying the filename, the status or the
 * playlist id. A loaded or expanded playlist is kept in the static currentPlaylist, so EXPAND and
 * SAVE act on whatever an earlier LOAD, EXPAND or setCurrentPlaylist left there. Each step writes
 * its status to private SharedPreferences, which getStatus and the is... helpers read without
 * binding to the service. CANCEL is acted on in onStartCommand, on the main thread, through flags
 * that onHandleIntent, the store and the expander check.
 */
package com.caltavex.player;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio148084_PlaylistManager extends IntentService
{
	/**
	 * Volatile because onStartCommand and onDestroy touch these fields on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStorage store;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it survives the service stopping itself when its queue empties, and it is what
	 * getCurrentPlaylist returns to other components.
	 */
	private static Playlist currentPlaylist;

	public Radio148084_PlaylistManager()
	{
		super("Radio148084_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns a playlist only when the load neither failed nor was cancelled and the stored
	 * timestamp lies between zero and maxAgeMilliseconds before loading began. Otherwise it
	 * returns null, and the stale, missing-file and IOException paths set STALE, NOT_FOUND or
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		Playlist playlist = null;
		store = new PlaylistStorage();
		if (store != null)
		{
			try
			{
				long loadingTime = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled() && !store.isFailed())
				{
					long age = (loadingTime - store.timestamp);
					// A maxAgeMilliseconds of zero or less accepts any age. With the one-day
					// default of 86400000, a file stamped 3600000 ms before loadingTime passes; a
					// file stamped after loadingTime has a negative age and is STALE.
					if ((!(maxAgeMilliseconds > 0)) || ((age >= 0) && (age <= maxAgeMilliseconds)))
					{
						playlist = store.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN until setStatus has stored something. valueOf throws
	 * IllegalArgumentException if the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.caltavex.roc16.Radio148084.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains("STATUS"))
			{
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or an IOException each end in ERROR_SAVING and an
	 * ERROR broadcast. Success ends in SAVED and a PLAYLIST_SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		boolean error = false;
		if ((playlist == null) || (filename == null) || ("".equals(filename)))
		{
			error = true;
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			store = new PlaylistStorage(playlist);
			if (store != null)
			{
				try
				{
					store.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent response = new Intent();
					response.setAction("com.caltavex.roc16.Radio148084.PlaylistManager.broadcast.PLAYLIST_SAVED");
					response.addCategory(Intent.CATEGORY_DEFAULT);
					response.putExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(response);
				}
				catch (IOException ioe)
				{
					ioe.printStackTrace();
					error = true;
				}
			}
		}
		if (error)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the field, which onDestroy and broadcastError read, in step with the stored value.
	 * commit writes before it returns, so a following getStatus sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.caltavex.roc16.Radio148084.PlaylistManager", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra is the current status, so callers set the status first, as every caller
	 * here does.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent response = new Intent();
		response.setAction("com.caltavex.roc16.Radio148084.PlaylistManager.broadcast.ERROR");
		response.addCategory(Intent.CATEGORY_DEFAULT);
		response.putExtra("com.caltavex.roc16.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			response.putExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			response.putExtra("com.caltavex.roc16.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(response);
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		boolean yes = false;
		PlaylistStatus status = getStatus(contextWrapper);
		if (status == PlaylistStatus.EXPANDING)
		{
			yes = true;
		}
		return yes;
	}

	/**
	 * These helpers read only the persisted status, so their answer stays true after the service
	 * is gone until a later status is written.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		boolean yes = false;
		PlaylistStatus status = getStatus(contextWrapper);
		if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING))
		{
			yes = true;
		}
		return yes;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		boolean yes = false;
		PlaylistStatus status = getStatus(contextWrapper);
		if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING))
		{
			yes = true;
		}
		return yes;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		// A store that is saving is left to finish; only other running or pending work is marked
		// cancelled.
		if ((status != PlaylistStatus.SAVING) && (store != null))
		{
			if (store.isRunning() || store.isPending())
			{
				store.state = CancelState.CANCELLED;
			}
		}

		if (expander != null)
		{
			if (expander.isRunning() || expander.isPending())
			{
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.caltavex.roc16.Radio148084.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the extra is absent.
				long maxAgeMilliseconds = intent.getLongExtra("com.caltavex.roc16.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				boolean error = false;
				if ((filename == null) || ("".equals(filename)))
				{
					error = true;
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

					// Checked after loading, because a CANCEL handled in onStartCommand during the
					// load sets these flags. Cancellation wins even if a playlist was returned.
					if (cancelled || (store != null) && (store.isCancelled()) || ((expander != null) && (expander.isCancelled())))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						if (playlist != null)
						{
							Intent response = new Intent();
							response.setAction("com.caltavex.roc16.Radio148084.PlaylistManager.broadcast.PLAYLIST_LOADED");
							response.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							response.putExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(response);
						}
					}
					else
					{
						// Carries the status that loadPlaylist left, such as STALE or NOT_FOUND,
						// so receivers can tell why nothing loaded.
						Intent response = new Intent();
						response.setAction("com.caltavex.roc16.Radio148084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						response.addCategory(Intent.CATEGORY_DEFAULT);
						response.putExtra("com.caltavex.roc16.PlaylistManager.extra.STATUS", status.name());
						response.putExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(response);
					}
				}
				if (error)
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if ("com.caltavex.roc16.Radio148084.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				Playlist unexpandedPlaylist = currentPlaylist;

				String unexpandedPlaylistId = null;
				if (unexpandedPlaylist != null)
				{
					unexpandedPlaylistId = unexpandedPlaylist.getId();
				}
				// An absent id defaults to 0, for which getStringArray throws
				// Resources.NotFoundException.
				int filesResourceId = intent.getIntExtra("com.caltavex.roc16.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResourceId = intent.getIntExtra("com.caltavex.roc16.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResourceId = intent.getIntExtra("com.caltavex.roc16.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResourceId = intent.getIntExtra("com.caltavex.roc16.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME");
				boolean saveAfterExpanding = true;
				// Saving needs SAVE_AFTER_EXPANDING set true and a non-empty filename. A missing
				// filename is not caught here; it ends in ERROR_SAVING from savePlaylist.
				if ("".equals(filename) || (!intent.getBooleanExtra("com.caltavex.roc16.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
				{
					saveAfterExpanding = false;
				}

				if (cancelled && (unexpandedPlaylist != null))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylist.getId());
					return;
				}
				else if (unexpandedPlaylist != null)
				{
					Resources res = getResources();
					if (res != null)
					{
						expander = new PlaylistExpander(unexpandedPlaylist.getId(), unexpandedPlaylist.getTitle());
						if (expander != null)
						{
							final String[] files = res.getStringArray(filesResourceId);
							final String[] titles = res.getStringArray(titlesResourceId);
							final String[] descriptions = res.getStringArray(descriptionsResourceId);
							final String[] trackTypes = res.getStringArray(trackTypesResourceId);
							// The expanded playlist keeps the id, title, description, category,
							// timestamp and flags of the current playlist and adds tracks built
							// from the four arrays.
							playlist = expander.setDescription(unexpandedPlaylist.getDescription()).setCategory(unexpandedPlaylist.getCategory()).setTimestamp(unexpandedPlaylist.getTimestamp()).setFlags(unexpandedPlaylist.getFlags()).addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}
				// without a playlist to expand, only the error below is reported
				if ((unexpandedPlaylist != null) && (expander != null) && (expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, unexpandedPlaylistId);
				}
				else if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					if (playlist != null)
					{
						Intent response = new Intent();
						response.setAction("com.caltavex.roc16.Radio148084.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						response.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						response.putExtra("com.caltavex.roc16.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
						sendBroadcast(response);
					}
					if (saveAfterExpanding)
					{
						// Status then moves from EXPANDED to SAVING, and then to SAVED or
						// ERROR_SAVING.
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, unexpandedPlaylistId);
				}
			}
			else if ("com.caltavex.roc16.Radio148084.PlaylistManager.action.SAVE".equals(action))
			{
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				Playlist playlist = currentPlaylist;

				String filename = intent.getStringExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, filename);

			}
			else if ("com.caltavex.roc16.Radio148084.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}


	/**
	 * Runs on the main thread before the intent is queued, so CANCEL reaches the request in
	 * progress. Unlike onDestroy, it also marks a saving store cancelled. The CANCEL intent is
	 * still queued and does nothing in onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null) && "com.caltavex.roc16.Radio148084.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			if (store != null)
			{
				store.state = CancelState.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}


}
