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

/**
 * Station screen that lists the playlist and drives the shared AudioService by sending it start
 * intents. The three receivers are registered in onStart and dropped in onStop, so service updates
 * reach the UI only while the activity is started.
 */
public class Radio148084 extends SherlockListActivity implements View.OnClickListener {

	AudioService audioService;
	Playlist playlist;
	PendingFetch expandTask;
	Runnable progressRunnable = new ProgressUpdateRunnable(this);
	ClockUpdater clockUpdater = new ClockUpdater(new BlinkRunnable(this));
	SeekBar seekBar;
	TextView currentTimeView;
	private TextView trackTitleView;
	private ImageView backgroundImage;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	String statusText;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	AudioCacheService audioCacheService;
	boolean autoPlayPending;
	private View trackInfoView;
	LoadTask infoTask;

	/**
	 * Compared by isNewHtml against stream uris, and kept across recreation through the instance
	 * state. It is volatile so a value written on another thread is seen by the main thread.
	 */
	volatile String lastBad7Html;

	private boolean retainingConfig;
	private Radio148084CacheSyncTask cacheSyncTask;
	private boolean playlistExpandable;

	private static boolean themeManagerReady = true;
	private static ThemeHelper themeHelper = new ThemeHelper();
	/**
	 * -1 means the theme has not been read yet; onCreate fills it once.
	 */
	int themeId = -1;

	private AudioSourceType sourceType = AudioSourceType.STREAM;


	private Toast statusToast = null;

	boolean serviceBound = false;
	private boolean bindRequested = false;
	private Radio148084$AudioServiceReceiver audioServiceReceiver;
	private Radio148084$SetRingtoneReceiver ringtoneReceiver;
	private Radio148084$PlaylistManagerReceiver playlistReceiver;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;

	private boolean needRefreshAction;
	private boolean refreshPending;
	private MenuItem refreshMenuItem;
	private boolean showShareAction = false;

	boolean timeVisible = false;

	boolean showingTrackInfo;
	boolean cacheServiceBound;

	/*
	 * Offset added to list positions to get playlist positions
	 */
	private int positionOffset;

	/**
	 * Created on the main thread, so runnables posted here run there even when they are posted
	 * from a background task callback.
	 */
	private final Handler uiHandler = new Handler();

	/**
	 * Stays -1 if the window manager returns no default display.
	 */
	private int displayRotation = -1;

	/**
	 * Constructs the "listening to" text for an item. With a title, the
	 * format is "Title (Artist, Album, Year)", leaving out the parts that
	 * aren't available, followed by the uri if the item shows it. Without
	 * a title, the uri is used.
	 */
	private String buildNowPlayingText(AudioItem aItem) {
		// Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)". With
		// none of the three, the parentheses are left out.
		String sTitle = "";
		if ( aItem != null ) {
			sTitle = aItem.getTitle();
			if ( sTitle != null && sTitle.length() > 0 ) {
				String sArtist = aItem.getArtist();
				String sAlbum = aItem.getAlbum();
				String sYear = aItem.getYear();
				boolean haveArtist = sArtist != null && sArtist.length() > 0;
				boolean haveAlbum = sAlbum != null && sAlbum.length() > 0;
				boolean haveYear = sYear != null && sYear.length() > 0;
				if ( haveArtist || haveAlbum || haveYear ) {
					sTitle += " (";
					if ( haveArtist ) {
						sTitle += sArtist;
						if ( haveAlbum ) {
							sTitle += ", " + sAlbum;
						}
						if ( haveYear ) {
							sTitle += ", " + sYear;
						}
					} else if ( haveAlbum ) {
						sTitle += sAlbum;
						if ( haveYear ) {
							sTitle += ", " + sYear;
						}
					} else if ( haveYear ) {
						sTitle += sYear;
					}
					sTitle += ")";
				}
				if ( aItem.hasPublicUri() ) {
					// sTitle is never empty in this branch, so a single space always separates it
					// from the uri.
					if ( sTitle.length() > 0 ) {
						sTitle += " ";
					}
					sTitle += aItem.getUri();
				}
			} else {
				// Without a title, the uri is shown even when hasPublicUri is false.
				String sFilename = aItem.getUri();
				if ( sFilename != null && sFilename.length() > 0 ) {
					sTitle = aItem.getUri();
				} else {
					sTitle = "";
				}
			}
		} else {
			sTitle = "";
		}
		// A null item, or one with no title and no uri, still passes an empty string through the
		// listening_to format.
		return getString(R.string.listening_to, sTitle);
	}

