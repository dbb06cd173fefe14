/*
 * Shows one radio station's playlist as a list with play, pause and stop controls, driving an
 * AudioService for playback and an AudioCacheService for downloads. The playlist is either built
 * at once from resource arrays or, when expandable, loaded or expanded by
 * Radio148090_PlaylistManager, whose broadcasts hand results back through
 * Radio148090$PlaylistManagerReceiver. Playback changes come back through
 * Radio148090$AudioServiceReceiver, which calls the package-private UI helpers here. onStart binds
 * the service and registers the three receivers, and onStop saves the playlist, unbinds and
 * unregisters them, so receivers run only between those two calls. A track-info dialog fetches
 * stream metadata or file tags in a background task and is carried across recreation by the saved
 * instance state.
 */
package com.caltavex.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Radio148090 extends SherlockListActivity implements View.OnClickListener
{
	/**
	 * Context-menu group ids. onContextItemSelected switches on the group, while each item's id
	 * carries the list position it was added for.
	 */
	private static final int CONTEXT_GROUP_RINGTONE = 1;
	private static final int CONTEXT_GROUP_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_GROUP_ALARM_SOUND = 3;
	private static final int CONTEXT_GROUP_SHARE = 4;
	private static final int CONTEXT_GROUP_TRACK_INFO = 6;
	private static final int CONTEXT_GROUP_DOWNLOAD = 11;
	private static final int CONTEXT_GROUP_DOWNLOAD_NO_AUTOPLAY = 12;
	private static final int CONTEXT_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_GROUP_PLAY = 14;
	private static final int CONTEXT_GROUP_PLAY_NOW = 15;
	private static final int CONTEXT_GROUP_PAUSE = 16;
	private static final int CONTEXT_GROUP_STOP = 17;
	private static final int CONTEXT_GROUP_RESET = 18;
	private static final int CONTEXT_GROUP_DELETE = 19;
	
	/**
	 * Dialog ids for showDialog: onCreateDialog builds each dialog once and onPrepareDialog fills
	 * it on every showing.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	private static boolean enabled = true;
	private static ThemeHelper themeHelper = new ThemeHelper();
	
	/**
	 * Texts for the track-info dialog. setTrackInfo fills them, and they survive recreation
	 * through onSaveInstanceState and onCreate.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is saved as GettingTrackInfo, so onCreate can see that
	 * a fetch was cut short, and postMetadata clears it.
	 */
	AudioItem pendingItem;
	LoadTask loadTask;
	/**
	 * Uri that isNewHtml treats as not new. It is restored and saved under the LastBad7Html key.
	 */
	volatile String lastBad7Html;
	boolean showingTrackInfo;
	private View trackInfoView;
	int trackInfoScrollY;
	
	/**
	 * True from onRetainNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;
	/**
	 * Whether the resource arrays call for loading or expansion by the manager. It gates the load
	 * in onCreate, the reload in onRestart and the save in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Remembers a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * replays it.
	 */
	private boolean progressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item. It is set only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * List scroll state carried from onRestoreInstanceState to onResume, then cleared.
	 */
	private Parcelable listState;
	/**
	 * Stays -1 until onCreate resolves the theme through UiHelper.
	 */
	int themeId = -1;
	
	/**
	 * When set, the next updateListView call that has a bound service may start track 0. onCreate
	 * clears it.
	 */
	boolean autoPlayPending;
	Playlist playlist;
	private TextView titleView;
	PendingFetch pendingFetch;
	SeekBar seekBar;
	AudioService audioService;
	AudioCacheService audioCacheService;
	/**
	 * Re-read from PodcastPreferences on every onStart.
	 */
	private AudioSourceType sourceType = AudioSourceType.STREAM;
	boolean cacheServiceBound;
	TextView timeView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	private Toast statusToast = null;
	String statusText;
	private MenuItem refreshMenuItem;
	
	private Radio148090$AudioServiceReceiver audioServiceReceiver;
	private Radio148090$SetRingtoneReceiver setRingtoneReceiver;
	private Radio148090$PlaylistManagerReceiver playlistManagerReceiver;
	
	/**
	 * bindRequested is set whenever bindService is called here. onStart binds only when neither
	 * flag is set, and onStop clears both flags.
	 */
	boolean serviceBound = false;
	private boolean bindRequested = false;
	
	/**
	 * Added to list positions to turn them into playlist indexes; nothing in this class changes it
	 * from 0.
	 */
	private int indexOffset;
	/**
	 * Feature switches for the context-menu entries; only shareAllowed starts out true.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareEnabled = false;
	
	private Radio148090CacheSyncTask cacheSyncTask;
	boolean timeVisible = false;
	
	/**
	 * Runs track-info results, fallbacks and error toasts as posted runnables.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation read in onCreate; it stays -1 when no display is returned.
	 */
	private int rotation = -1;
	
	/**
	 * Connection used for every bindService and unbindService call on the playback service.
	 */
	private ServiceConnection playbackConnection = new PlaybackConnection(this);
	
	private ServiceConnection cacheConnection = new CacheConnection(this);
	
	/**
	 * Blinks the time text while playback is paused; startClock and stopClock drive it.
	 */
	ClockUpdater clockUpdater = new ClockUpdater(new ClockCallback(this));
	
	/**
	 * Posted on the time view one second later by refreshPlaybackUi while the service is playing.
	 */
	Runnable progressRunnable = new ProgressUpdater(this);
	
	/**
	 * Builds the "listening to" text for an item: title plus any of artist, album and year in
	 * parentheses, then the uri after a space if hasPublicUri. For example, title "News" with album
	 * "Live" gives "News (Live)". A null item yields the format string around an empty name.
	 */
	private String describeItem(AudioItem item)
	{
		String title = "";
		if (item != null)
		{
			title = item.getTitle();
			if (title != null && title.length() > 0)
			{
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasArtist || hasAlbum || hasYear)
				{
					title += " (";
					// Separators go only between the parts that are present, so artist "A" and
					// year "Y" with no album give "Title (A, Y)".
					if (hasArtist)
					{
						title += artist;
						
						if (hasAlbum)
						{
							title += ", " + album;
						}
						
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						title += album;
						
						if (hasYear)
						{
							title += ", " + year;
						}
					}
					else if (hasYear)
					{
						title += year;
					}
					
					title += ")";
				}
				
				if (item.hasPublicUri())
				{
					if (title.length() > 0)
					{
						title += " ";
					}
					title += item.getUri();
				}
			}
			else if ((title = item.getUri()) == null || title.length() <= 0)
			{
				// An item with no title falls back to its uri alone, or to empty text when the uri
				// is missing too; the parenthesised details are skipped.
				title = "";
			}
			else
			{
				title = item.getUri();
			}
		}
		
		return getString(R.string.listening_to, title);
	}
	
	/**
	 * Hands a playlist item to SetRingtoneService as a ringtone, notification sound or alarm
	 * sound. Each check that fails ends with a long toast: external storage must be mounted, a
	 * playlist must exist, the index must be valid, the item must not be a live stream, and the
	 * ringtone type needs a device with telephony.
	 */
	private void setRingtone(int index, int ringtoneType)
	{
		// Checked before the playlist. getRingtoneTypeName throws IllegalArgumentException for any
		// type other than alarm, notification or ringtone.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}
		
		if (playlist != null)
		{
			AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
			if (item != null)
			{
				if (item.getTrackType().isLiveStream())
				{
					String ringtoneName = getRingtoneTypeName(ringtoneType);
					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneName), Toast.LENGTH_LONG).show();
					return;
				}

				if (!isPhoneDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
				{
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}
				
				Intent intent = new Intent(this, SetRingtoneService.class);
				intent.putExtra("com.caltavex.roc16.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.caltavex.roc16.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
				intent.putExtra("com.caltavex.roc16.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(intent);
			}
			else
			{
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Starts the manager's LOAD action for the station's playlist file. onCreate passes one day
	 * (86400000 ms), or 0 when track info is showing or being restored, and onRestart passes one
	 * day.
	 */
	private void loadPlaylistFile(long maxAgeMillisecs)
	{
		Intent intent = new Intent("com.caltavex.roc16.Radio148090.PlaylistManager.action.LOAD", null, this, Radio148090_PlaylistManager.class);
		intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME", "Radio148090_playlist.json");
		intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}
	
	/**
	 * Binds the playlist to the list: it creates the PlaylistAdapter on the first call and
	 * otherwise swaps in the playlist. It then restores the scroll position that savePosition
	 * stored and handles a pending auto-play. A null list view makes it do nothing.
	 */
	void updateListView(ListView listView)
	{
		if (listView != null)
		{
			if (getListAdapter() == null)
			{
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio148090);
				setListAdapter(adapter);
			}
			else
			{
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				// Defaults of 0 put the list at the top when no position has been saved.
				int listIndex = prefs.getInt("listIndex", 0);
				int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			
			if (autoPlayPending && playlist != null && audioService != null)
			{
				// Requires a bound service; when the service is not bound yet, autoPlayPending
				// stays set for a later call.
				boolean audioServiceHasSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// Starts track 0 when the service is idle, or when it is playing or paused on a
				// different playlist. A service busy with this same playlist is left alone.
				if (audioService.isIdle() || (audioService.isActive() && !audioServiceHasSamePlaylist))
				{
					playTrack(0);
				}
				
				// Cleared even when no track started, so each request tries auto-play once.
				autoPlayPending = false;
			}
		}
	}
	
	/**
	 * Receives a fetch result. It clears loadTask and pendingItem so that a later
	 * onSaveInstanceState no longer records a fetch, then posts a TrackInfoPoster to show the
	 * result.
	 */
	void postMetadata(AudioItem item, StreamMetadata metadata)
	{
		loadTask = null;
		pendingItem = null;
		if (handler != null)
		{
			TrackInfoPoster poster = new TrackInfoPoster(this, item, metadata);
			handler.post(poster);
		}
	}
	
	/**
	 * Fills the dialog texts from the item and, for metadata other than empty(), from the stream's
	 * song title and listener figures. Artist, album and year are always blanked, so
	 * onPrepareDialog hides those sections.
	 */
	void setTrackInfo(AudioItem item, StreamMetadata metadata)
	{
		// Compared by reference against the object that empty() returns.
		if (metadata != null && metadata != StreamMetadata.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			// Two line separators leave a blank line between the item title and the song title.
			if (metadata.getSongTitle().length() > 0)
			{
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.getTitle();
			}
			
			// A status of 0 shows as offline and any other value as online. The five lines are
			// joined by the platform line separator, with none after the bitrate.
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners())).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners, metadata.getPeakListeners())).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners, metadata.getMaxListeners())).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate, metadata.getBitrate()))
					.toString();
		}
		else
		{
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}
	
	/**
	 * Applies the mode to the activity's playlist and to the service's playlist. It stores the
	 * mode as PLAYLIST_MODE in the shared AudioActivity preferences and toasts the status only
	 * when it is non-empty.
	 */
	private void setPlaylistMode(PlaylistMode mode, String status)
	{
		if (playlist != null)
		{
			playlist.setPlaylistMode(mode);
		}
		
		Playlist bound = audioService != null ? audioService.getPlaylist() : null;
		if (bound != null)
		{
			bound.setPlaylistMode(mode);
		}
		SharedPreferences prefs = getSharedPreferences("com.caltavex.roc16.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (status != null && status.length() > 0)
		{
			showToast(status);
		}
	}
	
	/**
	 * Follows the same steps as setPlaylistMode. The service is told through its own
	 * setRepeatMode, and the key is REPEAT_MODE.
	 */
	private void setRepeatMode(RepeatMode mode, String status)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null)
		{
			playlist.setRepeatMode(mode);
		}
		
		SharedPreferences prefs = getSharedPreferences("com.caltavex.roc16.AudioActivity", MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (status != null && status.length() > 0)
		{
			showToast(status);
		}
	}
	
	void updatePlayButtons(boolean isPlaying)
	{
		// A service that is playing some other playlist leaves this screen showing play, as if
		// stopped.
		isPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (isPlaying)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (isPlaying)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * True only when the cache service is bound, the uri is non-empty and a file exists at the
	 * cache path for that uri. A null or empty uri returns false without asking the service.
	 */
	boolean isCached(String uri)
	{
		return audioCacheService != null && uri != null && uri.length() > 0 && new File(audioCacheService.getFilePath(uri)).exists();
	}
	
	/**
	 * Null never counts as new. While lastBad7Html is null, any non-null uri counts as new.
	 */
	private boolean isNewHtml(String uri)
	{
		return uri != null && !uri.equals(lastBad7Html);
	}
	
	/**
	 * Makes trackIndex current, hands the playlist to the service and starts the service's play
	 * action with TRACK_INDEX. The item is read from the list adapter, so an adapter must already
	 * be set. Without a bound service nothing starts, although the playlist index has already
	 * moved.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		ListAdapter adapter = getListAdapter();
		AudioItem item = (AudioItem) adapter.getItem(trackIndex);
		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.refreshPlaylist();
				audioService.setAutoPlay(false);
				String action = audioService.getPlayAction();
				Intent intent = new Intent(action, null, this, audioService.getClass());
				intent.putExtra("com.caltavex.roc16.extra.TRACK_INDEX", trackIndex);
				startService(intent);
				// refreshPlaybackUi rewrites the title only while titleView is unresolved, so
				// dropping it makes the next refresh show the new track's text.
				titleView = null;
				// Binding with the same play intent sets bindRequested, which stops onStart from
				// binding a second time.
				if (!serviceBound)
				{
					bindRequested = true;
					bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					refreshPlaybackUi();
				}
			}
		}
	}
	
	/**
	 * Reuses one short toast, so a new status replaces the text of the one on screen. Null or
	 * empty text shows nothing.
	 */
	private void showToast(String text)
	{
		if (text != null && text.length() > 0)
		{
			if (statusToast == null)
			{
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (statusToast != null)
			{
				statusToast.setText(text);
				statusToast.show();
			}
		}
	}
	
	private String getRingtoneTypeName(int ringtoneType)
	{
		String ringtoneName;
		
		switch (ringtoneType)
		{
		case RingtoneManager.TYPE_ALARM:
			ringtoneName = getString(R.string.alarm_sound);
			break;
			
		case RingtoneManager.TYPE_NOTIFICATION:
			ringtoneName = getString(R.string.notification_sound);
			break;
			
		case RingtoneManager.TYPE_RINGTONE:
			ringtoneName = getString(R.string.ringtone);
			break;
			
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		
		return ringtoneName;
	}
	
	/**
	 * Finds the time view on first use and keeps it. onStop clears titleView and seekBar but not
	 * this view.
	 */
	void setTimeText(String timeText)
	{
		if (timeView == null)
		{
			timeView = (TextView) findViewById(R.id.time_current);
		}
		
		if (timeView != null)
		{
			timeView.setText(timeText);
		}
	}
	
	/**
	 * Stores the text even when no title view is found, so onSaveInstanceState and the receivers'
	 * no-track checks still see it.
	 */
	final void setTitleText(String statusText)
	{
		this.statusText = statusText;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}
		
		if (titleView != null)
		{
			titleView.setText(statusText);
		}
	}
	
	/**
	 * Builds a playlist with PlaylistExpander, without the resource arrays that onCreate sets, and
	 * publishes it as the manager's current playlist. It then starts the EXPAND action with the
	 * four array ids, the file name and save-after-expanding, and shows the spinner. When the
	 * builder returns null, a toast appears and the list is rebound to the existing playlist.
	 */
	final void expandPlaylist()
	{
		Intent intent = new Intent("com.caltavex.roc16.Radio148090.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio148090_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this).setPath("Radio148090/radio_playlist_541300_554039_148090").setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName());
		Playlist newPlaylist = expander.build();
		if (newPlaylist != null)
		{
			Radio148090_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.FILES_RES_ID", R.array.Radio148090_track_files);
			intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio148090_track_titles);
			intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio148090_track_descriptions);
			intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio148090_track_types);
			intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME", "Radio148090_playlist.json");
			intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showPlaylistProgress();
		}
		else
		{
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			updateListView(getListView());
		}
	}
	
	/**
	 * Takes the activity playlist's mode first, then the service's mode, then SEQUENTIAL when
	 * neither exists.
	 */
	final PlaylistMode getPlaylistMode()
	{
		PlaylistMode mode = null;
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.getPlaylistMode();
			}
			else if (audioService != null)
			{
				mode = audioService.getPlaylistMode();
			}
			else
			{
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		
		return mode;
	}
	
	/**
	 * Stores the first visible row and its top offset for updateListView to restore, and the
	 * playlist's player state and current track when there is a playlist. Uses the
	 * activity-private preferences, not the shared AudioActivity file.
	 */
	private void savePosition()
	{
		int index = getListView().getFirstVisiblePosition();
		View v = getListView().getChildAt(0);
		// With no visible rows the offset is 0.
		int top = (v == null) ? 0 : v.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				if (playlist != null)
				{
					PlayerState state = playlist.getPlayerState();
					editor.putString("playerState", state.name());
					int trackIndex = playlist.getCurrentIndex();
					editor.putInt("currentTrack", trackIndex);
				}
				editor.commit();
			}
		}
	}
	
	/**
	 * True whenever the bound service holds a playlist the same as this one, whether it is
	 * playing, paused or stopped. Most UI updates in this class are gated on it.
	 */
	final boolean isPlayingThisPlaylist()
	{
		return audioService != null
			&& playlist != null
			&& playlist.isSameAs(audioService.getPlaylist());
	}
	
	/**
	 * Stops the time blinking and shows it steadily. Does nothing until timeView has been found by
	 * setTimeText or setTitleText's caller path.
	 */
	void startClock()
	{
		if (clockUpdater != null && timeView != null)
		{
			clockUpdater.stopBlinking();
			timeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Treats the device as a phone when no telephony service is returned; only PHONE_TYPE_NONE
	 * counts as not a phone.
	 */
	private boolean isPhoneDevice()
	{
		boolean isPhoneDevice = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null)
		{
			int phoneType = telephonyManager.getPhoneType();
			isPhoneDevice = (phoneType != TelephonyManager.PHONE_TYPE_NONE);
		}
		return isPhoneDevice;
	}
	
	/**
	 * The share text is the first non-empty of three: the service's now-playing text with any
	 * public uri, a description of the playlist's current item, or the station name. For example,
	 * now-playing text "Tune" gives the listening_to string around "Tune". The playlist branch is
	 * used only when the service has no track.
	 */
	private Intent buildShareIntent()
	{
		String title = "";
		if (audioService != null && audioService.hasTrack())
		{
			String trackTitle = audioService.getNowPlayingText();
			// The no-track placeholder is never shared as a title. If the item also has no public
			// uri, the station-name fallback applies.
			if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
			{
				title = getString(R.string.listening_to, trackTitle);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.hasPublicUri())
			{
				if (title.length() > 0)
				{
					title += " ";
				}
	
				title += item.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1)
		{
			AudioItem item = playlist.getCurrentItem();
			title = describeItem(item);
		}
	
		if (title.length() == 0)
		{
			String stationName = UiHelper.getStationName(this, themeId);
			title = getString(R.string.listening_to, stationName);
		}
	
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, title);
		return intent;
	}
	
	/**
	 * Puts an indeterminate spinner on the refresh item. Before the options menu exists it sets
	 * progressWhenReady instead, and onCreateOptionsMenu calls back here.
	 */
	private void showPlaylistProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressWhenReady = false;
		}
		else
		{
			progressWhenReady = true;
		}
	}
	
	/**
	 * Unlike the receiver's Preparing branch, it looks up the seek bar first when onStop has
	 * cleared it.
	 */
	void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Also clears progressWhenReady, so a spinner requested before the menu existed is not shown
	 * later.
	 */
	final void hidePlaylistProgress()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.setActionView(null);
		}
		progressWhenReady = false;
	}

	/**
	 * Reads the current state from the service when it holds this playlist. The title is set only
	 * while the title view is unresolved, the time text shows the position or 0:00 when the
	 * position is -1 or there is no track, and the buttons follow isPlaying.
	 */
	final void refreshPlaybackUi()
	{
		if (audioService != null && isPlayingThisPlaylist())
		{
			if (audioService.hasTrack())
			{
				if (titleView == null)
				{
					String statusText = audioService.getNowPlayingText();
					setTitleText(statusText);
				}
				int position = audioService.getPosition();
				if (position != -1)
				{
					String timeText = TimeFormat.format(position);
					setTimeText(timeText);
				}
				else
				{
					setTimeText("0:00");
				}

				if (audioService.isPlaying() && timeView != null)
				{
					// Schedules one progress update on the time view, which needs to have been
					// found already.
					timeView.postDelayed(progressRunnable, 1000L);
				}
			}
			else
			{
				setTimeText("0:00");
			}
			updatePlayButtons(audioService.isPlaying());
		}
	}
	
	/**
	 * The SAVE intent carries only the file name, so the playlist is published as the manager's
	 * current playlist before the service starts.
	 */
	final void savePlaylistFile()
	{
		Intent intent = new Intent("com.caltavex.roc16.Radio148090.PlaylistManager.action.SAVE", null, this, Radio148090_PlaylistManager.class);
		intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME", "Radio148090_playlist.json");
		Radio148090_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	
	/**
	 * The clock stands still while paused: the time blinks until startClock.
	 */
	void stopClock()
	{
		if (clockUpdater != null)
		{
			clockUpdater.startBlinking();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onBackPressed()
	{
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}
	
	/**
	 * Handles the control bar. Play, pause and stop go to the service as start intents. Previous
	 * and next go to the service only when it holds this playlist; otherwise they move the local
	 * playlist and redraw the rows. The shuffle and repeat indicators cycle their modes and toast
	 * the result.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			final int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();
					String action = audioService.getPlayAction();
					Intent intent = new Intent(action, null, this, audioService.getClass());
					// Resumes at the playlist's current index, 0 when there is no playlist, and -1
					// is passed on as it is.
					intent.putExtra("com.caltavex.roc16.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.caltavex.roc16.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle_box)
			{
				PlaylistMode mode = getPlaylistMode();
				// Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
				if (mode == PlaylistMode.SEQUENTIAL)
				{
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat_box)
			{
				RepeatMode mode = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
				// Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. With no
				// playlist it starts from OFF.
				switch (mode)
				{
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
					
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
					
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
					
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * The item id is the list position that onCreateContextMenu stored, and -1 goes to the
	 * superclass. Every group listed here returns true, even when a feature flag or a null check
	 * stops the action.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		int position = item.getItemId();
		boolean handled = true;
		if (position == -1)
		{
			handled = super.onContextItemSelected(item);
			return handled;
		}
		// Shifted by indexOffset in the same way as onCreateContextMenu and onListItemClick.
		position += indexOffset;
		switch (item.getGroupId())
		{
		case CONTEXT_GROUP_RINGTONE:
			if (ringtoneAllowed)
			{
				setRingtone(position, RingtoneManager.TYPE_RINGTONE);
			}
			break;
			
		case CONTEXT_GROUP_NOTIFICATION_SOUND:
			if (notificationAllowed)
			{
				setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
			
		case CONTEXT_GROUP_ALARM_SOUND:
			if (alarmAllowed)
			{
				setRingtone(position, RingtoneManager.TYPE_ALARM);
			}
			break;
			
		case CONTEXT_GROUP_SHARE:
			if (shareAllowed)
			{
				Intent shareIntent = null;
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null)
					{
						String title = describeItem(audioItem);
						if (title.length() == 0)
						{
							String stationName = UiHelper.getStationName(this, themeId);
							title = getString(R.string.listening_to, stationName);
						}
						
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, title);
					}
					else
					{
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				if (shareIntent != null)
				{
					startActivity(shareIntent);
				}
			}
			break;
			
		case CONTEXT_GROUP_TRACK_INFO:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					audioItem.getTrackType().isLiveStream();
					// onPrepareDialog for DIALOG_GETTING_TRACK_INFO starts the fetch from this
					// field.
					this.pendingItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			break;
			
		case CONTEXT_GROUP_DOWNLOAD:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					if (audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream())
					{
						// When the cache service is bound it is called directly; otherwise an
						// intent starts it. The AUTOPLAY extra mirrors the last download
						// argument.
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.getUri(), false, true);
						}
						else
						{
							Intent intent = new Intent("com.caltavex.roc16.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							String uri = audioItem.getUri();
							intent.putExtra("com.caltavex.roc16.extra.FROM_URI", uri);
							intent.putExtra("com.caltavex.roc16.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
			}
			break;
			
		case CONTEXT_GROUP_DOWNLOAD_NO_AUTOPLAY:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					if (audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.getUri(), false, false);
						}
						else
						{
							Intent intent = new Intent("com.caltavex.roc16.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							String uri = audioItem.getUri();
							intent.putExtra("com.caltavex.roc16.extra.FROM_URI", uri);
							intent.putExtra("com.caltavex.roc16.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
			}
			break;
			
		case CONTEXT_GROUP_CANCEL_DOWNLOAD:
			// Cancelling needs the bound cache service; unlike download and delete there is no
			// intent fallback.
			if (playlist != null && audioCacheService != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					audioCacheService.cancelDownload(audioItem.getUri());
				}
			}
			break;
			
		case CONTEXT_GROUP_PLAY:
			// Play and play-now take the same path and start the track at once.
			playTrack(position);
			break;
			
		case CONTEXT_GROUP_PLAY_NOW:
			playTrack(position);
			break;
			
		case CONTEXT_GROUP_PAUSE:
			// Pause and stop act on the service only for the current row of the playlist the
			// service holds.
			if (audioService != null && playlist != null)
			{
				boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (currentPlaylist && (playlist.isCurrentIndex(position)))
				{
					audioService.refreshPlaylist();
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
			
		case CONTEXT_GROUP_STOP:
			if (audioService != null && playlist != null)
			{
				boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (currentPlaylist && playlist.isCurrentIndex(position))
				{
					audioService.refreshPlaylist();
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			break;
			
		case CONTEXT_GROUP_RESET:
			if (audioService != null && playlist != null)
			{
				// Resetting the current track of the service's playlist releases the player before
				// zeroing the cache value. Any other track only has its value zeroed, and only
				// while the cache service is bound.
				boolean refreshList = false;
				boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (currentPlaylist && (playlist.isCurrentIndex(position)))
				{
					audioService.refreshPlaylist();
					audioService.setAutoPlay(false);
					audioService.releasePlayer();
					if (audioCacheService != null)
					{
						audioCacheService.setItemValue(playlist.getItemUri(position), 0);
					}
					refreshList = true;
				}
				else if (audioCacheService != null)
				{
					audioCacheService.setItemValue(playlist.getItemUri(position), 0);
					refreshList = true;
				}
				
				if (refreshList)
				{
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;
			
		case CONTEXT_GROUP_DELETE:
			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(position);
				if (audioItem != null)
				{
					// Deleting falls back to a DELETE intent when the cache service is not bound.
					if (audioCacheService != null)
					{
						audioCacheService.deleteCachedFile(audioItem.getUri());
					}
					else
					{
						Intent intent = new Intent("com.caltavex.roc16.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.caltavex.roc16.extra.FROM_URI", audioItem.getUri());
						startService(intent);
					}
				}
			}
			break;
			
		default:
			handled = super.onContextItemSelected(item);
			break;
		}
		
		return handled;
	}
	
	/**
	 * Builds the screen and chooses how the playlist arrives. It either loads or expands through
	 * the manager, builds the playlist synchronously, or waits for a manager that is already busy.
	 * It also restores the track-info and flag state saved by onSaveInstanceState.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_list);
		
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			// With the inflated id set to NO_ID, the inflated controls keep the layout's own ids,
			// which the lookups below rely on.
			stub.setLayoutResource(R.layout.radio_controls);
			stub.setInflatedId(View.NO_ID);
			View controlsView = stub.inflate();
			if (controlsView == null)
			{
				stub.setVisibility(View.GONE);
			}
			else
			{
				TextView textView = (TextView) controlsView.findViewById(R.id.track_title);
				if (textView != null)
				{
					// If ColorParser.parse throws IllegalArgumentException, the title keeps its
					// layout color.
					try
					{
						textView.setTextColor(ColorParser.parse("#bebebe"));
					}
					catch (IllegalArgumentException ignored)
					{
						
					}
				}
			}
		}
		
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		if (stopButton == null)
		{
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (stopButton != null)
		{
			stopButton.setOnClickListener(this);
		}
		
		if (themeId == -1)
		{
			themeId = UiHelper.getThemeId(this);
		}
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			UiHelper.setupActionBar(actionBar, false, themeHelper.getTheme(this, "classic"));
			UiHelper.applyTheme(this, actionBar, themeId);
		}
		
		ListView listView = getListView();
		registerForContextMenu(listView);
		this.backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null)
		{
			BackgroundImageHelper.setImage(this.backgroundImage, getResources(), R.drawable.radio148090_background_image);
		}
		
		View view = findViewById(R.id.background_frosting);
		if (view != null)
		{
			view.setBackgroundColor(0x7F333333);
		}
		
		// Marks a track-info fetch that recreation interrupted. It changes the playlist file's
		// maximum age below.
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			String msg = "got mLastBad7Html: " + lastBad7Html;
			AudioItem pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				this.pendingItem = pendingItem;
				restoringTrackInfo = true;
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTitleText(statusText);
			}
			this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		this.autoPlayPending = false;
		// While the manager is idle, an expandable playlist is loaded from its saved file and any
		// other playlist is built here.
		if (!Radio148090_PlaylistManager.isLoadingOrExpanding(this))
		{
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio148090_track_types, R.array.Radio148090_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// One day (86400000 ms) normally, and 0 while track info is showing or being
				// restored.
				long maxAgeMillisecs = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
				loadPlaylistFile(maxAgeMillisecs);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and bound at once.
				PlaylistExpander expander = new PlaylistExpander(this).setPath("Radio148090/radio_playlist_541300_554039_148090").setResources(this, R.array.Radio148090_track_files, R.array.Radio148090_track_titles, R.array.Radio148090_track_descriptions,
						R.array.Radio148090_track_types).setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName());
				playlist = expander.build();
				updateListView(listView);
			}
		}
		else
		{
			// The manager is busy and its result arrives by broadcast. A fresh start only sets the
			// refresh flags, and an expansion in progress shows the spinner.
			if (savedInstanceState == null)
			{
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio148090_track_types, R.array.Radio148090_track_files);
				needRefreshAction = this.playlistExpandable;
			}
			if (Radio148090_PlaylistManager.isExpanding(this))
			{
				showPlaylistProgress();
			}
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		View contentLayout = findViewById(R.id.contentLayout);
		ActivityTracker.onCreate(this, (LinearLayout) contentLayout);
		AppSetup.init(this);
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}
	}
	
	/**
	 * Builds the menu for a row only when the position is a valid playlist index. Each entry
	 * stores the unshifted list position as its id. Track info appears for any non-null item, the
	 * ringtone entry also needs a telephony device, and the other entries follow their flags.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		// onCreate registers only the list view, so menuInfo is the adapter's info.
		AdapterView.AdapterContextMenuInfo adapterInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = adapterInfo.position;
		position += indexOffset;
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.getTitle());
				menu.add(CONTEXT_GROUP_TRACK_INFO, adapterInfo.position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (ringtoneAllowed && isPhoneDevice())
			{
				menu.add(CONTEXT_GROUP_RINGTONE, adapterInfo.position, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationAllowed)
			{
				menu.add(CONTEXT_GROUP_NOTIFICATION_SOUND, adapterInfo.position, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmAllowed)
			{
				menu.add(CONTEXT_GROUP_ALARM_SOUND, adapterInfo.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareAllowed)
			{
				menu.add(CONTEXT_GROUP_SHARE, adapterInfo.position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		LayoutInflater inflater;
		switch (id)
		{
		// Id 0 comes from DialogFactory.
		case 0:
			dialog = DialogFactory.create(this);
			break;
			
		case DIALOG_TRACK_INFO:
			inflater = LayoutInflater.from(this);
			// Kept in trackInfoView so that onPrepareDialog and onSaveInstanceState can reach the
			// dialog's fields.
			this.trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new ResetFlagClickListener(this)).setOnCancelListener(new Radio148090DismissFlagCancelListener(this)).create();
			break;
			
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new LoadCancelListener(this));
			break;
			
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// shareEnabled starts false; while it stays false, the share item is removed.
		if (shareEnabled)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				ShareActionProvider mShareActionProvider = (ShareActionProvider) menuItem.getActionProvider();
				if (mShareActionProvider != null)
				{
					mShareActionProvider.setShareHistoryFileName("share_history.xml");
					Intent shareIntent = buildShareIntent();
					mShareActionProvider.setShareIntent(shareIntent);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		menuInflater.inflate(R.menu.default_options_menu, menu);
		
		// The refresh item exists only when needRefreshAction is set. A spinner requested earlier
		// through progressWhenReady is attached now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady)
			{
				showPlaylistProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Cancels any running info fetch and drops the references to the service and the background
	 * image.
	 */
	@Override
	protected void onDestroy()
	{
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		
		if (loadTask != null)
		{
			loadTask.cancel(true);
			loadTask = null;
		}
		pendingItem = null;
		
		audioService = null;
		
		if (backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id)
	{
		// Indexes that are still negative after the offset start nothing.
		int trackIndex = position + indexOffset;
		if (trackIndex >= 0)
		{
			playTrack(trackIndex);
		}
		
		super.onListItemClick(l, v, position, id);
	}
	
	/**
	 * Returning false for the shuffle items, and for repeat items with no playlist, lets UiHelper
	 * and then the superclass see them as well.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		int id = item.getItemId();
		switch (id)
		{
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			handled = false;
			break;
			
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			handled = false;
			break;
			
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.OFF, null);
			}
			else
			{
				handled = false;
			}
			break;
			
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			}
			else
			{
				handled = false;
			}
			break;
			
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			}
			else
			{
				handled = false;
			}
			break;
		
		case R.id.goto_current_track:
			// Always reports that there is no current track.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
			
		case R.id.stop:
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			break;
			
		case R.id.refresh:
			// Saves the scroll position first so that updateListView can restore it once the
			// re-expanded playlist arrives.
			savePosition();
			expandPlaylist();
			break;
			
		case R.id.share:
			Intent shareIntent = buildShareIntent();
			startActivity(shareIntent);
			break;
			
		default:
			handled = false;
			break;
		}
		
		return handled || UiHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause()
	{
		ActivityTracker.onPause(this);
		super.onPause();
		
		// The scroll position is saved on every pause.
		savePosition();
		
		this.retainingConfig = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		// Each optional section, namely artist, album, year, stream details and description, shows
		// its heading, divider and text only when its text is non-empty; otherwise all three are
		// gone. Nothing is filled unless showingTrackInfo is set and the view exists.
		if (id == DIALOG_TRACK_INFO)
		{
			if (this.showingTrackInfo && this.trackInfoView != null)
			{
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null)
				{
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
					{
						titleTextView.setText(this.trackInfoTitle);
					}
					else
					{
						// A missing or empty title shows the no-title text.
						String text = getString(R.string.track_has_no_title);
						titleTextView.setText(text);
					}
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted rather than run now, so it runs after the dialog's pending
							// layout.
							Runnable scrollRunnable = new ScrollToPosition(this, scrollView);
							scrollView.post(scrollRunnable);
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			return;
		}
		
		// Loads info for pendingItem. Live items fetch stream metadata, but only when the uri
		// differs from lastBad7Html. Assets go through AssetTagTask, and other items through
		// TagTask.
		if (id == DIALOG_GETTING_TRACK_INFO)
		{
			AudioItem item = pendingItem;
			if (item != null)
			{
				AudioSourceType trackType = item.getTrackType();
				boolean isLive = trackType.isLiveStream();
				if (isLive)
				{
					String streamUri = item.getUri();
					boolean requiresFetch = isNewHtml(streamUri);
					if (requiresFetch)
					{
						pendingItem = item;
						Radio148090ItemListener callback = new Radio148090ItemListener(this, item);
						MetadataFetchTask task = new MetadataFetchTask(callback);
						loadTask = task;
						task.execute(item.getUri());
					}
					else
					{
						// A uri that is not new skips the fetch and posts empty metadata, which
						// setTrackInfo shows without stream details.
						StreamMetadata metadata = StreamMetadata.empty();
						postMetadata(item, metadata);
					}
					return;
				}
				
				pendingItem = item;
				Radio148090InfoCallback callback = new Radio148090InfoCallback(this, item);

				boolean isAsset = item.isAsset();
				if (isAsset)
				{
					AssetTagTask task = new AssetTagTask(callback);
					loadTask = task;
					try
					{
						String trackUri = item.getUri();
						String folder = playlist != null ? playlist.getFolder() : null;
						// The folder is joined with a slash, so folder "radio" and uri "a.mp3"
						// give "radio/a.mp3". An empty or missing folder uses the uri alone.
						String uri = (folder != null && !"".equals(folder)) ? folder + "/" + trackUri : trackUri;
						AssetFileDescriptor afd = getAssets().openFd(uri);
						task.execute(afd);
					}
					catch (IOException e)
					{
						// An asset that cannot be opened clears the fetch fields and posts
						// TrackFallbackTask instead of a result.
						e.printStackTrace();
						loadTask = null;
						pendingItem = null;
						if (handler != null)
						{
							Runnable fallback = new TrackFallbackTask(this, item);
							handler.post(fallback);
						}
					}
					return;
				}
				TagTask task = new TagTask(callback);
				loadTask = task;
				String track = item.getUri();
				task.execute(track);
				return;
			}
			// With no pending item, an error toast runnable is posted.
			if (handler != null)
			{
				Runnable errorReporter = new TrackInfoErrorToast(this);
				handler.post(errorReporter);
			}
		}
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * For expandable playlists it reads the manager's stored status. EXPANDED expands the playlist
	 * again, SAVED reloads the file up to a day old, and any other status changes nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (this.playlistExpandable)
		{
			ActivityTracker.onRestart();
			PlaylistStatus status = Radio148090_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistFile(86400000L);
			}
		}
	}
	
	/**
	 * The list state is held here and applied in onResume.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
		this.listState = state.getParcelable("listState");
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		if (this.listState != null)
		{
			getListView().onRestoreInstanceState(this.listState);
			this.listState = null;
		}
		ActivityTracker.onResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance()
	{
		this.retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	/**
	 * Saves everything that onCreate reads back: the list state, any pending info item, the
	 * track-info texts and scroll offset, the spinner and refresh flags, and the title text.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		this.listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", this.listState);
		
		if (this.pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", this.pendingItem);
		}
		
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is written only while the dialog view exists; otherwise no
		// TrackInfoScrollY entry is saved.
		if (this.showingTrackInfo && this.trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				this.trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
		outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		outState.putString("StatusText", this.statusText);
	}
	
	/**
	 * Binds the playback service unless it is already bound or requested, and registers each of
	 * the three receivers once, because onStop nulls them. It then refreshes the UI from whatever
	 * service is already connected.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		ActivityTracker.onStart(this);
		UiHelper.updateActionBar(getSupportActionBar(), themeId);
		this.sourceType = PodcastPreferences.getSourceType(this);
		
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;
			Intent intent = new Intent("com.caltavex.roc16.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.caltavex.roc16.extra.PLAYER_TYPE", 3);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		if (this.audioServiceReceiver == null)
		{
			IntentFilter playbackFilter = new IntentFilter("com.caltavex.roc16.broadcast.STATE_CHANGED");
			playbackFilter.addAction("com.caltavex.roc16.broadcast.NOW_PLAYING_TEXT_CHANGED");
			playbackFilter.addAction("com.caltavex.roc16.broadcast.POSITION_CHANGED");
			playbackFilter.addAction("com.caltavex.roc16.broadcast.TRACK_CHANGED");
			playbackFilter.addAction("com.caltavex.roc16.broadcast.ERROR");
			playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioServiceReceiver = new Radio148090$AudioServiceReceiver(this);
			if (this.audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, playbackFilter);
			}
		}
		
		// register set ringtone receiver
		if (this.setRingtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter("com.caltavex.roc16.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.caltavex.roc16.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.setRingtoneReceiver = new Radio148090$SetRingtoneReceiver(this);
			if (this.setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, ringtoneFilter);
			}
		}
		
		if (this.playlistManagerReceiver == null)
		{
			IntentFilter managerFilter = new IntentFilter("com.caltavex.roc16.Radio148090.PlaylistManager.broadcast.PLAYLIST_LOADED");
			managerFilter.addAction("com.caltavex.roc16.Radio148090.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			managerFilter.addAction("com.caltavex.roc16.Radio148090.PlaylistManager.broadcast.PLAYLIST_SAVED");
			managerFilter.addAction("com.caltavex.roc16.Radio148090.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			managerFilter.addAction("com.caltavex.roc16.Radio148090.PlaylistManager.broadcast.ERROR");
			managerFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistManagerReceiver = new Radio148090$PlaylistManagerReceiver(this);
			if (this.playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, managerFilter);
			}
		}

		refreshPlaybackUi();
	}
	
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding. It cancels
	 * the cache sync task, undoes the binding and the receivers, and drops the cached title view
	 * and seek bar.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if (this.playlistExpandable && !Radio148090_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylistFile();
		}

		if (this.cacheSyncTask != null)
		{
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}

		// A connected or pending bind is undone, and both flags are cleared so onStart binds again.
		if (this.serviceBound || this.bindRequested)
		{
			unbindService(playbackConnection);
			this.serviceBound = false;
			this.bindRequested = false;
		}

		if (this.audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (this.setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (this.playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The dropped views are looked up again by setTitleText and resetProgress, and
		// refreshPlaybackUi rewrites the title once titleView is null.
		titleView = null;
		seekBar = null;

		hidePlaylistProgress();
		
		ActivityTracker.onStop(this);
	}
	
	@Override
	protected void onUserLeaveHint()
	{
	}
}
