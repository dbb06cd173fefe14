/*
 * Lists a station's playlist and drives an AudioService through start intents and a binding. Three
 * broadcast receivers, registered in onStart and unregistered in onStop, keep the controls in step
 * with the service. The playlist comes from the Radio148085_PlaylistManager service: onCreate asks
 * it to load a saved copy when the resource arrays are expandable, and otherwise builds one from
 * those arrays. Results arrive as broadcasts that replace the playlist field. For track info, a
 * context menu sets pendingTrackItem, onPrepareDialog starts a fetch task, and showTrackInfo posts
 * the result.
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

public class Radio148085 extends SherlockListActivity implements View.OnClickListener {
	/**
	 * Dialog ids handed to showDialog; onCreateDialog builds the dialog for each id and
	 * onPrepareDialog fills it.
	 */
	private static final int ABOUT_DIALOG_ID = 0;
	static final int TRACK_INFO_DIALOG_ID = 2;
	static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

	/**
	 * Path given to PlaylistExpander.setPath both when expanding and when building the playlist
	 * straight from resources.
	 */
	private static final String PLAYLIST_NAME = "Radio148085/radio_playlist_541300_554039_148085";

	private static final int IMAGE_FILENAME_RESOURCE_ID = R.drawable.radio148085_background_image;

	private static ThemeHelper themeHelper = new ThemeHelper();

	private static boolean enabled = true;

	/**
	 * -1 means not yet resolved; onCreate replaces it once with UiHelper's theme id, which later
	 * styles the action bar and is used for station-name lookups.
	 */
	int themeStyle = -1;

	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private AudioSourceType sourceType = AudioSourceType.STREAM;

	/**
	 * Playlist shown in the list. The playlist manager receiver replaces it wholesale, and
	 * isPlayingPlaylist compares it with the service's playlist to decide whether the controls act
	 * on the service.
	 */
	Playlist playlist;
	private MenuItem refreshMenuItem;
	/**
	 * Set when a refresh spinner is asked for before the options menu exists; onCreateOptionsMenu
	 * shows the spinner then, and the flag is saved across recreation.
	 */
	private boolean progressPending;
	/**
	 * Whether the options menu keeps the refresh item; it is set when the playlist is expandable.
	 */
	private boolean needRefreshAction;

	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; the receivers
	 * compare it with the no-track string, and onCreate restores it.
	 */
	String statusText;

	/**
	 * True when the resource arrays describe an expandable playlist; it gates loading in onCreate,
	 * reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * One-shot request consumed by updateListAdapter, which starts track 0 and clears the flag
	 * once the service is available.
	 */
	boolean autoPlayPending;
	/**
	 * Added to list positions to turn them into playlist indices; nothing in this class assigns
	 * it, so it stays 0 and positions equal indices.
	 */
	private int listOffset;

	/**
	 * List scroll state read in onRestoreInstanceState and applied once in onResume, then cleared
	 * so later resumes keep the user's scroll.
	 */
	private Parcelable listState;

	/**
	 * True from onRetainNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;

	// Used to suppress unnecessary repeated dialog messages
	volatile String lastBad7Html;

	// Remember values in case dialog gets destroyed
	boolean showingTrackInfo;
	/**
	 * Track info text, set by setTrackInfo and read by onPrepareDialog; it is also written to and
	 * read from the instance-state bundle, so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Scroll offset of the track info dialog, captured in onSaveInstanceState only while the
	 * dialog is showing.
	 */
	int trackInfoScrollY;
	/**
	 * Content view of the track info dialog; it stays null until onCreateDialog inflates it, so
	 * onPrepareDialog and onSaveInstanceState check it first.
	 */
	private View trackInfoView;

	/**
	 * Single toast reused by showToast, so a new message replaces the text of the one already
	 * shown.
	 */
	private Toast toast = null;

	/**
	 * Display rotation recorded at the end of onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * serviceBinding marks a bindService call issued here. onStart binds only when both flags are
	 * false, and onStop unbinds when either is set and then clears both, keeping bind and unbind
	 * paired.
	 */
	boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Gates for the context-menu entries and their handlers; as initialised, only sharing is
	 * enabled.
	 */
	private boolean allowRingtone = false;
	private boolean allowNotification = false;
	private boolean allowAlarm = false;
	private boolean allowShare = true;
	private boolean showShareAction = false;

	boolean timeVisible = false;

	// Helper for caching audio files
	AudioCacheService audioCacheService;
	boolean cacheServiceBound;

	private TextView trackTitleView;
	private ImageView backgroundImage;

	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;

	TextView timeCurrentView;
	SeekBar seekBar;

	/**
	 * Cancelled and dropped in onStop.
	 */
	private CacheStatusTask cacheStatusTask;

	private Radio148085$SetRingtoneReceiver setRingtoneReceiver;
	private Radio148085$AudioServiceReceiver audioServiceReceiver;
	private Radio148085$PlaylistManagerReceiver playlistManagerReceiver;

	AudioService audioService;
	/**
	 * Created with the activity, so runnables posted to it run on the main thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Connections passed to bindService; onStop unbinds the audio one.
	 */
	private ServiceConnection audioServiceConnection = new Radio148085AudioServiceConnection(this);
	private ServiceConnection cacheServiceConnection = new Radio148085CacheConnection(this);

	/**
	 * Regularly updates the time for the selected item.
	 */
	ClockUpdater clockUpdater = new ClockUpdater(new Radio148085BlinkToggler(this));

	/**
	 * For updating progress
	 */
	Runnable progressUpdater = new Radio148085ProgressUpdater(this);

	/**
	 * For getting metadata info
	 */
	LoadTask currentTask;
	/**
	 * Item whose track info is being fetched. It is set by the track-info menu choice before the
	 * progress dialog is shown, then read in onPrepareDialog and saved in the instance state.
	 * showTrackInfo or a failed asset open clears it.
	 */
	AudioItem pendingTrackItem;

	PendingFetch playlistTask;

	/**
	 * Delegates to TimeFormat; used for the positions the service reports.
	 */
	static String formatTime(final int time) {
		return TimeFormat.format(time);
	}

	/**
	 * Fixed answers for this station: no video, music present, live streaming, no podcast.
	 */
	static boolean hasVideo() {
		return false;
	}

	static boolean hasMusic() {
		return true;
	}

	static boolean isLiveStreaming() {
		return true;
	}

	static boolean hasPodcast() {
		return false;
	}

	/**
	 * Repeat mode the playlist manager receiver applies to every playlist it installs.
	 */
	static RepeatMode getDefaultRepeatMode() {
		return RepeatMode.OFF;
	}

	/**
	 * Builds the text describing the given item, for sharing
	 * 
	 * @param item
	 *            the item
	 * @return label (localized properly)
	 */
	private String buildTrackLabel(final AudioItem item) {
		// Builds "title (artist, album, year)" from only the parts present and appends a public
		// URI; for example title Song, artist A and year 1999 give "Song (A, 1999)". An item
		// without a title falls back to its URI, and a null item to an empty label. The result is
		// then placed in the listening_to string.
		String label = "";
		if (item != null) {
			label = item.getTitle();
			if (label != null && label.length() > 0) {
				final String author = item.getArtist();
				final String album = item.getAlbum();
				final String year = item.getYear();

				boolean hasAuthor = (author != null && author.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				if (hasAuthor || hasAlbum || hasYear) {
					label += " ("; //$NON-NLS-1$
					if (hasAuthor) {
						label += author;
						if (hasAlbum) {
							label += ", " + album;
						}
						if (hasYear) {
							label += ", " + year;
						}
					} else if (hasAlbum) {
						label += album;
						if (hasYear) {
							label += ", " + year;
						}
					} else {
						// hasYear must be true
						label += year;
					}
					label += ")"; //$NON-NLS-1$
				}
				if (item.hasPublicUri()) {
					if (label.length() > 0) {
						label += " ";
					}
					label += item.getUri();
				}
			} else {
				String text = item.getUri();
				if (text != null && text.length() > 0) {
					label = item.getUri();
				} else {
					label = "";
				}
			}
		}
		return getString(R.string.listening_to, label);
	}

	/**
	 * Given an index in the playlist, set the corresponding audio file as the ringtone, notification or alarm sound
	 * 
	 * @param location
	 *            the location in the playlist
	 * @param type
	 *            the system ringtone type
	 */
	private void setAsRingtone(final int location, final int type) {
		// Checks run in this order, and each failure shows a toast and stops: external storage
		// mounted, a playlist present, a valid index with an item, not a live stream, and for
		// ringtones a phone radio. getRingtoneTypeName throws IllegalArgumentException for any
		// type other than alarm, notification or ringtone, so only those three may be passed.
		final String eState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(eState)) {
			AudioItem item;

			if (playlist != null) {
				if (playlist.isValidIndex(location)) {
					item = playlist.getItem(location);
				} else {
					item = null;
				}

				if (item != null) {
					if (item.getTrackType().isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}

					if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					// Set the system setting for the ringtone using a service operation
					final Intent intent = new Intent(this, SetRingtoneService.class);
					// SetRingtoneService reads these extras; the set-ringtone receiver registered
					// in onStart listens for its RINGTONE_SET and ERROR broadcasts.
					intent.putExtra("com.caltavex.roc16.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.caltavex.roc16.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
					intent.putExtra("com.caltavex.roc16.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);

				} else {
					final String text = getString(R.string.error_could_not_get_selected_item);
					Toast.makeText(this, text, Toast.LENGTH_LONG).show();
				}
			} else {
				final String text = getString(R.string.error_no_playlist);
				Toast.makeText(this, text, Toast.LENGTH_LONG).show();
			}
		} else {
			final String text = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON file, passing expirationMillis as
	 * its maximum age. The answer reaches the playlist manager receiver as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
	 */
	private void loadPlaylist(final long expirationMillis) {
		final Intent intent = new Intent("com.caltavex.roc16.Radio148085.PlaylistManager.action.LOAD", null, this,
				Radio148085_PlaylistManager.class);
		intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME", "Radio148085_playlist.json");
		intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillis);
		startService(intent);
	}

	/**
	 * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
	 * the scroll position that savePlaybackPosition stored. For example, listIndex 12 and listTop
	 * -40 show row 12 with its top 40 pixels above the list edge. A null listView skips
	 * everything, including the pending autoplay.
	 */
	void updateListAdapter(final ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio148085));
			} else {
				final PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				final int index = preferences.getInt("listIndex", 0);
				final int top = preferences.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, top);
			}

			// Starts track 0 when the service is idle, or when it is playing or paused on a
			// different playlist. Because && binds tighter than ||, the playlist test applies only
			// to the second case.
			if (autoPlayPending && playlist != null && audioService != null) {
				final boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isIdle() || audioService.isActive() && !samePlaylist) {
					playTrack(0);
				}
				// Cleared whether or not playback was started, so the request fires at most once.
				autoPlayPending = false;
			}
		}
	}

	/**
	 * The very last stage of the track info task: update the UI
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		// Clears the task references first so another request can start, then posts the UI update
		// so it runs on the handler's thread even when a background task calls this method.
		currentTask = null;
		pendingTrackItem = null;

		if (handler != null) {
			Runnable runnable = new Radio148085TrackInfoReadyRunnable(this, item, metadata);
			handler.post(runnable);
		}
	}

	/**
	 * Remembers the track info shown by the track info dialog
	 */
	void setTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		// The test is by reference, so only the instance returned by empty() counts as no
		// metadata. With metadata, a song title goes under the item title after a blank line (for
		// example "Station", a blank line, then "Tune"). The statistics text gives online or
		// offline (status 0 is offline), listeners, peak, maximum and bitrate. Artist, album and
		// year are always blanked, so onPrepareDialog hides those rows; item must not be null.
		if (metadata != null && metadata != StreamMetadata.empty()) {
			final String newline = System.getProperty("line.separator");
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.getTitle() + newline + newline + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
			trackInfoShoutcast = new StringBuilder()
					.append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.getCurrentListeners()),
							Integer.valueOf(metadata.getUniqueListeners())))
					.append(newline)
					.append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.getPeakListeners())))
					.append(newline)
					.append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.getMaxListeners())))
					.append(newline)
					.append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
					.toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, which may be a
	 * different object, then stores its name under PLAYLIST_MODE with a synchronous commit.
	 * getPlaylistMode reads the mode back from the playlists, not from this stored value.
	 */
	private void setPlaylistMode(final PlaylistMode newMode, final String toast) {
		if (playlist != null) {
			playlist.setPlaylistMode(newMode);
		}

		Playlist currentPlaylist;
		if (audioService != null) {
			currentPlaylist = audioService.getPlaylist();
		} else {
			currentPlaylist = null;
		}
		if (currentPlaylist != null) {
			currentPlaylist.setPlaylistMode(newMode);
		}

		// Remember the selected mode
		SharedPreferences settings = getSharedPreferences("com.caltavex.roc16.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

		if (toast != null && toast.length() > 0) {
			showToast(toast);
		}
	}

	/**
	 * Follows the same pattern as setPlaylistMode: the service is told directly, the local
	 * playlist is updated, and the name is stored under REPEAT_MODE.
	 */
	private void setRepeatMode(final RepeatMode mode, final String text) {
		// Set and remember repeat mode
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}

		SharedPreferences settings = getSharedPreferences("com.caltavex.roc16.AudioActivity", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (text != null && text.length() > 0) {
			showToast(text);
		}
	}

	/**
	 * Updates the play and pause button based on the playback state. If we are currently playing and we are playing the selected
	 * playlist, show pause, otherwise show play.
	 * 
	 * @param playing
	 *            whether the service is playing.
	 */
	void updatePlayPauseButtons(final boolean playing) {
		// Pause shows only when the service is playing and holds this activity's playlist; for
		// example, a service playing another playlist leaves the play button visible. The buttons
		// are looked up lazily because the controls come from an inflated stub.
		final boolean showPause = playing && isPlayingPlaylist();
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Whether the given uri has already been stored in the audio cache
	 */
	boolean isCached(final String uri) {
		// False when the cache service is not attached or the uri is empty; otherwise the result
		// is whether a file exists at the cache service's path for that uri.
		return audioCacheService != null && uri != null && uri.length() > 0
				&& new File(audioCacheService.getFilePath(uri)).exists();
	}

	/**
	 * Null is never new, and a value equal to the last one recorded is not new either;
	 * onPrepareDialog uses this to skip a metadata fetch for a stream URI that matches
	 * lastBad7Html.
	 */
	boolean isNewBadHtml(String badHtml) {
		return badHtml != null && !badHtml.equals(lastBad7Html);
	}

	/**
	 * The list adapter must exist, because getItem is called on it directly. The playlist's
	 * current index moves even without a service. With a service, the playlist is pushed, autoplay
	 * is turned off, and a play intent carries the track index.
	 */
	void playTrack(final int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		if (getListAdapter().getItem(position) != null && audioService != null) {
			// Restart service at the selected position
			audioService.setPlaylist(playlist);
			audioService.refreshPlaylist();
			audioService.setAutoPlay(false);
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.caltavex.roc16.extra.TRACK_INDEX", position);
			startService(intent);

			// Dropping the cached title view makes refreshNowPlaying set the title again, since it
			// does so only while this reference is null.
			trackTitleView = null;
			// Binds with the same intent when not yet bound; otherwise the display is refreshed at
			// once.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshNowPlaying();
			}
		}
	}

	/**
	 * Hands a newly loaded playlist to the audio service, keeping the current track if the playlists match
	 */
	void syncServicePlaylist(final Playlist newPlaylist) {
		// When the service holds no playlist, the new one is handed over as it is. If the
		// service's playlist neither matches the activity's playlist nor is the same as the new
		// one, the method returns and the service keeps its own. When it matches, the new playlist
		// is handed over without index adjustment. The receiver sets activity.playlist to the new
		// playlist before calling, so there the first test compares the service's playlist with
		// the new one.
		if (audioService != null && newPlaylist != null) {
			final Playlist existingPlaylist = audioService.getPlaylist();
			if (existingPlaylist != null) {
				Playlist.prepareCompare();
				if (!existingPlaylist.matches(playlist)) {
					if (!existingPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// Keeps the service's current index when its item is the one playing;
					// otherwise it searches the new playlist for the playing item, then for its
					// URI. For example, if the playing item sits at index 5 in the new playlist
					// while the old index was 3, index 5 becomes current. An index of -1 leaves
					// the new playlist's index unchanged.
					int nowPlayingIndex = existingPlaylist.getCurrentIndex();
					if (nowPlayingIndex == -1
							|| !AudioItem.isSameItem(existingPlaylist.getItem(nowPlayingIndex), audioService.getCurrentItem())) {
						// Search to find an item that matches the one being played
						final AudioItem nowPlaying = audioService.getCurrentItem();
						if (nowPlaying != null) {
							nowPlayingIndex = newPlaylist.indexOf(nowPlaying);
							if (nowPlayingIndex == -1) {
								nowPlayingIndex = newPlaylist.indexOfUri(nowPlaying.getUri());
							}
						} else {
							nowPlayingIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(nowPlayingIndex)) {
						newPlaylist.setCurrentIndex(nowPlayingIndex);
					}
				}
				// The service's player state is copied whenever the service already held a
				// playlist.
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.refreshPlaylist();
		}
	}

	private void showToast(final String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Given a RingTone type, returns a human understandable string.
	 * 
	 * @param type
	 *            the ringtone type
	 * @return The human understandable string which corresponds to the ringtone type
	 */
	private String getRingtoneTypeName(final int type) {
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);
		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Looks up the time view on first use; without that view the text is dropped.
	 */
	void setTimeText(final String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	final void setTrackTitle(final String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * Does nothing until setTimeText has found timeCurrentView; when it does run, it stops the
	 * paused-state blinking and shows the time.
	 */
	void startClock() {
		if (clockUpdater != null && timeCurrentView != null) {
			clockUpdater.stopBlinking();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Resets the bar and the text to zero, looking the bar up again if onStop cleared it.
	 */
	void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * Called when playback pauses; it switches the clock updater to blinking, which startClock
	 * stops again.
	 */
	void stopClock() {
		if (clockUpdater != null) {
			clockUpdater.startBlinking();
		}
	}

	/**
	 * Builds a playlist with path, modes and owner but no resource arrays, and registers it as the
	 * manager's current playlist. It then sends the resource array ids with a save-after-expanding
	 * flag. The manager answers with PLAYLIST_EXPANDED or ERROR, and both end the refresh spinner
	 * started here. If the builder returns null, a toast is shown and the list is rebound to the
	 * existing playlist.
	 */
	final void expandPlaylist() {
		final Intent intent = new Intent("com.caltavex.roc16.Radio148085.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Radio148085_PlaylistManager.class);
		final Playlist newPlaylist = new PlaylistExpander(this).setPath(PLAYLIST_NAME)
				.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode())
				.setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();

		if (newPlaylist != null) {
			Radio148085_PlaylistManager.setCurrentPlaylist(newPlaylist);

			intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.FILES_RES_ID", R.array.Radio148085_track_files);
			intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Radio148085_track_titles);
			intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio148085_track_descriptions);
			intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio148085_track_types);
			intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME", "Radio148085_playlist.json");
			intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);

			showRefreshProgress();
		} else {
			final String text = getString(R.string.unable_to_expand_playlist);
			Toast.makeText(this, text, Toast.LENGTH_LONG).show();

			final ListView listView = getListView();
			updateListAdapter(listView);
		}
	}

	/**
	 * The mode comes from the activity's playlist first, then from the service, and otherwise is
	 * SEQUENTIAL.
	 */
	final PlaylistMode getPlaylistMode() {
		PlaylistMode mode = null;
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlaylistMode();
			} else if (audioService != null) {
				mode = audioService.getPlaylistMode();
			} else {
				mode = PlaylistMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Saves the list position and the current playback state
	 */
	private void savePlaybackPosition() {
		// Stores the first visible row and its top pixel offset, which is negative when that row
		// is partly scrolled off, for updateListAdapter to restore. The player state and current
		// index are stored too when a playlist exists, and the playlist's player state must not be
		// null.
		final ListView listView = getListView();
		final int currentIndex = listView.getFirstVisiblePosition();

		View topChild = getListView().getChildAt(0);
		int offset = topChild == null ? 0 : topChild.getTop();

		final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", currentIndex);
				editor.putInt("listTop", offset);

				if (playlist != null) {
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	/**
	 * True when the service holds a playlist considered the same as the activity's, whatever the
	 * player state. The controls and receivers use this to decide whether to drive the service or
	 * only the local list.
	 */
	final boolean isPlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Finds out whether we can make a phone call (and therefore set a ringtone) or not.
	 * 
	 * @return whether we can place phone calls or not
	 */
	private boolean hasPhoneService() {
		// Only PHONE_TYPE_NONE yields false; a missing TelephonyManager or any other phone type
		// counts as able to place calls.
		boolean canMakePhoneCalls = true;

		final TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if (manager != null) {
			switch (manager.getPhoneType()) {
			case TelephonyManager.PHONE_TYPE_NONE:
				canMakePhoneCalls = false;
				break;

			case TelephonyManager.PHONE_TYPE_CDMA:
			case TelephonyManager.PHONE_TYPE_GSM:
			default:
				break;
			}
		}

		return canMakePhoneCalls;
	}

	/**
	 * Prefers the service's now-playing text, unless it is the no-track string, plus the current
	 * item's public URI. Without a service track it uses the label of the playlist's current item.
	 * An empty result falls back to the station name.
	 */
	private Intent createShareIntent() {
		String message = "";
		if (audioService != null && audioService.hasTrack()) {
			final String trackName = audioService.getNowPlayingText();
			if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
				message = getString(R.string.listening_to, trackName);
			}
			final AudioItem item = audioService.getCurrentItem();
			if (item != null && item.hasPublicUri()) {
				if (message.length() > 0) {
					message += " ";
				}
				message += item.getUri();
			}
		} else if (playlist != null && playlist.getCurrentIndex() != -1) {
			message = buildTrackLabel(playlist.getCurrentItem());
		}
		if (message.length() == 0) {
			message = getString(R.string.listening_to, UiHelper.getStationName(this, themeStyle));
		}

		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain"); //$NON-NLS-1$
		i.putExtra(Intent.EXTRA_TEXT, message);

		return i;
	}

	/**
	 * Attaches the progress view to the refresh item when that item exists; otherwise it defers to
	 * onCreateOptionsMenu through progressPending.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		} else {
			// Show the progress once the menu has been created
			progressPending = true;
		}
	}

	/**
	 * Also clears any deferred request, so a spinner asked for before the menu existed is dropped.
	 */
	final void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		progressPending = false;
	}

	/**
	 * Acts only when the service holds this playlist. The title is set only while trackTitleView
	 * is null, which onStop and playTrack arrange. A position of -1 shows 0:00, and while playing,
	 * progressUpdater is scheduled on the time view one second later.
	 */
	final void refreshNowPlaying() {
		if (audioService != null && isPlayingPlaylist()) {
			if (audioService.hasTrack()) {
				if (trackTitleView == null) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					setTimeText(TimeFormat.format(seekPosition));
				} else {
					setTimeText("0:00");
				}

				if (audioService.isPlaying() && timeCurrentView != null) {
					timeCurrentView.postDelayed(progressUpdater, 1000L);
				}
			} else {
				setTimeText("0:00");
			}

			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * Saves the playlist
	 */
	final void savePlaylist() {
		// The intent carries only the filename; the playlist to save is published through
		// setCurrentPlaylist first.
		Intent intent = new Intent("com.caltavex.roc16.Radio148085.PlaylistManager.action.SAVE", null, this,
				Radio148085_PlaylistManager.class);
		intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME", "Radio148085_playlist.json");
		Radio148085_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The tracker is told before super, which may finish the activity.
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();
			// Play pushes the activity's playlist to the service and starts at its current index,
			// or 0 without a playlist, with player type 3 as in onStart. Pause and stop only send
			// the service's actions.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();
					final Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					i.putExtra("com.caltavex.roc16.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					i.putExtra("com.caltavex.roc16.extra.PLAYER_TYPE", 3);
					startService(i);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
			} else if (id == R.id.prev) {
				// When the service holds this playlist, the service moves the track; otherwise
				// only the local cursor moves and the list is redrawn.
				if (isPlayingPlaylist()) {
					final Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(i);
				} else {
					if (playlist != null) {
						playlist.previous();
						final BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					final Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(i);
				} else {
					if (playlist != null) {
						playlist.next(AdvanceMode.MANUAL);
						final BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the
				// current mode counts as OFF, so the first tap selects ONE_TRACK.
				final RepeatMode currentMode = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
				switch (currentMode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final android.view.MenuItem item) {
		boolean handled;

		// The item id holds the list position, because onCreateContextMenu passes info.position,
		// and the group id selects the action; listOffset turns the position into a playlist
		// index. Every handled group returns true, even when its guard skips the action.
		final int position = item.getItemId();
		if (position != -1) {
			final int location = listOffset + position;
			switch (item.getGroupId()) {
			case 1:
				if (allowRingtone) {
					setAsRingtone(location, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case 2:
				if (allowNotification) {
					setAsRingtone(location, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case 3:
				if (allowAlarm) {
					setAsRingtone(location, RingtoneManager.TYPE_ALARM);
				}
				break;

			case 4:
				if (allowShare) {
					Intent i = null;
					if (playlist != null) {
						final AudioItem audioItem = playlist.getItem(location);
						if (audioItem != null) {
							String message = buildTrackLabel(audioItem);

							if (message.length() == 0) {
								message = getString(R.string.listening_to, UiHelper.getStationName(this, themeStyle));
							}

							i = new Intent(Intent.ACTION_SEND);
							i.setType("text/plain");
							i.putExtra(Intent.EXTRA_TEXT, message);
						} else {
							final String text = getString(R.string.error_could_not_get_selected_item);
							Toast.makeText(this, text, Toast.LENGTH_LONG).show();
						}
					} else {
						final String text = getString(R.string.error_no_playlist);
						Toast.makeText(this, text, Toast.LENGTH_LONG).show();
					}

					if (i != null) {
						startActivity(i);
					}
				}
				break;

			case 6:
				if (playlist != null) {
					final AudioItem audioItem = playlist.getItem(location);
					if (audioItem != null) {
						audioItem.getTrackType().isLiveStream();
						// Set before showDialog because onPrepareDialog reads it to start the
						// fetch.
						pendingTrackItem = audioItem;
						showDialog(GETTING_TRACK_INFO_DIALOG_ID);
					}
				}
				break;

			case 11:
				if (playlist != null) {
					final AudioItem currentItem = playlist.getItem(location);
					// Downloads only items that are downloadable and not live streams; groups 11
					// and 12 differ only in the autoplay flag. Without an attached cache service,
					// the request goes through a DOWNLOAD intent.
					if (currentItem != null && currentItem.isDownloadable() && !currentItem.getTrackType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(currentItem.getUri(), false, true);
						} else {
							final Intent intent = new Intent("com.caltavex.roc16.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.caltavex.roc16.extra.FROM_URI", currentItem.getUri());
							intent.putExtra("com.caltavex.roc16.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;

			case 12:
				if (playlist != null) {
					final AudioItem currentItem = playlist.getItem(location);
					if (currentItem != null && currentItem.isDownloadable() && !currentItem.getTrackType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(currentItem.getUri(), false, false);
						} else {
							final Intent intent = new Intent("com.caltavex.roc16.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.caltavex.roc16.extra.FROM_URI", currentItem.getUri());
							intent.putExtra("com.caltavex.roc16.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;

			case 13:
				if (playlist != null && audioCacheService != null) {
					final AudioItem currentItem = playlist.getItem(location);
					if (currentItem != null) {
						audioCacheService.cancelDownload(currentItem.getUri());
					}
				}
				break;

			case 14: // play
				playTrack(location);
				break;

			case 15:
				playTrack(location);
				break;

			case 16: // pause
				// Pause and stop act only when the chosen row is the current track of the playlist
				// the service holds.
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(location)) {
					audioService.refreshPlaylist();
					audioService.setAutoPlay(false);
					final Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(i);
				}
				break;

			case 17: // stop
				if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
						&& playlist.isCurrentIndex(location)) {
					audioService.refreshPlaylist();
					audioService.setAutoPlay(false);
					final Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(i);
				}
				break;

			case 18: // cancel
				if (audioService != null && playlist != null) {
					boolean updated;
					// If the row is the service's current track, autoplay is cleared and the
					// player released, and the cached item value is reset to 0 when the cache
					// service is attached. For any other row only that reset happens. Without a
					// cache service nothing changes and the list is not redrawn.
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(location)) {
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						audioService.releasePlayer();
						if (audioCacheService != null) {
							audioCacheService.setItemValue(playlist.getItemUri(location), 0);
						}
						updated = true;
					} else if (audioCacheService != null) {
						audioCacheService.setItemValue(playlist.getItemUri(location), 0);
						updated = true;
					} else {
						updated = false;
					}
					if (updated) {
						final BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19: // delete
				if (playlist != null) {
					final AudioItem currentItem = playlist.getItem(location);
					if (currentItem != null) {
						// Deletes the cached file directly or, without an attached cache service,
						// through a DELETE intent.
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(currentItem.getUri());
						} else {
							final Intent intent = new Intent("com.caltavex.roc16.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.caltavex.roc16.extra.FROM_URI", currentItem.getUri());
							startService(intent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The controls are inflated from a stub before the buttons are looked up, since
		// findViewById cannot find them until the stub has been replaced.
		setContentView(R.layout.audio_list);

		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.radio_controls);
			// The inflated controls keep the id from their own layout.
			controlsStub.setInflatedId(View.NO_ID);
			View controlsView = controlsStub.inflate();
			if (controlsView == null) {
				controlsStub.setVisibility(View.GONE);
			} else {
				TextView title = (TextView)controlsView.findViewById(R.id.track_title);
				if (title != null) {
					try {
						// A parse failure leaves the title in its default colour.
						title.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
					}
				}
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		if (stopButton == null) {
			stopButton = (ImageButton)findViewById(R.id.stop);
		}
		if (stopButton != null) {
			stopButton.setOnClickListener(this);
		}

		if (themeStyle == -1) {
			themeStyle = UiHelper.getThemeId(this);
		}

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			UiHelper.setupActionBar(actionBar, false, themeHelper.getTheme(this, "classic"));
			UiHelper.applyTheme(this, actionBar, themeStyle);
		}

		final ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			BackgroundImageHelper.setImage(backgroundImage, getResources(), IMAGE_FILENAME_RESOURCE_ID);
		}

		final View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			// ARGB colour with alpha 0x7F, so the frosting over the background image is about half
			// transparent.
			frosting.setBackgroundColor(0x7F333333);
		}

		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			// Activity killed and later recreated
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			final String restoredMessage = "got mLastBad7Html: " + lastBad7Html;
			pendingTrackItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			// True when the recreated activity was fetching or showing track info; used below to
			// force a fresh playlist load.
			restoringTrackInfo = pendingTrackItem != null || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		autoPlayPending = false;
		// No new request is started while the manager is already loading or expanding. Otherwise
		// an expandable playlist is loaded from the saved file, with the refresh item enabled. Any
		// other playlist is built straight from the resource arrays and bound to the list at once.
		if (!Radio148085_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio148085_track_types,
					R.array.Radio148085_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;

				// Refetch immediately when track info is being shown, otherwise accept a playlist up to one day old
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				playlist = new PlaylistExpander(this).setPath(PLAYLIST_NAME)
						.setResources(this, R.array.Radio148085_track_files, R.array.Radio148085_track_titles,
								R.array.Radio148085_track_descriptions, R.array.Radio148085_track_types)
						.setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(getPlaylistMode())
						.setRepeatMode(RepeatMode.OFF).setOwner(getClass().getName()).build();
				updateListAdapter(listView);
			}
		} else {
			// On a fresh start the flags are derived from the resource arrays; after recreation
			// they were already restored from the bundle above.
			if (savedInstanceState == null) {
				// Playlist manager is already loading/expanding: just remember whether we are expandable
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio148085_track_types,
						R.array.Radio148085_track_files);
			}
			// Puts the spinner back for an expansion already in progress.
			if (Radio148085_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout contentLayout = (LinearLayout)findViewById(R.id.contentLayout);
		ActivityTracker.onCreate(this, contentLayout);

		AppSetup.init(this);

		WindowManager window = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
		Display display = window.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// The cast holds because the list view is the only view registered for context menus, in
		// onCreate.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		final int location = info.position + listOffset;

		if (playlist != null && playlist.isValidIndex(location)) {
			AudioItem item = playlist.getItem(location);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				// Menu item ids carry the row position, not the playlist index. The track-info
				// entry is offered only for a row with an item, and the ringtone entry also needs
				// a phone radio.
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (allowRingtone && hasPhoneService()) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (allowNotification) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (allowAlarm) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (allowShare) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
		case ABOUT_DIALOG_ID:
			dialog = DialogFactory.create(this);
			break;

		case TRACK_INFO_DIALOG_ID: {
			final LayoutInflater factory = LayoutInflater.from(this);
			// Kept in trackInfoView so that onPrepareDialog can fill it and onSaveInstanceState
			// can read its scroll offset; both dismiss paths get listeners bound to this activity.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DismissFlagClickListener(this))
					.setOnCancelListener(new DismissFlagCancelListener(this)).create();
			return dialog;
		}

		case GETTING_TRACK_INFO_DIALOG_ID: {
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new CancelTrackInfoListener(this));
			return dialog;
		}

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// The station menu is inflated first and then the default menu. Its refresh item is kept
		// only when needRefreshAction is set, and it is remembered so a pending spinner can be
		// attached now.
		final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		// The share provider gets its intent when the menu is built, so the intent reflects the
		// track at that moment.
		if (showShareAction) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider)item.getActionProvider();
				if (shareActionProvider != null) {
					shareActionProvider.setShareHistoryFileName("share_history.xml");
					final Intent shareIntent = createShareIntent();
					shareActionProvider.setShareIntent(shareIntent);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();

		// Cancels any running info fetch, allowing interruption, and drops the item it was for.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrackItem = null;

		audioService = null;

		// Release the background image
		if (backgroundImage != null) {
			// Detaches the background drawables from the image view before the reference is
			// dropped.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(final ListView l, final View v, final int position, final long id) {
		final int location = listOffset + position;
		if (location >= 0) {
			playTrack(location);
		}
		super.onListItemClick(l, v, position, id);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				final Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(i);
			}
			handled = true;
			break;

		case R.id.refresh: {
			// Saves the scroll position before expanding, so updateListAdapter can restore it when
			// the new playlist arrives.
			savePlaybackPosition();
			expandPlaylist();
			handled = true;
			break;
		}

		case R.id.share: {
			Intent i = createShareIntent();
			startActivity(i);
			handled = true;
			break;
		}

		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			handled = false; // Let the standard implementation handle the checkbox etc
			break;

		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			handled = false; // Let the standard implementation handle the checkbox etc
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			} else {
				handled = false;
			}
			break;

		case R.id.goto_current_track: {
			if (playlist != null) {
				final AudioService service = audioService;
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}

		default:
			handled = false;
			break;
		}
		// Unhandled items go to UiHelper and then to the superclass; the shuffle entries reach
		// both even though their mode was already applied.
		return handled || UiHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		super.onPause();

		// Saved on every pause, so a later updateListAdapter can restore the row and its offset.
		savePlaybackPosition();

		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Fills the dialog from the remembered fields. Each section's heading, line and text show
		// only when its text is non-empty, so the rows setTrackInfo blanked stay hidden.
		if (id == TRACK_INFO_DIALOG_ID) {
			if (showingTrackInfo && trackInfoView != null) {
				final TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					} else {
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}

				final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted rather than run now, so it runs on a later turn of the
							// message loop, after the new text has been set.
							scrollView.post(new Radio148085ScrollRunnable(this, scrollView));
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
			// This runs each time the progress dialog is shown, so each showing starts a new fetch
			// for pendingTrackItem.
			AudioItem item = pendingTrackItem;
			if (item != null) {
				if (item.getTrackType().isLiveStream()) {
					// Fetch the stream metadata, unless this stream already failed the same way
					if (isNewBadHtml(item.getUri())) {
						pendingTrackItem = item;

						Radio148085ItemListener callback = new Radio148085ItemListener(this, item);
						final MetadataFetchTask task = new MetadataFetchTask(callback);
						currentTask = task;
						task.execute(item.getUri());
					} else {
						showTrackInfo(item, StreamMetadata.empty());
					}
				} else {
					pendingTrackItem = item;

					final TrackInfoLoadedListener callback = new TrackInfoLoadedListener(this, item);
					if (item.isAsset()) {
						AssetTagTask task = new AssetTagTask(callback);
						currentTask = task;
						AssetFileDescriptor fd = null;
						try {
							String from = item.getUri();
							// Assets are opened relative to the playlist folder when one is set;
							// for example, folder radio and uri a.mp3 open radio/a.mp3.
							String playlistFolder = playlist != null ? playlist.getFolder() : null;
							if (playlistFolder != null && !"".equals(playlistFolder)) {
								from = playlistFolder + "/" + from;
							}
							fd = getAssets().openFd(from);
							task.execute(fd);
						} catch (IOException e) {
							// On failure the pending state is cleared and TrackInfoLoadedRunnable
							// is posted for the item without starting a task.
							e.printStackTrace();

							currentTask = null;
							pendingTrackItem = null;

							if (handler != null) {
								Runnable runnable = new TrackInfoLoadedRunnable(this, item);
								handler.post(runnable);
							}
						}
					} else {
						TagTask task = new TagTask(callback);
						currentTask = task;
						task.execute(item.getUri());
					}
				}
			} else {
				// Without a pending item, for example after recreation with nothing being fetched,
				// an error runnable is posted.
				if (handler != null) {
					Runnable runnable = new TrackInfoErrorRunnable(this);
					handler.post(runnable);
				}
			}
		}
	}

	/**
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are refreshed. An EXPANDED status re-runs the expansion, SAVED
		// reloads with a one-day limit (86,400,000 ms), and any other status does nothing.
		if (playlistExpandable) {
			ActivityTracker.onRestart();

			PlaylistStatus status = Radio148085_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		listState = savedInstanceState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (listState != null) {
			final ListView listView = getListView();
			listView.onRestoreInstanceState(listState);
			listState = null;
		}

		ActivityTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save current list view position
		listState = getListView().onSaveInstanceState();
		// The list state is stored in the field as well as in the bundle.
		outState.putParcelable("listState", listState);

		if (pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		outState.putString("LastBad7Html", lastBad7Html);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is saved only while the dialog is showing; otherwise onCreate reads
		// the default 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		ActivityTracker.onStart(this);

		UiHelper.updateActionBar(getSupportActionBar(), themeStyle);

		sourceType = PodcastPreferences.getSourceType(this);

		// Start the playback service
		if (!serviceBound && !serviceBinding) {
			// Binds with the START action and player type 3 unless a binding already exists or is
			// under way.
			serviceBinding = true;

			Intent svc = new Intent("com.caltavex.roc16.audio.action.START", null, this, AudioService.class);
			svc.putExtra("com.caltavex.roc16.extra.PLAYER_TYPE", 3);
			bindService(svc, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Listen to broadcasts from the audio service
		if (audioServiceReceiver == null) {
			// Each receiver is registered only when its field is null, which onStop restores after
			// unregistering, so each start pairs with one stop.
			IntentFilter filter = new IntentFilter("com.caltavex.roc16.broadcast.STATE_CHANGED");
			filter.addAction("com.caltavex.roc16.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.caltavex.roc16.broadcast.POSITION_CHANGED");
			filter.addAction("com.caltavex.roc16.broadcast.TRACK_CHANGED");
			filter.addAction("com.caltavex.roc16.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio148085$AudioServiceReceiver(this);
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Listen for set ringtone broadcasts
		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.caltavex.roc16.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.caltavex.roc16.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new Radio148085$SetRingtoneReceiver(this);
			if (setRingtoneReceiver != null) {
				registerReceiver(setRingtoneReceiver, filter);
			}
		}

		// Listen for playlist-changed messages
		if (playlistManagerReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.caltavex.roc16.Radio148085.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.caltavex.roc16.Radio148085.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.caltavex.roc16.Radio148085.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.caltavex.roc16.Radio148085.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.caltavex.roc16.Radio148085.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new Radio148085$PlaylistManagerReceiver(this);
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Returns at once until the service is available and holds this playlist.
		refreshNowPlaying();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saves unless the manager is already saving or expanding.
		if (playlistExpandable && !Radio148085_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}

		// Unbinds only when a bind was requested, then clears both flags so that onStart can bind
		// again.
		if (serviceBound || serviceBinding) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clearing the cached views forces fresh lookups and lets refreshNowPlaying set the title
		// again after a restart.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();

		ActivityTracker.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}
}