	/**
	 * Set the specified item as ringtone, notification sound or alarm sound
	 */
	private void setAsRingtone(int aPosition, int aType) {
		// Checks run in this order: storage mounted, playlist present, valid index, not a stream,
		// and telephony for TYPE_RINGTONE. Each failure shows a long toast, and SetRingtoneService
		// starts only when all of them pass.
		String sStorageState = Environment.getExternalStorageState();
		// aType must be TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, because the toast paths
		// format it with getRingtoneTypeName, which throws IllegalArgumentException for any other
		// value.
		if ( Environment.MEDIA_MOUNTED.equals(sStorageState) ) {
			if ( playlist != null ) {
				// isValidIndex guards getItem, so an out-of-range position ends in the "could not
				// get selected item" toast.
				AudioItem item = playlist.isValidIndex(aPosition) ? playlist.getItem(aPosition) : null;
				if ( item != null ) {
					if ( item.getTrackType().isLiveStream() ) {
						// Unable to set live stream as ringtone
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(aType)), Toast.LENGTH_LONG).show();
					} else {
						/*
						 * Without telephony we can't set a ringtone.
						 */
						if ( !hasTelephony() && aType == RingtoneManager.TYPE_RINGTONE ) {
							// Unable to set ringtone when there's no telephony
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							// Set ringtone using service
							Intent intent = new Intent(this, SetRingtoneService.class);
							// The item travels as a Parcelable extra, and these three extra names
							// are the ones the service has to read back.
							intent.putExtra("com.caltavex.roc16.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.caltavex.roc16.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.caltavex.roc16.SetRingtoneService.RINGTONE_TYPE", aType);
							startService(intent);
						}
					}
				} else {
					// Unable to identify specified item in playlist
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				// Unable to set ringtone; no playlist
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// Unable to set ringtone; no external storage
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(aType)), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Asks the playlist manager to load the saved playlist, if it is not
	 * older than the given age.
	 */
	private void loadPlaylist(long aMaxAgeMillis) {
		// The reply arrives as a PlaylistManager broadcast handled by PlaylistManagerReceiver,
		// where NOT_LOADED leads to expandPlaylist. The file name must match the one used by
		// savePlaylist and expandPlaylist.
		Intent intent = new Intent("com.caltavex.roc16.Radio148084.PlaylistManager.action.LOAD", null, this, Radio148084_PlaylistManager.class);
		intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME", "Radio148084_playlist.json");
		intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.MAX_AGE_MILLISECS", aMaxAgeMillis);
		startService(intent);
	}

	/**
	 * The first call installs a PlaylistAdapter. Later calls hand the new playlist to the existing
	 * adapter, which is assumed to be a PlaylistAdapter. A null list view does nothing.
	 */
	void refreshListAdapter(ListView aListView) {
		if ( aListView != null ) {
			if ( getListAdapter() == null ) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio148084);
				setListAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if ( adapter != null ) {
					adapter.setPlaylist(playlist);
				}
			}

			/*
			 * Restore saved selection
			 */
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if ( preferences != null ) {
				// These keys are written by savePlaylistState to the activity's private
				// preferences. With nothing saved, both default to 0, which is the top of the
				// list.
				int listIndex = preferences.getInt("listIndex", 0);
				int listTop = preferences.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}

			/*
			 * Start the first track if the audio service is stopped, or paused
			 * with another playlist.
			 */
			if ( autoPlayPending && playlist != null && audioService != null ) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||, so playback starts when the service has no track, or
				// when it is playing or paused on a different playlist. A track of this playlist is
				// left as it is.
				if ( audioService.isIdle() || audioService.isActive() && !samePlaylist ) {
					playTrack(0);
				}
				// This is one-shot: it is cleared after the first attempt so later adapter
				// refreshes never restart playback.
				autoPlayPending = false;
			}
		}
	}

	void scheduleMetadataUpdate(final AudioItem anItem, final StreamMetadata aMetadata) {
		// Clearing infoTask and trackInfoItem marks the fetch as finished. onSaveInstanceState
		// then no longer stores the item, and a recreated activity won't fetch it again.
		infoTask = null;
		trackInfoItem = null;
		if ( uiHandler != null ) {

			// Posting moves the update onto the main thread, so this method may be called from a
			// task callback.
			uiHandler.post(new Radio148084TrackInfoReadyRunnable(this, anItem, aMetadata));
		}
	}

	/*
	 * Fill the track info fields from the item and its stream metadata
	 */
	void updateTrackInfo(AudioItem anItem, StreamMetadata aMetadata) {
		// This is an identity comparison: only the shared StreamMetadata.empty() instance takes
		// the no-metadata branch. anItem must not be null in either branch.
		if ( aMetadata != null && aMetadata != StreamMetadata.empty() ) {
			String sNewline = System.getProperty("line.separator");
			if ( aMetadata.getSongTitle().length() > 0 ) {
				// Example: item title "Radio X" with stream title "Song" gives "Radio X", a blank
				// line, then "Song".
				trackInfoTitle = anItem.getTitle() + sNewline + sNewline + aMetadata.getSongTitle();
			} else {
				trackInfoTitle = anItem.getTitle();
			}
			// A non-zero stream status reads as online. The listener counts, peak, maximum and
			// bitrate follow, one per line.
			trackInfoShoutcast = new StringBuilder()
			.append(aMetadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline)).append(sNewline)
			.append(getString(R.string.metadata_current_listeners,
					aMetadata.getCurrentListeners(), aMetadata.getUniqueListeners())).append(sNewline)
			.append(getString(R.string.metadata_peak_listeners, aMetadata.getPeakListeners())).append(sNewline)
			.append(getString(R.string.metadata_max_listeners, aMetadata.getMaxListeners())).append(sNewline)
			.append(getString(R.string.metadata_bitrate, aMetadata.getBitrate()))
			.toString();
		} else {
			trackInfoTitle = anItem.getTitle();
			trackInfoShoutcast = "";
		}
		// Artist, album and year are always cleared here, so onPrepareDialog hides those rows for
		// every item filled this way.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = anItem.getDescription();
	}

	/*
	 * Returns true if the given uri differs from the last one
	 * whose metadata could not be read.
	 */
	boolean isNewHtml(String aHtml) {
		// A null uri never counts as new. When the field is null, every non-null uri counts as
		// new.
		return aHtml != null && !aHtml.equals(lastBad7Html);
	}

	/**
	 * Show Play or Pause based on player state
	 * 
	 * @param aIsPlaying	true if the player is playing
	 */
	void updatePlayPauseButtons(boolean aIsPlaying) {

		/*
		 * Show Pause if player is playing from this playlist, otherwise show Play
		 */
		boolean shouldShowPause = aIsPlaying && isPlayingFromPlaylist() ? true : false;

		// The buttons are looked up lazily and may be missing from the layout. At most one of Play
		// and Pause is visible, and Pause shows only while playing from this playlist.
		if ( playButton == null ) {
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if ( playButton != null ) {
			if ( shouldShowPause ) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if ( pauseButton == null ) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if ( pauseButton != null ) {
			if ( shouldShowPause ) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/*
	 * Whether the audio cache holds a file for the given uri
	 */
	boolean isCached(String aUri) {
		// Returns false for a null or empty uri, or while the cache service is not connected.
		// Otherwise it is true only if the cache file exists at the time of the call.
		return audioCacheService != null && aUri != null && aUri.length() > 0
				&& new File(audioCacheService.getFilePath(aUri)).exists();
	}

	/**
	 * Called when the user selects a new shuffle mode
	 * 
	 * @param aPlaylistMode		sequential or shuffle
	 * @param aToast			if not null, will be displayed as a Toast message
	 */
	private void setPlaylistMode(PlaylistMode aPlaylistMode, String aToast) {
		// This playlist and the service's playlist may be different objects, so the mode is set on
		// both.
		if ( playlist != null ) {
			playlist.setPlaylistMode(aPlaylistMode);
		}

		/*
		 * Also change the mode of the playlist the audio service uses
		 */ 
		Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
		if ( currentPlaylist != null ) {
			currentPlaylist.setPlaylistMode(aPlaylistMode);
		}

		/*
		 * Save mode preference
		 */
		SharedPreferences preferences = getSharedPreferences("com.caltavex.roc16.AudioActivity", Context.MODE_PRIVATE);
		if ( preferences != null ) {
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null ) {
				// The mode is stored as the enum name, and commit() writes synchronously on the
				// calling thread.
				editor.putString("PLAYLIST_MODE", aPlaylistMode.name());
				editor.commit();
			}
		}

		if ( aToast != null && aToast.length() > 0 ) {
			showToast(aToast);
		}
	}

	/**
	 * Called when the user selects a new repeat menu item
	 * 
	 * @param aRepeatMode	whether to repeat current track, all tracks, or not at all
	 * @param aToast		if not null, will be displayed as a Toast message
	 */
	private void setRepeatMode(RepeatMode aRepeatMode, String aToast) {
		if ( audioService != null ) {
			// As with the playlist mode, the service and this playlist are set separately because
			// they may hold different objects.
			audioService.setRepeatMode(aRepeatMode);
		}

		if ( playlist != null ) {
			playlist.setRepeatMode(aRepeatMode);
		}

		/*
		 * Save mode preference
		 */
		SharedPreferences preferences = getSharedPreferences("com.caltavex.roc16.AudioActivity", Context.MODE_PRIVATE);
		if ( preferences != null ) {
			SharedPreferences.Editor editor = preferences.edit();
			if ( editor != null ) {
				// This uses the same preferences file as PLAYLIST_MODE, and the mode is stored as
				// the enum name.
				editor.putString("REPEAT_MODE", aRepeatMode.name());
				editor.commit();
			}
		}

		if ( aToast != null && aToast.length() > 0 ) {
			showToast(aToast);
		}
	}

	/**
	 * aPosition is used both as the playlist index and as the adapter position, so the two must
	 * line up. A list adapter must already be set, because getListAdapter() is not null-checked.
	 */
	void playTrack(int aPosition) {
		if ( playlist != null ) {
			playlist.setCurrentIndex(aPosition);
		}
		AudioItem item = (AudioItem) getListAdapter().getItem(aPosition);
		if ( item != null ) {
			if ( audioService != null ) {
				/*
				 * Set the audio service playlist before starting it. Otherwise,
				 * the audio service will start with whatever playlist it was
				 * using when it last paused or stopped.
				 */
				audioService.setPlaylist(playlist);
				audioService.refreshPlaylist();
				audioService.setAutoPlay(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// The service receives an index, not the item, so the playlist synced above must
				// be the one that index refers to.
				intent.putExtra("com.caltavex.roc16.extra.TRACK_INDEX", aPosition);
				startService(intent);

				/*
				 * Clear the title view so updateNowPlaying sets the new title
				 */
				trackTitleView = null;

				/*
				 * Update now playing string if necessary
				 */
				if (!serviceBound ) {
					// bindRequested stops onStart from binding a second time while this bind is
					// pending. The play intent also serves as the bind intent.
					bindRequested = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					// The title is written again because trackTitleView was just cleared, and
					// updateNowPlaying only writes it while that view is null.
					updateNowPlaying();
				}
			}
		}
	}

	/*
	 * Show a toast. If a toast was already created, just change its text.
	 */
	private void showToast(String aMessage) {
		if ( aMessage != null && aMessage.length() > 0 ) {
			// One Toast is reused, so a new message replaces the shown text instead of queueing
			// behind it. Null or empty messages are ignored.
			if ( statusToast == null ) {
				int duration = Toast.LENGTH_SHORT;
				statusToast = Toast.makeText(this, "", duration);
			}
			if ( statusToast != null ) {
				statusToast.setText(aMessage);
				statusToast.show();
			}
		}
	}

	/*
	 * Update time text view.
	 */
	void setTimeText(String aText) {
		if ( currentTimeView == null ) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if ( currentTimeView != null ) {
			currentTimeView.setText(aText);
		}
	}

	/**
	 * Get localized ringtone type name
	 */
	private String getRingtoneTypeName(int aType) {
		String sName;
		switch (aType) {
		case RingtoneManager.TYPE_RINGTONE:
			sName = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			sName = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			sName = getString(R.string.alarm_sound);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + aType);
		}
		return sName;
	}

	@Override
	public void onClick(View aView) {
		// Null views are ignored, and ids not listed here do nothing.
		if ( aView != null ) {
			int viewId = aView.getId();
			if ( viewId == R.id.play ) {
				/*
				 * User clicked PLAY button on controls.
				 */
				if ( audioService != null ) {
					/*
					 * Set the audio service playlist before starting it. Otherwise,
					 * the audio service will start with whatever playlist it was
					 * using when it last paused or stopped.
					 */
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Playback starts at the playlist's current index, or at 0 when there is no
					// playlist.
					intent.putExtra("com.caltavex.roc16.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					// This is the same PLAYER_TYPE value as the bind intent in onStart.
					intent.putExtra("com.caltavex.roc16.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			} else if ( viewId == R.id.pause ) {
				/*
				 * User clicked PAUSE button on controls.
				 */
				if ( audioService != null ) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if ( viewId == R.id.stop ) {
				/*
				 * User clicked STOP button on controls
				 */
				if ( audioService != null ) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if ( viewId == R.id.prev ) {
				// When the service holds this playlist, Prev and Next go to the service. Otherwise
				// only the playlist's current index moves and the list redraws, without starting
				// playback.
				if ( isPlayingFromPlaylist() ) {
					/*
					 * If service is currently playing from playlist, pass the prev intent to the service.
					 */
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else if ( playlist != null ) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if ( viewId == R.id.next ) {
				if ( isPlayingFromPlaylist() ) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else if ( playlist != null ) {
					/*
					 * Use manual mode to move to next track.
					 */
					playlist.next(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if ( adapter != null ) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

			} else if ( viewId == R.id.indicator_shuffle_box ) {
				if ( getPlaylistMode() == PlaylistMode.SEQUENTIAL ) {
					setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if ( viewId == R.id.indicator_repeat_box ) {
				switch (playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF) {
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
	public boolean onContextItemSelected(android.view.MenuItem aItem) {
		// Each menu item carries the adapter position as its item id and the action as its group
		// id, as set in onCreateContextMenu. An id of -1 and unknown groups go to the superclass,
		// and every listed group reports handled even when it did nothing.
		boolean handled;
		int nItemId = aItem.getItemId();
		if ( nItemId != -1 ) {
			/*
			 * Add position offset when translating adapter position to actual
			 * position in playlist
			 */
			int nPosition = positionOffset + nItemId;

			/*
			 * Group ID will be the action we wish to perform.
			 */
			int nGroupId = aItem.getGroupId();
			switch (nGroupId) {
			case 1:	// set as ringtone
				// The enabled flags are checked again here, as well as when the menu is built.
				if ( ringtoneEnabled ) {
					setAsRingtone(nPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:	// set as notification sound
				if ( notificationEnabled ) {
					setAsRingtone(nPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:	// set as alarm sound
				if ( alarmEnabled ) {
					setAsRingtone(nPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:	// share
				if ( shareEnabled ) {
					Intent sendIntent = null;
					if ( playlist != null ) {
						// The position comes from a menu that onCreateContextMenu builds only for
						// valid indexes.
						AudioItem item = playlist.getItem(nPosition);
						if ( item != null ) {
							String sText = buildNowPlayingText(item);
							if ( sText.length() == 0 ) {
								sText = getString(R.string.listening_to, UiHelper.getStationName(this, themeId));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, sText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if ( sendIntent != null ) {
						startActivity(sendIntent);
					}
				}
				break;
			case 6:	// track info
				if ( playlist != null ) {
					AudioItem item = playlist.getItem(nPosition);
					if ( item != null ) {
						item.getTrackType().isLiveStream();
						// trackInfoItem must be set before showDialog(3), because onPrepareDialog
						// reads it to start the fetch.
						trackInfoItem = item;
						showDialog(3);
					}
				}
				break;
			case 11:	// download and play
				if ( playlist != null ) {
					AudioItem item = playlist.getItem(nPosition);
					// Streams and non-downloadable items are skipped silently. Without a connected
					// cache service, the request goes as an intent on the application context.
					// Here, both the last argument and AUTOPLAY ask for playback after the
					// download.
					if ( item != null && item.isDownloadable() && !item.getTrackType().isLiveStream() ) {
						if ( audioCacheService != null ) {
							audioCacheService.download(item.getUri(), false, true);
						} else {
							Intent intent = new Intent("com.caltavex.roc16.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.caltavex.roc16.extra.FROM_URI", item.getUri());
							intent.putExtra("com.caltavex.roc16.extra.AUTOPLAY", true);
							startService(intent);
						}
					}
				}
				break;
			case 12:	// download without playing
				if ( playlist != null ) {
					AudioItem item = playlist.getItem(nPosition);
					// This works like download-and-play, except the file is not played after
					// downloading.
					if ( item != null && item.isDownloadable() && !item.getTrackType().isLiveStream() ) {
						if ( audioCacheService != null ) {
							audioCacheService.download(item.getUri(), false, false);
						} else {
							Intent intent = new Intent("com.caltavex.roc16.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.caltavex.roc16.extra.FROM_URI", item.getUri());
							intent.putExtra("com.caltavex.roc16.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:	// stop download
				// Cancelling needs the connected cache service; without it, nothing happens.
				if ( playlist != null && audioCacheService != null ) {
					AudioItem item = playlist.getItem(nPosition);
					if ( item != null ) {
						audioCacheService.cancelDownload(item.getUri());
					}
				}
				break;
			case 14:	// play
				// Groups 14 and 15 both play the track.
				playTrack(nPosition);
				break;
			case 15:	// play
				playTrack(nPosition);
				break;
			case 16:	// pause
				// Pause and stop act only when the service holds this playlist and is on the
				// chosen index.
				if ( audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(nPosition) ) {
					audioService.refreshPlaylist();
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 17:	// stop
				if ( audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(nPosition) ) {
					audioService.refreshPlaylist();
					audioService.setAutoPlay(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case 18:	// remove from cache
				if ( audioService != null && playlist != null ) {
					boolean removed;
					// If the service is on this item, its media is released before the cache value
					// is reset to 0. In that case the item counts as removed even without a cache
					// service.
					if ( playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(nPosition) ) {
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						audioService.releasePlayer();
						if ( audioCacheService != null ) {
							audioCacheService.setItemValue(playlist.getItemUri(nPosition), 0);
						}
						removed = true;
					} else if ( audioCacheService != null ) {
						audioCacheService.setItemValue(playlist.getItemUri(nPosition), 0);
						removed = true;
					} else {
						removed = false;
					}

					/*
					 * Update onscreen icons if item was removed
					 */
					if ( removed ) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if ( adapter != null ) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:	// delete cached file
				// Without a connected cache service, the delete request goes as an intent to
				// AudioCacheService.
				if ( playlist != null ) {
					AudioItem item = playlist.getItem(nPosition);
					if ( item != null ) {
						if ( audioCacheService != null ) {
							audioCacheService.deleteCachedFile(item.getUri());
						} else {
							Intent intent = new Intent("com.caltavex.roc16.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.caltavex.roc16.extra.FROM_URI", item.getUri());
							startService(intent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(aItem);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(aItem);
		}

		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);

		/*
		 * Inflate radio playback controls
		 */
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if ( stub != null ) {
			int layout = R.layout.radio_controls;
			stub.setLayoutResource(layout);
			// With View.NO_ID, the inflated view keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			View view = stub.inflate();
			if ( view == null ) {
				stub.setVisibility(View.GONE);
			} else {
				/*
				 * Set title color
				 */
				TextView titleText = (TextView) view.findViewById(R.id.track_title);
				if ( titleText != null ) {
					// An unparsable color leaves the layout's own text color in place.
					try {
						titleText.setTextColor(ColorParser.parse("#bebebe"));
					} catch (IllegalArgumentException e) {
						// Ignore
					}
				}
			}
		}

		/*
		 * Set onClick listener for Play, Pause and Stop buttons
		 */
		if ( playButton == null ) {
			playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if ( playButton != null ) {
			playButton.setOnClickListener(this);
		}
		if ( pauseButton == null ) {
			pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if ( pauseButton != null ) {
			pauseButton.setOnClickListener(this);
		}
		if ( stopButton == null ) {
			stopButton = (ImageButton) this.findViewById(R.id.stop);
		}
		if ( stopButton != null ) {
			stopButton.setOnClickListener(this);
		}

		// The theme is read only once; a themeId already set is kept.
		if ( themeId == -1 ) {
			themeId = UiHelper.getThemeId(this);
		}

		/*
		 * Style the ActionBar
		 */
		ActionBar actionBar = getSupportActionBar();
		if ( actionBar != null ) {
			UiHelper.setupActionBar(actionBar, false, themeHelper.getTheme(this, "classic"));
			UiHelper.applyTheme(this, actionBar, themeId);
		}

		ListView listView = getListView();
		// The list is the only view registered, so onCreateContextMenu can cast its menu info to
		// AdapterContextMenuInfo.
		registerForContextMenu(listView);

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if ( backgroundImage != null ) {
			BackgroundImageHelper.setImage(backgroundImage, getResources(), R.drawable.radio148084_background_image);
		}

		/*
		 * Add frosting background so text is legible over the background image
		 */
		View frostingLayout = findViewById(R.id.background_frosting);
		if ( frostingLayout != null ) {
			frostingLayout.setBackgroundColor(0x7F333333);	// aarrggbb
		}

		boolean needInitialLoad = false;
		if ( savedInstanceState != null ) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBad7Html = savedInstanceState.getString("LastBad7Html");
			@SuppressWarnings("unused")
			String sDebug = "got mLastBad7Html: " + lastBad7Html;
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A reload is needed if track info was being fetched or shown when the activity was
			// destroyed.
			needInitialLoad = trackInfoItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			// Defaults to 0 when no scroll position was saved, which happens when the dialog was
			// not showing.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			/*
			 * Restore status text
			 */
			statusText = savedInstanceState.getString("StatusText");
			if ( statusText != null ) {
				// This also looks up the title view and stores the text in statusText again.
				setTrackTitle(statusText);
			}

			// Restore refresh action state
			refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		autoPlayPending = false;

		/*
		 * Load or build the playlist unless the playlist manager is
		 * already loading or expanding it.
		 */
		if ( !Radio148084_PlaylistManager.isLoadingOrExpanding(this) ) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio148084_track_types, R.array.Radio148084_track_files);
			if ( playlistExpandable ) {
				/*
				 * Show the refresh action
				 */
				needRefreshAction = true;

				/*
				 * Load saved playlist, if it exists and isn't stale.
				 */
				long MILLISECONDS_PER_DAY = 24 * 60 * 60 * 1000;	// 1000 ms/s * 60 s/m * 60m/h * 24h/d
				// 24*60*60*1000 = 86,400,000 ms, well inside int range, so the int multiplication
				// does not overflow before widening to long. A maximum age of 0 is requested while
				// track info was shown or being fetched; otherwise a saved copy up to a day old is
				// accepted.
				loadPlaylist(showingTrackInfo || needInitialLoad ? 0 : MILLISECONDS_PER_DAY);

				/*
				 * PlaylistManagerReceiver fills the list once the playlist is loaded.
				 */
			} else {
				/*
				 * Build the playlist from resources and show it right away.
				 */
				playlist = new PlaylistExpander(this)
				.setPath("Radio148084/radio_playlist_541300_554039_148084").setResources(this, R.array.Radio148084_track_files, R.array.Radio148084_track_titles, R.array.Radio148084_track_descriptions, R.array.Radio148084_track_types)
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlaylistMode(getPlaylistMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwner(this.getClass().getName())
				.build();

				// A non-expandable playlist is built synchronously from resources and shown at
				// once.
				refreshListAdapter(listView);
			}
		} else {
			if ( savedInstanceState == null ) {
				// On a fresh start the flags are computed here. After recreation, the values
				// restored from the bundle are kept.
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio148084_track_types, R.array.Radio148084_track_files);
				this.needRefreshAction = playlistExpandable;
			}

			/*
			 * Show progress if the playlist is being expanded
			 */
			if ( Radio148084_PlaylistManager.isExpanding(this) ) {
				// Progress is either shown now or marked pending until the refresh menu item
				// exists.
				showRefreshProgress();
			}
		}

		/*
		 * Bind this activity's volume control keys to the audio stream
		 */
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

		AppSetup.init(this);

		/*
		 * Get initial display rotation
		 */
		WindowManager windowMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowMgr.getDefaultDisplay();
		if ( display != null ) {
			// Stays -1 if no display is returned.
			displayRotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu aMenu, View aView, ContextMenu.ContextMenuInfo aMenuInfo) {
		super.onCreateContextMenu(aMenu, aView, aMenuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) aMenuInfo;

		/*
		 * Add position offset when translating adapter position to playlist
		 * position
		 */
		int nPosition = info.position + positionOffset;

		/*
		 * Only show context menu for valid playlist positions
		 */
		boolean bShowContextMenu = false;
		if ( playlist != null ) {
			if ( playlist.isValidIndex(nPosition) ) {
				bShowContextMenu = true;
			}
		}
		if (bShowContextMenu ) {
			AudioItem item = playlist.getItem(nPosition);
			if ( item != null ) {
				aMenu.setHeaderTitle(item.getTitle());
				// The item id is the adapter position. onContextItemSelected adds positionOffset,
				// so it must not be added here as well.
				aMenu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				aMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			/*
			 * Add menu items
			 */
			if ( ringtoneEnabled && hasTelephony() ) {
				// The ringtone entry needs telephony as well as its flag; notification and alarm
				// need only their flags.
				aMenu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if ( notificationEnabled ) {
				aMenu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
				
			}
			if ( alarmEnabled ) {
				aMenu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if ( shareEnabled ) {
				aMenu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int aId) {
		Dialog dialog;
		// These are managed dialogs: each id is created once and then reused, and onPrepareDialog
		// runs before every showing.
		switch (aId) {
		case 0:
			dialog = DialogFactory.create(this);
			break;
		case 2:	// track info
			LayoutInflater factory = LayoutInflater.from(this);
			// The view is kept in a field so onPrepareDialog can fill it and onSaveInstanceState
			// can read its scroll position.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.track_info_dialog_title)
			.setView(trackInfoView)
			.setPositiveButton(android.R.string.ok, new DismissClickListener(this))
			.setOnCancelListener(new DismissCancelListener(this))
			.create();
			break;
		case 3:	// getting track info
			// This dialog is indeterminate, and cancelling it goes to CancelTaskListener.
			ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new CancelTaskListener(this));
			break;
		default:
			dialog = super.onCreateDialog(aId);
			break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		/*
		 * Set share intent
		 */
		if ( showShareAction ) {
			MenuItem item = menu.findItem(R.id.share);
			if ( item != null ) {
				ShareActionProvider actionProvider = (ShareActionProvider) item.getActionProvider();
				if ( actionProvider != null ) {
					actionProvider.setShareHistoryFileName("share_history.xml");
					Intent intent = createShareIntent();
					actionProvider.setShareIntent(intent);
				}
			}
		} else {
			// The share item is removed unless showShareAction is set.
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		/*
		 * Get a reference to the refresh menu item if using it
		 */
		if (needRefreshAction ) {
			// refreshMenuItem exists only from this point on. Progress requested earlier was
			// stored in refreshPending and is shown now.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if ( refreshPending ) {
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

		// The running info task is cancelled with interruption, and the pending item is dropped.
		if ( infoTask != null ) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		if ( backgroundImage != null ) {
			// Dropping both drawables releases the background image held by this view.
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onListItemClick(ListView aListView, View aView, int aPosition, long aId) {
		// Negative playlist positions are ignored, but the click still reaches the superclass.
		if (aPosition + positionOffset >= 0 ) {
			playTrack(aPosition + positionOffset);
		}
		super.onListItemClick(aListView, aView, aPosition, aId);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem aItem) {
		boolean retVal = false;

		switch (aItem.getItemId()) {
		case R.id.stop:
			if ( audioService != null ) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			retVal = true;
			break;
		case R.id.refresh:
			// List scroll and player state are saved before the playlist is rebuilt.
			savePlaylistState();
			expandPlaylist();
			retVal = true;
			break;
		case R.id.share:
			startActivity(createShareIntent());
			retVal = true;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaylistMode.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			// Repeat items count as handled only when a playlist exists. Otherwise they fall
			// through to UiHelper and the superclass.
			if ( playlist != null ) {
				setRepeatMode(RepeatMode.OFF, null);
				retVal = true;
			}
			break;
		case R.id.repeat_mode_single:
			if ( playlist != null ) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				retVal = true;
			}
			break;
		case R.id.repeat_mode_all:
			if ( playlist != null ) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				retVal = true;
			}
			break;
		case R.id.goto_current_track:
			if ( playlist != null ) {
				AudioService service = audioService;
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			retVal = true;
			break;
		}

		// Because of short-circuiting, UiHelper and the superclass see only items not handled
		// above.
		return retVal || UiHelper.handleOptionsItem(this, aItem) || super.onOptionsItemSelected(aItem);
	}

	@Override
	protected void onPause() {
		ActivityTracker.onPause(this);

		super.onPause();

		/*
		 * Save selection when user leaves
		 */
		savePlaylistState();

		// onRetainNonConfigurationInstance sets this again, so it is true only from that call
		// until the next pause.
		this.retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int aId, Dialog aDialog) {
		super.onPrepareDialog(aId, aDialog);
		if ( aId == 2 ) {
			// Rows are filled only while showingTrackInfo is set. Each section's heading, line and
			// text show together, or hide together when the value is null or empty.
			if ( showingTrackInfo && trackInfoView != null ) {
				TextView trackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
				if ( trackTitle != null ) {
					if ( trackInfoTitle != null && trackInfoTitle.length() > 0 ) {
						trackTitle.setText(trackInfoTitle);
					} else {
						trackTitle.setText(getString(R.string.track_has_no_title));
					}
				}

				View trackHeading = trackInfoView.findViewById(R.id.artist_heading);
				View trackUnderline = trackInfoView.findViewById(R.id.artist_line);
				TextView trackArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ( trackInfoArtist != null && trackInfoArtist.length() > 0 ) {
					if ( trackHeading != null ) {
						trackHeading.setVisibility(View.VISIBLE);
					}
					if ( trackUnderline != null ) {
						trackUnderline.setVisibility(View.VISIBLE);
					}
					if ( trackArtist != null ) {
						trackArtist.setText(trackInfoArtist);
						trackArtist.setVisibility(View.VISIBLE);
					}
				} else {
					/*
					 * Hide heading, line and text when there is no artist.
					 */
					if ( trackHeading != null ) {
						trackHeading.setVisibility(View.GONE);
					}
					if ( trackUnderline != null ) {
						trackUnderline.setVisibility(View.GONE);
					}
					if ( trackArtist != null ) {
						trackArtist.setVisibility(View.GONE);
					}
				}

				trackHeading = trackInfoView.findViewById(R.id.album_heading);
				trackUnderline = trackInfoView.findViewById(R.id.album_line);
				TextView trackAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ( trackInfoAlbum != null && trackInfoAlbum.length() > 0 ) {
					if ( trackHeading != null ) {
						trackHeading.setVisibility(View.VISIBLE);
					}
					if ( trackUnderline != null ) {
						trackUnderline.setVisibility(View.VISIBLE);
					}
					if ( trackAlbum != null ) {
						trackAlbum.setText(trackInfoAlbum);
						trackAlbum.setVisibility(View.VISIBLE);
					}
				} else {
					/*
					 * Hide heading, line and text when there is no album.
					 */
					if ( trackHeading != null ) {
						trackHeading.setVisibility(View.GONE);
					}
					if ( trackUnderline != null ) {
						trackUnderline.setVisibility(View.GONE);
					}
					if ( trackAlbum != null ) {
						trackAlbum.setVisibility(View.GONE);
					}
				}

				trackHeading = trackInfoView.findViewById(R.id.year_heading);
				trackUnderline = trackInfoView.findViewById(R.id.year_line);
				TextView trackYear = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ( trackInfoYear != null && trackInfoYear.length() > 0 ) {
					if ( trackHeading != null ) {
						trackHeading.setVisibility(View.VISIBLE);
					}
					if ( trackUnderline != null ) {
						trackUnderline.setVisibility(View.VISIBLE);
					}
					if ( trackYear != null ) {
						trackYear.setText(trackInfoYear);
						trackYear.setVisibility(View.VISIBLE);
					}
				} else {
					/*
					 * Hide heading, line and text when there is no year.
					 */
					if ( trackHeading != null ) {
						trackHeading.setVisibility(View.GONE);
					}
					if ( trackUnderline != null ) {
						trackUnderline.setVisibility(View.GONE);
					}
					if ( trackYear != null ) {
						trackYear.setVisibility(View.GONE);
					}
				}

				/*
				 * Show Shoutcast value, if any
				 */
				trackHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				trackUnderline = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView trackShoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ( trackInfoShoutcast != null && trackInfoShoutcast.length() > 0 ) {
					if ( trackHeading != null ) {
						trackHeading.setVisibility(View.VISIBLE);
					}
					if ( trackUnderline != null ) {
						trackUnderline.setVisibility(View.VISIBLE);
					}
					if ( trackShoutcast != null ) {
						trackShoutcast.setText(trackInfoShoutcast);
						trackShoutcast.setVisibility(View.VISIBLE);
					}
				} else {
					/*
					 * Hide heading, line and text when there is no Shoutcast value.
					 */
					if ( trackHeading != null ) {
						trackHeading.setVisibility(View.GONE);
					}
					if ( trackUnderline != null ) {
						trackUnderline.setVisibility(View.GONE);
					}
					if ( trackShoutcast != null ) {
						trackShoutcast.setVisibility(View.GONE);
					}
				}

				/*
				 * Add description at end and restore the scroll position
				 */
				trackHeading = trackInfoView.findViewById(R.id.description_heading);
				trackUnderline = trackInfoView.findViewById(R.id.description_line);
				TextView trackDescription = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ( trackInfoDescription != null && trackInfoDescription.length() > 0 ) {
					if ( trackHeading != null ) {
						trackHeading.setVisibility(View.VISIBLE);
					}
					if ( trackUnderline != null ) {
						trackUnderline.setVisibility(View.VISIBLE);
					}
					if ( trackDescription != null ) {
						trackDescription.setText(trackInfoDescription);
						trackDescription.setVisibility(View.VISIBLE);
						ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if ( scrollView != null ) {
							// The scroll is posted so it runs after the view has been laid out
							// with its new text.
							scrollView.post(new ScrollToPositionRunnable(this, scrollView));
						}
					}
				} else {
					if ( trackHeading != null ) {
						trackHeading.setVisibility(View.GONE);
					}
					if ( trackUnderline != null ) {
						trackUnderline.setVisibility(View.GONE);
					}
					if ( trackDescription != null ) {
						trackDescription.setVisibility(View.GONE);
					}
				}
			}
		} else if ( aId == 3 ) {
			// The callbacks and runnables receive this local copy, so clearing the field on
			// failure does not change what they get.
			AudioItem trackInfoItem = this.trackInfoItem;
			if ( trackInfoItem != null ) {
				if ( trackInfoItem.getTrackType().isLiveStream() ) {
					// A uri for which isNewHtml is false is shown at once with empty metadata
					// instead of being fetched.
					if ( isNewHtml(trackInfoItem.getUri())) {
						this.trackInfoItem = trackInfoItem;
						Radio148084ItemListener callback = new Radio148084ItemListener(this, trackInfoItem);
						MetadataFetchTask task = new MetadataFetchTask(callback);
						infoTask = task;
						task.execute(trackInfoItem.getUri());
					} else {
						/*
						 * Show the item without stream metadata.
						 */
						scheduleMetadataUpdate(trackInfoItem, StreamMetadata.empty());
					}
				} else {
					this.trackInfoItem = trackInfoItem;
					TrackInfoCallback callback = new TrackInfoCallback(this, trackInfoItem);
					if ( trackInfoItem.isAsset() ) {
						AssetTagTask task = new AssetTagTask(callback);
						infoTask = task;
						try {
							String sName = trackInfoItem.getUri();
							// Assets are opened as folder/uri, or as the bare uri when there is no
							// folder (no playlist yet, while it loads after a restore).
							String sFolder = playlist != null ? playlist.getFolder() : null;
							if ( sFolder != null && !"".equals(sFolder) ) {
								sName = sFolder + "/" + sName;
							}
							AssetFileDescriptor fd = getAssets().openFd(sName);
							task.execute(fd);
						} catch (IOException e) {
							e.printStackTrace();
							// The task and field are cleared so the item is not saved as pending.
							// The dialog is still posted, using the local item.
							infoTask = null;
							this.trackInfoItem = null;
							if ( uiHandler != null ) {
								uiHandler.post(new ShowTrackInfoRunnable(this, trackInfoItem));
							}
						}
					} else {
						TagTask task = new TagTask(callback);
						infoTask = task;
						task.execute(trackInfoItem.getUri());
					}
				}
			} else {
				if ( uiHandler != null ) {
					// Without an item, an error runnable is posted instead of a fetch.
					uiHandler.post(new ShowTrackErrorRunnable(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed. EXPANDED expands again, SAVED reloads if the
		// copy is at most a day old, and any other status does nothing.
		if ( playlistExpandable ) {
			ActivityTracker.onRestart();
			PlaylistStatus status = Radio148084_PlaylistManager.getStatus(this);
			if ( status == PlaylistStatus.EXPANDED ) {
				expandPlaylist();
			} else if ( status == PlaylistStatus.SAVED ) {
				long MILLISECONDS_PER_DAY = 24 * 60 * 60 * 1000;	// 1000 ms/s * 60 s/m * 60m/h * 24h/d
				loadPlaylist(MILLISECONDS_PER_DAY);
			}
		}
	}

	private Parcelable listState;
	@Override
	protected void onRestoreInstanceState(Bundle aState) {
		super.onRestoreInstanceState(aState);
		// The state is applied in onResume and cleared there, so a later resume does not jump back
		// to it.
		listState = aState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if ( listState != null ) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}

		/*
		 * Tell the activity tracker that we are resuming.
		 */
		ActivityTracker.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// Called when the activity is recreated for a configuration change; nothing extra is
		// retained.
		this.retainingConfig = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle aOutState) {
		super.onSaveInstanceState(aOutState);
		// This key must match the one read in onRestoreInstanceState.
		listState = getListView().onSaveInstanceState();
		aOutState.putParcelable("listState", listState);
		if ( trackInfoItem != null ) {
			// The item is present only while a fetch is pending, and onCreate treats its presence
			// as a need for a fresh load.
			aOutState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		aOutState.putString("LastBad7Html", lastBad7Html);
		aOutState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		/*
		 * Save current scroll position of the track info dialog
		 */
		if ( showingTrackInfo && trackInfoView != null ) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if ( scrollView != null ) {
				// The position is read only while the dialog is showing. Otherwise the key is left
				// out and onCreate falls back to 0.
				trackInfoScrollY = scrollView.getScrollY();
				aOutState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		aOutState.putString("TrackInfoTitle", trackInfoTitle);
		aOutState.putString("TrackInfoAlbum", trackInfoAlbum);
		aOutState.putString("TrackInfoArtist", trackInfoArtist);
		aOutState.putString("TrackInfoYear", trackInfoYear);
		aOutState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		aOutState.putString("TrackInfoDescription", trackInfoDescription);

		/*
		 * Save refresh action state
		 */
		aOutState.putBoolean("StartProgressWhenActionReady", refreshPending);
		aOutState.putBoolean("NeedRefreshAction", needRefreshAction);
		aOutState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		/*
		 * Save status text
		 */
		aOutState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		ActivityTracker.onStart(this);

		/*
		 * Make sure ActionBar matches theme in case theme changed
		 */
		UiHelper.updateActionBar(getSupportActionBar(), themeId);

		/*
		 * Read the audio source type preference
		 */
		sourceType = PodcastPreferences.getSourceType(this);

		/*
		 * Connect to the audio service so we can control it.
		 */
		if (!serviceBound && !bindRequested ) {
			// bindRequested stays set until onStop unbinds, so a pending bind is not repeated.
			bindRequested = true;
			Intent intent = new Intent("com.caltavex.roc16.audio.action.START", null,
					this, AudioService.class);
			// This is the same PLAYER_TYPE value as the Play button intent.
			intent.putExtra("com.caltavex.roc16.extra.PLAYER_TYPE", 3);
			bindService(intent,
					audioConnection, Context.BIND_AUTO_CREATE);
		}

		/*
		 * Register service receiver
		 */
		if ( audioServiceReceiver == null ) {
			// Each receiver is registered only while its field is null. onStop unregisters it and
			// clears the field, which keeps register and unregister paired.
			IntentFilter filter = new IntentFilter("com.caltavex.roc16.broadcast.STATE_CHANGED");
			filter.addAction("com.caltavex.roc16.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.caltavex.roc16.broadcast.POSITION_CHANGED");
			filter.addAction("com.caltavex.roc16.broadcast.TRACK_CHANGED");
			filter.addAction("com.caltavex.roc16.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new Radio148084$AudioServiceReceiver(this);
			if ( audioServiceReceiver != null ) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}

		/*
		 * Register ringtone set receiver
		 */
		if ( ringtoneReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.caltavex.roc16.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.caltavex.roc16.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Radio148084$SetRingtoneReceiver(this);
			if ( ringtoneReceiver != null ) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		/*
		 * Register playlist manager receiver
		 */
		if ( playlistReceiver == null ) {
			IntentFilter filter = new IntentFilter("com.caltavex.roc16.Radio148084.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.caltavex.roc16.Radio148084.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.caltavex.roc16.Radio148084.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.caltavex.roc16.Radio148084.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.caltavex.roc16.Radio148084.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Radio148084$PlaylistManagerReceiver(this);
			if ( playlistReceiver != null ) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		/*
		 * Set text if necessary when we return
		 */
		updateNowPlaying();
	}

	@Override
	protected void onStop() {
		super.onStop();

		/*
		 * Save new playlist
		 */
		if ( playlistExpandable && !Radio148084_PlaylistManager.isSavingOrExpanding(this) ) {
			// A save or expansion already running in the manager is not started again.
			savePlaylist();
		}

		/*
		 * Cancel cache sync task if possible
		 */
		if ( cacheSyncTask != null ) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		/*
		 * Unbind from audio service
		 */
		if ( serviceBound || bindRequested ) {
			// A completed or pending bind is undone here, and both flags are reset so onStart binds
			// again.
			unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		/*
		 * Unregister receivers
		 */
		if ( audioServiceReceiver != null ) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if ( ringtoneReceiver != null ) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if ( playlistReceiver != null ) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		/*
		 * Drop view references; they are looked up again when needed.
		 */
		trackTitleView = null;
		seekBar = null;

		/*
		 * Stop the refresh progress so a new refresh works properly.
		 */
		hideRefreshProgress();

		ActivityTracker.onStop(this);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	final void setTrackTitle(String aTitle) {
		// statusText keeps the text for onSaveInstanceState and for the Stopped checks in the
		// audio service receiver.
		statusText = aTitle;

		if ( trackTitleView == null ) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if ( trackTitleView != null ) {
			trackTitleView.setText(aTitle);
		}
	}

	final void expandPlaylist() {
		Intent intent = new Intent("com.caltavex.roc16.Radio148084.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio148084_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		Playlist newPlaylist = expander
		.setPath("Radio148084/radio_playlist_541300_554039_148084").setLoadMode(PlaylistLoadMode.AUTOMATIC)
		.setPlaylistMode(getPlaylistMode())
		.setRepeatMode(RepeatMode.OFF)
		.setOwner(this.getClass().getName())
		.build();
		if (newPlaylist != null ) {
			// The playlist is handed over through a static field before the service starts,
			// because only resource ids travel in the intent.
			Radio148084_PlaylistManager.setCurrentPlaylist(newPlaylist);
			intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.FILES_RES_ID", R.array.Radio148084_track_files);
			intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio148084_track_titles);
			intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio148084_track_descriptions);
			intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio148084_track_types);
			intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME", "Radio148084_playlist.json");
			intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			// Progress stays visible until a PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides
			// it.
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();

			ListView listView = getListView();
			// When no playlist was built, the list is refreshed with the current playlist.
			refreshListAdapter(listView);
		}
	}

	final PlaylistMode getPlaylistMode() {
		PlaylistMode playlistMode = null;
		if (playlistMode == null ) {
			if ( playlist != null ) {
				playlistMode = playlist.getPlaylistMode();
			} else if ( audioService != null ) {
				playlistMode = audioService.getPlaylistMode();
			} else {
				playlistMode = PlaylistMode.SEQUENTIAL;
			}
		}
		return playlistMode;
	}

	/*
	 * Fixed display options of this station
	 */
	static boolean isSeekBarShown() {
		return false;
	}

	static boolean isTimeShown() {
		return true;
	}

	static boolean isNowPlayingShown() {
		return true;
	}

	static boolean isCacheStatusShown() {
		return false;
	}

	/**
	 * Every loaded or expanded playlist uses this value, so those playlists always get repeat OFF.
	 */
	static RepeatMode getRepeatMode() {
		return RepeatMode.OFF;
	}

	/*
	 * Save current scroll position and state
	 */
	private void savePlaylistState() {
		int listIndex = getListView().getFirstVisiblePosition();
		View item = getListView().getChildAt(0);
		// listTop is the first visible row's pixel offset from the top, for example -12 when that
		// row is partly scrolled off. It is 0 when there are no rows.
		int listTop = item == null ? 0 : item.getTop();
		SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
		if ( sharedPreferences != null ) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if ( editor != null ) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);

				/*
				 * Save player state
				 */
				if ( playlist != null ) {
					// The player state is stored as the enum name.
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	final boolean isPlayingFromPlaylist() {
		// True whenever the service holds the same playlist, whether it is playing, paused or
		// stopped.
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/*
	 * Hand the given playlist to the audio service, keeping the track
	 * the service is on when both playlists are the same.
	 */
	void updateServicePlaylist(Playlist aPlaylist) {
		// If the service's playlist does not match this activity's playlist and is not the same as
		// aPlaylist, the method returns and the service keeps its own playlist.
		if ( audioService != null && aPlaylist != null ) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if ( servicePlaylist != null ) {
				Playlist.prepareCompare();
				if ( !servicePlaylist.matches(playlist) ) {
					if ( !servicePlaylist.isSameAs(aPlaylist) ) {
						return;
					}
					// The service's index is kept while it still points at the service's current
					// item. Otherwise that item is looked up in aPlaylist, first by identity and
					// then by uri.
					int nIndex = servicePlaylist.getCurrentIndex();
					if ( nIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(nIndex), audioService.getCurrentItem()) ) {
						AudioItem item = audioService.getCurrentItem();
						if ( item != null ) {
							nIndex = aPlaylist.indexOf(item);
							if ( nIndex == -1 ) {
								nIndex = aPlaylist.indexOfUri(item.getUri());
							}
						} else {
							nIndex = -1;
						}
					}
					// An index of -1, or any index aPlaylist does not hold, leaves its current
					// index unchanged.
					if ( aPlaylist.isValidIndex(nIndex) ) {
						aPlaylist.setCurrentIndex(nIndex);
					}
				}
				aPlaylist.setPlayerState(audioService.getState());
			}
			// When the service has no playlist, the new one is handed over directly.
			audioService.setPlaylist(aPlaylist);
			audioService.refreshPlaylist();
		}
	}

	/*
	 * Stop blinking the time and show it
	 */
	void stopTimeBlink() {
		if ( clockUpdater != null && currentTimeView != null ) {
			clockUpdater.stopBlinking();
			// The view is made visible because blinking may have left it hidden.
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/*
	 * Reset seek bar and time to the start
	 */
	void resetProgress() {
		if ( seekBar == null ) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if ( seekBar != null ) {
			seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/*
	 * Blink the time while playback is paused
	 */
	void startTimeBlink() {
		if ( clockUpdater != null ) {
			clockUpdater.startBlinking();
		}
	}

	private boolean hasTelephony() {
		// Without a TelephonyManager, telephony is assumed; only PHONE_TYPE_NONE counts as absent.
		boolean telephonyAvailable = true;
		final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if ( telephonyManager != null ) {
			if ( telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE ) {
				telephonyAvailable = false;
			}
		}
		return telephonyAvailable;
	}

	/**
	 * Creates a sharing intent from the now playing text.
	 */
	private Intent createShareIntent() {
		/*
		 * Get now playing text
		 */
		String sTitle = "";
		// An active service supplies the text unless it is only the no_track string, and its uri
		// is added when visible. Otherwise the playlist's current item is used.
		if ( audioService != null && audioService.hasTrack() ) {
			String sText = audioService.getNowPlayingText();
			if ( sText != null && sText.length() > 0 ) {
				if ( !sText.equals(getString(R.string.no_track)) ) {
					sTitle = getString(R.string.listening_to, sText);
				}
			}

			AudioItem item = audioService.getCurrentItem();
			if ( item != null && item.hasPublicUri() ) {
				if ( sTitle.length() > 0 ) {
					sTitle += " ";
				}
				sTitle += item.getUri();
			}
		} else {
			/*
			 * Get text from the current playlist item
			 */
			if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
				sTitle = buildNowPlayingText(playlist.getCurrentItem());
			}
		}

		/*
		 * If no "now playing" text is available, use the app name.
		 */
		if ( sTitle.length() == 0 ) {
			// The app name is used when neither source gives any text.
			sTitle = getString(R.string.listening_to, UiHelper.getStationName(this, themeId));
		}
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, sTitle);
		return shareIntent;
	}

	 /**
	  * Show refresh progress in the refresh action, or remember to do so
	  * once the action is available.
	  */
	 private void showRefreshProgress() {
		 if ( refreshMenuItem != null ) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshPending = false;	// action was set
		 } else {
			 // onCreateOptionsMenu consumes refreshPending once the item exists, and the flag is
			 // saved across recreation.
			 refreshPending = true;
		 }
	 }

	 /**
	  * Stop showing refresh progress (if already stopped, this
	  * method does nothing)
	  */
	 final void hideRefreshProgress() {
		 if ( refreshMenuItem != null ) {
			 refreshMenuItem.setActionView(null);
		 }
		 refreshPending = false;
	 }

	 /**
	  * Show "now playing" text, current time, and Play or Pause if playlist is in control,
	  * based on player state
	  */
	 final void updateNowPlaying() {
		 if ( audioService != null && isPlayingFromPlaylist() ) {
			 if ( audioService.hasTrack() ) {
				 // The title is written only while trackTitleView is null, which is after onStop
				 // or playTrack has cleared it.
				 if ( trackTitleView == null ) {
					 setTrackTitle(audioService.getNowPlayingText());
				 }

				 /*
				  * Show current position if available
				  */
				 final int NO_POSITION = -1;
				 // -1 means there is no position. Both that case and an inactive service show
				 // "0:00".
				 int position = audioService.getPosition();
				 if ( position != NO_POSITION ) {
					 setTimeText(TimeFormat.format(position));
				 } else {
					 setTimeText("0:00");
				 }

				 if ( audioService.isPlaying() ) {
					 /*
					  * Keep updating progress display so long as playback will continue
					  */
					 if ( currentTimeView != null ) {
						 // The next update is scheduled one second ahead, and only while playing.
						 currentTimeView.postDelayed(progressRunnable, 1000);
					 }
				 }
			 } else {
				 setTimeText("0:00");
			 }
			 // The buttons follow the service state even when the service is inactive.
			 updatePlayPauseButtons(audioService.isPlaying());
		 }
	 }

	 /**
	  * Asks the playlist manager to save the playlist, so we don't have
	  * to expand it again the next time the app starts.
	  */
	 final void savePlaylist() {
		 Intent intent = new Intent("com.caltavex.roc16.Radio148084.PlaylistManager.action.SAVE", null, this, Radio148084_PlaylistManager.class);
		 intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME", "Radio148084_playlist.json");
		 // The manager reads the playlist from its static field, so the field is set before the
		 // service starts. The file name matches the one in loadPlaylist.
		 Radio148084_PlaylistManager.setCurrentPlaylist(playlist);
		 startService(intent);
	 }

	 private ServiceConnection audioConnection = new AudioServiceConnection(this);

	 private ServiceConnection audioCacheConnection = new CacheServiceConnection(this);
}
