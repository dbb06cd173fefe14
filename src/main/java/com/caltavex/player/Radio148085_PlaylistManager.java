/*
 * Serves LOAD, EXPAND and SAVE intents for the Radio148085 action names, one request at a time on
 * the IntentService worker thread, and answers each with a broadcast. Results pass between
 * requests through the static currentPlaylist: LOAD or EXPAND fills it, and EXPAND and SAVE start
 * from it. Every status change is written to private SharedPreferences, where getStatus and the
 * is... helpers read it from any component. CANCEL is handled in onStartCommand on the main
 * thread, by setting flags that the running request checks once its load or expansion returns.
 */
package com.caltavex.player;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio148085_PlaylistManager extends IntentService
{
	/**
	 * Volatile because the main-thread callbacks onStartCommand and onDestroy share these fields
	 * with the worker thread that runs onHandleIntent.
	 */
	private volatile PlaylistStorage store;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so the playlist outlives each service instance; getCurrentPlaylist and
	 * setCurrentPlaylist expose it to other components.
	 */
	private static Playlist currentPlaylist;

	public Radio148085_PlaylistManager()
	{
		super("Radio148085_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Yields a playlist only if the load succeeded without cancellation and the file's timestamp
	 * is no more than maxAgeMilliseconds older than the moment loading began. In every other case
	 * it yields null, and the stale, missing-file and IOException paths record STALE, NOT_FOUND or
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
					// Zero or a negative maxAgeMilliseconds turns the age check off. Example: with
					// limit 86400000, an age of 90000000 fails and sets STALE; an age of -5000,
					// from a timestamp in the future, also fails.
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
	 * Yields UNKNOWN if no status was ever stored. A stored value that is not a PlaylistStatus
	 * name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.caltavex.roc16.Radio148085.PlaylistManager", MODE_PRIVATE);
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
	 * Missing input (a null playlist or a null or empty filename) and an IOException from save all
	 * lead to ERROR_SAVING plus an ERROR broadcast.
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
					response.setAction("com.caltavex.roc16.Radio148085.PlaylistManager.broadcast.PLAYLIST_SAVED");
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
	 * The field serves onDestroy and broadcastError; the preference serves getStatus. commit
	 * stores the value synchronously, so the two agree once this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.caltavex.roc16.Radio148085.PlaylistManager", MODE_PRIVATE);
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
	 * Puts the current status into the STATUS extra, so each caller sets the status before calling
	 * this. The optional extras are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent response = new Intent();
		response.setAction("com.caltavex.roc16.Radio148085.PlaylistManager.broadcast.ERROR");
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
	 * Based only on the stored status, so a service that stopped mid-load leaves this reporting
	 * true until some later status replaces it.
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
		// Skips a store that is saving, so the file being written is not cut off. Running or
		// pending loads are marked cancelled.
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
			if ("com.caltavex.roc16.Radio148085.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME");
				// One day is used when the caller omits the extra.
				long maxAgeMilliseconds = intent.getLongExtra("com.caltavex.roc16.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				boolean error = false;
				if ((filename == null) || ("".equals(filename)))
				{
					error = true;
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

					// Evaluated after loadPlaylist returns, since a CANCEL arriving during the
					// load sets these from the main thread. Any cancellation overrides a
					// successful load.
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
							response.setAction("com.caltavex.roc16.Radio148085.PlaylistManager.broadcast.PLAYLIST_LOADED");
							response.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							response.putExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(response);
						}
					}
					else
					{
						// The STATUS extra tells receivers why nothing loaded, for example STALE
						// or NOT_FOUND.
						Intent response = new Intent();
						response.setAction("com.caltavex.roc16.Radio148085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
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
			else if ("com.caltavex.roc16.Radio148085.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;

				Playlist unexpandedPlaylist = currentPlaylist;

				String unexpandedPlaylistId = null;
				if (unexpandedPlaylist != null)
				{
					unexpandedPlaylistId = unexpandedPlaylist.getId();
				}
				// Each id falls back to 0 when absent, and getStringArray throws
				// Resources.NotFoundException for that id.
				int filesResourceId = intent.getIntExtra("com.caltavex.roc16.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResourceId = intent.getIntExtra("com.caltavex.roc16.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResourceId = intent.getIntExtra("com.caltavex.roc16.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResourceId = intent.getIntExtra("com.caltavex.roc16.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME");
				boolean saveAfterExpanding = true;
				// Both the SAVE_AFTER_EXPANDING flag and a non-empty filename are required. A null
				// filename passes this test and then fails in savePlaylist with ERROR_SAVING.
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
							// Builds the expanded playlist from the current playlist's id, title,
							// description, category, timestamp and flags, plus tracks from the
							// four string arrays.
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
						response.setAction("com.caltavex.roc16.Radio148085.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						response.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						response.putExtra("com.caltavex.roc16.PlaylistManager.extra.PLAYLIST_ID", playlist.getId());
						sendBroadcast(response);
					}
					if (saveAfterExpanding)
					{
						// After the EXPANDED broadcast, status goes to SAVING and then to SAVED or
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
			else if ("com.caltavex.roc16.Radio148085.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);

				// If nothing is current, savePlaylist reports ERROR_SAVING.
				Playlist playlist = currentPlaylist;

				String filename = intent.getStringExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME");

				savePlaylist(playlist, filename);

			}
			else if ("com.caltavex.roc16.Radio148085.PlaylistManager.action.CANCEL".equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}


	/**
	 * Called on the main thread ahead of queueing, so a CANCEL takes effect while another request
	 * is still being handled. It cancels the store even when it is saving, which onDestroy does
	 * not. The CANCEL intent is then queued anyway and ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if ((intent != null) && "com.caltavex.roc16.Radio148085.PlaylistManager.action.CANCEL".equals(intent.getAction()))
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
