/*
 * Activity that shows one radio station's playlist as a list with play, pause, stop, previous and
 * next controls, driving a bound audio service by sending it start intents. onCreate either asks
 * the playlist manager service to load a saved playlist or builds one directly from resource
 * arrays; the manager's results come back as broadcasts that install the playlist and call
 * applyListAdapter. onStart binds the audio service and registers the audio, ringtone and playlist
 * receivers, and onStop saves the playlist, unbinds and unregisters them, so the fields those
 * receivers touch are only live between the two. The receivers and the connection, runnable and
 * listener helper classes read and write shared fields such as playlist, audioService, statusText
 * and the view references. Track info for a list item is fetched in the background behind a
 * progress dialog, shown in a dialog, and carried across recreation through the saved bundle.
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

public class Radio148087 extends SherlockListActivity implements View.OnClickListener {
   private static ThemeHelper themeHelper = new ThemeHelper();
	private static boolean sFirstLaunch = true;
	  
    /**
     * The list's playlist. The playlist receiver replaces it, and isSameAs against the service's
     * playlist decides whether the controls act on the service or only on this list.
     */
    Playlist playlist;
    /**
     * Null whenever no audio service is attached and cleared in onDestroy; the code here checks it
     * before each use.
     */
    AudioService audioService;
    
    /**
     * Last text passed to setTrackTitle, saved in the bundle so the title survives recreation and
     * compared with the no-track string by the audio receiver.
     */
    String statusText;
    
    // Listen for state, position changed events.
    private Radio148087$AudioServiceReceiver audioReceiver;
    /**
     * serviceBound marks a finished binding and bindRequested a bindService call already made;
     * onStart binds only when both are false, and onStop unbinds when either is true and resets
     * both.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;

    AudioCacheService audioCacheService;
    boolean cacheServiceBound;
    
    PendingFetch expandTask;
    
    // Indicates whether we can expand the resources or should find them
    // from a list saved in internal storage.
    private boolean playlistExpandable;
    private Radio148087CacheSyncTask cacheSyncTask;

    /**
     * The blink toggler gets this activity so it can reach its views; stopClock starts the
     * blinking and startClock stops it.
     */
    ClockUpdater clockUpdater = new ClockUpdater(new Radio148087BlinkToggler(this));
    
    // Whether to start playing once the list adapter is applied.
    boolean autoPlayPending;
    
    boolean timeVisible = false;
    
    // Set as default ringtone, notification, alarm sound?
    private boolean ringtoneEnabled = false;
    /**
     * These flags and ringtoneEnabled are private, start false and are never set true in this
     * class, so onCreateContextMenu does not add groups 1 to 3.
     */
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    
    // Offset added to list positions to get playlist indexes.
    private int listOffset;
    
    /**
     * The running tag or metadata task; showMetadata clears it when results arrive, and onDestroy
     * cancels it.
     */
    LoadTask metadataTask;
    
    /**
     * Set true in onRetainNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingConfig;
    
    private Parcelable listState; // used for recreating the activity with list still scrolled
    
    // Periodically update the playback time.
    Runnable timeUpdater = new Radio148087ProgressUpdater(this);
    
    // The item whose track info is being fetched.
    AudioItem pendingItem;
    
    // Show/hide the Share item in the context menu and the action bar.
    private boolean shareEnabled = true;
    /**
     * Private and never set true here, so onCreateOptionsMenu removes the Share action item; the
     * context menu's Share entry depends on shareEnabled instead.
     */
    private boolean shareAvailable = false;
    
    /**
     * Text for the share action. It uses the service's now-playing text, wrapped in listening_to,
     * plus the item URI when it may be shown. Otherwise it uses the playlist's current item,
     * and failing both, the station name.
     */
    private Intent createShareIntent() {
    	String trackTitle = "";
    	
    	// The service path needs hasTrack; otherwise the playlist's current item is used, with
    	// index -1 meaning nothing is selected.
    	if (audioService != null && audioService.hasTrack()) {
	    	trackTitle = audioService.getNowPlayingText();
	    	
	    	// For now-playing text "Song A" the result is listening_to formatted with "Song A";
	    	// empty text or the no-track placeholder gives "", so only the URI may remain.
	    	if (trackTitle != null && trackTitle.length() > 0 &&
	    			!trackTitle.equals(getString(R.string.no_track))) {
	    		trackTitle = getString(R.string.listening_to, trackTitle);
	    	} else {
	    		trackTitle = "";
	    	}
    	
	    	// Add the URL, if needed.
	    	AudioItem currentItem = audioService.getCurrentItem();
	    	if (currentItem != null && currentItem.hasPublicUri()) {
	    		// A space goes in only when there is text before the URI, so an empty title leaves
	    		// the URI alone with no leading space.
	    		if (trackTitle.length() > 0) {
	    			trackTitle += " ";
	    		}
	    		
	    		trackTitle += currentItem.getUri();
	    	}
    	} else if (playlist != null && playlist.getCurrentIndex() != -1) {
    		trackTitle = describeItem(playlist.getCurrentItem());
    	}
    	
    	// Reached when neither path produced text, for example with no service track and no
    	// selected item.
    	if (trackTitle.length() == 0) {
    		trackTitle = getString(R.string.listening_to,
    				UiHelper.getStationName(this, themeStyle));
    	}
    	
    	Intent intent = new Intent(android.content.Intent.ACTION_SEND);
    	intent.setType("text/plain");
    	intent.putExtra(android.content.Intent.EXTRA_TEXT, trackTitle);
    	
    	return intent;
    }

    // Theme
    int themeStyle = -1;
    
    // Audio source type
    private AudioSourceType sourceType = AudioSourceType.STREAM;

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content view must be set first, since every findViewById below looks inside it.
        setContentView(R.layout.audio_list);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        
        if (stub != null) {
        	stub.setLayoutResource(R.layout.radio_controls);
        	// With View.NO_ID the inflated root keeps the id from radio_controls instead of
        	// taking the stub's id.
        	stub.setInflatedId(View.NO_ID);
        	View v = stub.inflate();
        	
        	// A null root hides the stub, and the title color step is skipped.
        	if (v == null) {
        		stub.setVisibility(View.GONE);
        	} else {
        		TextView trackTitleView = (TextView) v.findViewById(R.id.track_title);
        		if (trackTitleView != null) {
        				try {
    	    				// A parse failure is swallowed, so the layout's own text color stays.
    	    				trackTitleView.setTextColor(ColorParser.parse("#bebebe"));
        				} catch (IllegalArgumentException e) {}
        		}
        	}
        }

        // Buttons are looked up here and again lazily in updateControlButtons; a layout without
        // one of them just gets no listener for it.
        if (playButton == null) {
        	playButton = (ImageButton) findViewById(R.id.play);
        }
        
        if (playButton != null) {
        	playButton.setOnClickListener(this);
        }
        
        if (pauseButton == null) {
        	pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(this);
        }
        
        if (stopButton == null) {
        	stopButton = (ImageButton) findViewById(R.id.stop);
        }
        
        if (stopButton != null) {
        	stopButton.setOnClickListener(this);
        }
        
        if (themeStyle == -1) themeStyle = UiHelper.getThemeId(this);
        
        final ActionBar actionBar = getSupportActionBar();
        
        if (actionBar != null) {
			// The action bar is styled only when the activity has one; themeStyle must be resolved
			// first because applyTheme uses it.
			UiHelper.setupActionBar(actionBar, false,
	        		themeHelper.getTheme(this, "classic"));
        	
        	UiHelper.applyTheme(this, actionBar,
        			themeStyle);
        }
        
        // Associate a context menu with the list view.
        ListView lv = getListView();
        // This routes long presses on list rows to onCreateContextMenu and onContextItemSelected.
        registerForContextMenu(lv);
        
        // Set the background image, if available.
    	backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
        	BackgroundImageHelper.setImage(backgroundImage, getResources(),
        			R.drawable.radio148087_background_image);
        }
        
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
        	frosting.setBackgroundColor(0x7f333333);
        }
        
        boolean launchingTrackInfo;
        
        // These keys must match the ones written in onSaveInstanceState; a missing key reads as
        // false, null or 0.
        if (savedInstanceState != null) {
        	showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
        	lastBad7Html = savedInstanceState.getString("LastBad7Html");
        	
        	String msg = "got mLastBad7Html: " + lastBad7Html;
        	
        	pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
        	// True when a track-info fetch was in progress or the info dialog was open, which
        	// changes the playlist load age limit below.
        	launchingTrackInfo = pendingItem != null ? true : showingTrackInfo;
        	
        	trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
        	trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
        	trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
        	trackInfoYear = savedInstanceState.getString("TrackInfoYear");
        	trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
        	trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
        	trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        	
        	statusText = savedInstanceState.getString("StatusText");
            
            // Restores the title only when one was saved, so a fresh layout keeps its own text
            // otherwise.
            if (statusText != null) {
            	setTrackTitle(statusText);
            }
            
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
        	launchingTrackInfo = false;
        }
        
        autoPlayPending = false;
        
        // No request is sent while the manager is already loading or expanding; that request's
        // broadcast reaches the playlist receiver once onStart registers it.
        if (!Radio148087_PlaylistManager.isLoadingOrExpanding(this)) {
	        playlistExpandable =
	        	Playlist.isExpandable(this,
	        		R.array.Radio148087_track_types, R.array.Radio148087_track_files);
	    	        
        	if (playlistExpandable) {
        		refreshAction = true;
	        		
	        	// Load the saved playlist if it isn't older than the given age.
	        	long maxLoadAgeMillis = 86400000L; // = 24 hours
	        	// With track info open or being fetched, age 0 is passed instead of the 24-hour
	        	// limit.
	        	if (showingTrackInfo || launchingTrackInfo) {
	        		maxLoadAgeMillis = 0L;
	        	}
	        	
	        	// The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
	        	// which the playlist receiver handles.
	        	loadPlaylist(maxLoadAgeMillis);
	        } else {
	        	// Expand the playlist synchronously from embedded
	        	// resources and display it.
	        	playlist = new PlaylistExpander(this).
	        		setPath("Radio148087/radio_playlist_541300_554039_148087").
	        		setResources(this,
	        			R.array.Radio148087_track_files, R.array.Radio148087_track_titles,
	        			R.array.Radio148087_track_descriptions, R.array.Radio148087_track_types
	        		).setLoadMode(PlaylistLoadMode.AUTOMATIC).
	        		setPlaylistMode(getPlaylistMode()).
	        		setRepeatMode(RepeatMode.OFF).
	        		setOwner(this.getClass().getName()).
	        		build();

		        	// autoPlayPending was cleared above and no service is attached yet, so this
		        	// only binds the list and restores its saved scroll position.
		        	applyListAdapter(lv);
	        	}
        } else {
        	// With no saved state the expandable flag is recomputed; after recreation it already
        	// came from the bundle.
        	if (savedInstanceState == null) {
	        		refreshAction = playlistExpandable =
	        			Playlist.isExpandable(this,
	        				R.array.Radio148087_track_types, R.array.Radio148087_track_files);
        	}
        	
        	if (Radio148087_PlaylistManager.isExpanding(this)) {
        		// The spinner stays pending until onCreateOptionsMenu has the refresh item.
        		showProgressSpinner();
        	}
        }
        
        // Change the volume control buttons to affect the media (music)
        // stream type.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        ActivityTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

        AppSetup.init(this);
        
        // Remember the display rotation.
        Display dsply = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (dsply != null) {
            displayRotationValue = dsply.getRotation();
        }
    }
    
    private ImageView backgroundImage;
    
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
       MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        
        // shareAvailable is false in this class, so the Share item is removed from the menu.
        if (shareAvailable) {
        	MenuItem shareItem = menu.findItem(R.id.share);
        	
        	if (shareItem != null) {
	        	ShareActionProvider provider =
	        		(ShareActionProvider) shareItem.getActionProvider();
	        	
        		if (provider != null) {
    	        	// The provider records share choices in this history file and starts with the
    	        	// intent built from the current track.
    	        	provider.setShareHistoryFileName("share_history.xml");
    	        	provider.setShareIntent(createShareIntent());
        		}
        	}
        } else {
        	menu.removeItem(R.id.share);
        }

       inflater.inflate(R.menu.default_options_menu, menu);

       // refreshAction decides whether the refresh item exists. Its MenuItem is kept for
       // showProgressSpinner, and a spinner requested before the menu existed starts now.
       if (refreshAction) {
    	   refreshMenuItem = menu.findItem(R.id.refresh);
        	
        	if (progressPending) {
    	       showProgressSpinner();
        	}
        } else {
			// With the field null, later spinner requests only set progressPending.
			refreshMenuItem = null;
			
			menu.removeItem(R.id.refresh);
        }
         
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled;
    	
    	switch (item.getItemId()) {
    	// Playback commands go to the service as start intents carrying its own action strings,
    	// rather than direct method calls.
    	case R.id.stop:
    		if (audioService != null) {
    			startService(new Intent(audioService.getStopAction(),
    					null, this, audioService.getClass()));
    		}
    		handled = true;
    		break;
    	case R.id.refresh:
    		// The scroll position is saved first so applyListAdapter can restore it once the
    		// expanded playlist arrives.
    		saveListPosition();
    		expandPlaylist();
    		handled = true;
    		break;
    	case R.id.share:
    		startActivity(createShareIntent());
    		handled = true;
    		break;
    	// Shuffle items report not handled, so UiHelper and the superclass also receive them.
    	case R.id.shuffle_mode_on:
    		setPlaylistMode(PlaylistMode.SHUFFLE, null);
    		handled = false;
    		break;
    	case R.id.shuffle_mode_off:
    		setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
    		handled = false;
    		break;
    	// Repeat items count as handled only with a playlist; without one, the item passes on to
    	// UiHelper and the superclass.
    	case R.id.repeat_mode_off:
    		if (playlist != null) {
    			setRepeatMode(RepeatMode.OFF, null);
    			handled = true;
    			break;
    		}
    		handled = false;
    		break;
    	case R.id.repeat_mode_single:
    		if (playlist != null) {
    			setRepeatMode(RepeatMode.ONE_TRACK, null);
    			handled = true;
    			break;
    		}
    		handled = false;
    		break;
    	case R.id.repeat_mode_all:
    		if (playlist != null) {
    			setRepeatMode(RepeatMode.ALL_TRACKS, null);
    			handled = true;
    			break;
    		}
    		handled = false;
    		break;
    	case R.id.goto_current_track:
    		if (playlist != null) {
    			AudioService service = audioService;
    		}
    		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    		handled = true;
    		break;
    	default:
    		handled = false;
    		break;
    	}
    	
    	// Short-circuit order: UiHelper sees the item only when the switch did not handle it, and
    	// the superclass only when UiHelper also returned false.
    	return handled || UiHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }
    
    @Override
	protected void onPause() {
		ActivityTracker.onPause(this);
		
		super.onPause();
		
		// Saving in onPause keeps the list position fresh before the activity can be stopped or
		// killed.
		saveListPosition();
		
		retainingConfig = false;
	}

    @Override
    public void onBackPressed() {
    	ActivityTracker.onBackPressed(this);
    	
    	super.onBackPressed();
    }

    @Override
	protected void onRestart() {
		super.onRestart();
		
		// Only an expandable playlist is refreshed on return: EXPANDED status expands again, SAVED
		// reloads with the 24-hour limit, and any other status leaves the list as it is.
		if (playlistExpandable) {
			ActivityTracker.onRestart();
			
			PlaylistStatus status = Radio148087_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

    @Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// Kept until onResume, which applies it to the list view and then clears it, so it is used
		// once.
		listState = savedInstanceState.getParcelable("listState");
	}

    private boolean progressPending;
    private MenuItem refreshMenuItem;

	@Override
	protected void onResume() {
		super.onResume();

		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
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
	public void onSaveInstanceState(Bundle bundle) {
    	super.onSaveInstanceState(bundle);
    	
    	// The list state is also stored in the field, so the same value is written to the bundle
    	// below.
    	listState = getListView().onSaveInstanceState();
    	
    	bundle.putParcelable("listState", listState);
       	// Only a pending fetch is stored; onCreate reads null for the missing key and then does
       	// not restart the fetch.
       	if (pendingItem != null) {
       		bundle.putParcelable("GettingTrackInfo", pendingItem);
       	}
       	
       	bundle.putString("LastBad7Html", lastBad7Html);
       	bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
       	
       	// The description scroll offset is read only while the info dialog is showing, since
       	// trackInfoView is created with that dialog.
       	if (showingTrackInfo && trackInfoView != null) {
       		// Save scroll position in description, if possible.
       		View scrollView = trackInfoView.findViewById(R.id.scrollview);
       		if (scrollView != null) {
       			trackInfoScrollY = scrollView.getScrollY();
       			bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
       		}
       	}
       	
       	bundle.putString("TrackInfoTitle", trackInfoTitle);
       	bundle.putString("TrackInfoAlbum", trackInfoAlbum);
       	bundle.putString("TrackInfoArtist", trackInfoArtist);
       	bundle.putString("TrackInfoYear", trackInfoYear);
       	bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
       	bundle.putString("TrackInfoDescription", trackInfoDescription);
       	
       	bundle.putBoolean("StartProgressWhenActionReady", progressPending);
       	bundle.putBoolean("NeedRefreshAction", refreshAction);
       	bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
       	bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		ActivityTracker.onStart(this);

		// Apply the action bar style.
		UiHelper.updateActionBar(getSupportActionBar(), themeStyle);
		
		sourceType = PodcastPreferences.getSourceType(this);
		
		// Bind to audio service.
		    if (!serviceBound && !bindRequested) {
		    	bindRequested = true;
		    	
		        Intent intent = new Intent("com.caltavex.roc16.audio.action.START", null,
		        		this, AudioService.class);
	    		intent.putExtra("com.caltavex.roc16.extra.PLAYER_TYPE", 3);

		        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		    }
		
		// Each receiver is created and registered only while its field is null, and onStop
		// unregisters and nulls it, so each start/stop cycle has one registration per receiver.
		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.caltavex.roc16.broadcast.STATE_CHANGED");
			filter.addAction("com.caltavex.roc16.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.caltavex.roc16.broadcast.POSITION_CHANGED");
			filter.addAction("com.caltavex.roc16.broadcast.TRACK_CHANGED");
			filter.addAction("com.caltavex.roc16.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);        	
			audioReceiver = new Radio148087$AudioServiceReceiver(this);
	        if (audioReceiver != null) {
	        	registerReceiver(audioReceiver, filter);
	        }
		}
		
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.caltavex.roc16.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.caltavex.roc16.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);        	
			ringtoneReceiver = new Radio148087$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.caltavex.roc16.Radio148087.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.caltavex.roc16.Radio148087.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.caltavex.roc16.Radio148087.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.caltavex.roc16.Radio148087.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.caltavex.roc16.Radio148087.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);        	
			playlistReceiver = new Radio148087$PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}
		
		// Refreshes from the service when it already holds this playlist; before a service is
		// attached this does nothing.
		refreshNowPlaying();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// An expandable playlist is saved unless the manager is already saving or expanding, so no
		// second request is queued behind a running one.
		if (playlistExpandable &&
				!Radio148087_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// Unbinding also covers a request that has not connected yet; both flags are reset so the
		// next onStart binds again.
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}
        	
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
        
        if (ringtoneReceiver != null) {
    		unregisterReceiver(ringtoneReceiver);
    		ringtoneReceiver = null;
        }
        
        if (playlistReceiver != null) {
    		unregisterReceiver(playlistReceiver);
    		playlistReceiver = null;
        }
		
		// Dropping these references makes setTrackTitle and resetProgress look the views up again,
		// and makes refreshNowPlaying take the title from the service.
		titleView = null;
		seekBar = null;
	   
	   	// Hide progress spinner when going to another activity.
	   	hideProgressSpinner();
		
		ActivityTracker.onStop(this);
	}
	
	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroy(this);
		super.onDestroy();
		
	    // Cancelling the task and clearing pendingItem leave no track-info fetch tied to this
	    // destroyed activity.
	    if (metadataTask != null) {
	    	metadataTask.cancel(true);
	    	metadataTask = null;
	    }
	    
	    pendingItem = null;
	    
		audioService = null;
		
        // The background image's drawables are detached before the view reference is dropped.
        if (backgroundImage != null) {
        	backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
        	backgroundImage = null;
        }
	}

	@Override
	protected void onUserLeaveHint() {
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu,
    	View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        AdapterView.AdapterContextMenuInfo mItem = (AdapterView.AdapterContextMenuInfo) menuInfo;
        
        // List positions become playlist indexes by adding listOffset; it is private and never
        // assigned here, so it stays 0 and row 3 maps to index 3.
        int adjusted = mItem.position + listOffset;
        
        if (playlist != null && playlist.isValidIndex(adjusted)) {
        	AudioItem item = playlist.getItem(adjusted);
        	
	        if (item != null) {
		        menu.setHeaderTitle(item.getTitle());
		        
		        // The item id carries the list position and the group id the action;
		        // onContextItemSelected decodes both, with 6 for track info, 1 to 3 for sounds and
		        // 4 for share.
		        menu.add(6, mItem.position, 0,
		        		R.string.audio_context_menu_track_info);
	        } else {
		        menu.setHeaderTitle(R.string.audio_context_menu_title);
	        }
	        
	        // Ringtone also needs a phone radio; hasTelephony treats a missing TelephonyManager as
	        // present.
	        if (ringtoneEnabled && hasTelephony()) {
		        menu.add(1, mItem.position, 0,
		        		R.string.audio_context_menu_ringtone);
	        }
	
	        if (notificationSoundEnabled) {
		        menu.add(2, mItem.position, 0,
		        		R.string.audio_context_menu_notification_sound);
	        }
		
	        if (alarmSoundEnabled) {
		        menu.add(3, mItem.position, 0,
		        		R.string.audio_context_menu_alarm_sound);
	        }
	        
	        if (shareEnabled) {
		        menu.add(4, mItem.position, 0,
		        		R.string.audio_context_menu_share);
	        }
    	}
    }

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean handled;
		
		// The item id is the list position stored by onCreateContextMenu; -1 means no position and
		// goes to the superclass.
		int position = item.getItemId();
		
		if (position != -1) {
			int adjusted = listOffset + position;
			
			switch (item.getGroupId()) {
			case 1: // ringtone
				if (ringtoneEnabled) {
					setAsRingtone(adjusted, RingtoneManager.TYPE_RINGTONE);
				}
				break;
				
			case 2: // notification sound
				if (notificationSoundEnabled) {
					setAsRingtone(adjusted, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
				
			case 3: // alarm sound
				if (alarmSoundEnabled) {
					setAsRingtone(adjusted, RingtoneManager.TYPE_ALARM);
				}
				break;
				
			case 4: // share
				if (shareEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(adjusted);
						if (selectedItem != null) {
							// describeItem already wraps its text in listening_to, so the station
							// name fallback applies only if that result is empty.
							String trackTitle = describeItem(selectedItem);

							if (trackTitle.length() == 0) {
					    		trackTitle = getString(R.string.listening_to,
					    				UiHelper.getStationName(this, themeStyle));
					    	}
					    	
					    	sendIntent = new Intent(android.content.Intent.ACTION_SEND);
					    	sendIntent.setType("text/plain");
					    	sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackTitle);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					
					if (sendIntent != null) {
						startActivity(sendIntent);
					}
				}
				break;

			case 6: // track info
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(adjusted);
					if (audioItem != null) {
						audioItem.getTrackType().isLiveStream();
						
						// Store the {audioItem} for use in the dialog callback.
						pendingItem = audioItem;
						// Dialog 3 is the progress dialog; its onPrepareDialog starts the fetch
						// for pendingItem.
						showDialog(3);
					}
				}
				break;

			case 11: // download and play
				{
				if (playlist == null) { break; }
				AudioItem selectedItem = playlist.getItem(adjusted);
				// Download actions skip items that are missing, not downloadable or live streams.
				if (selectedItem == null ||
					!selectedItem.isDownloadable() || 
					selectedItem.getTrackType().isLiveStream()) {
					break;
				}
				
				// A bound cache service is called directly; otherwise a DOWNLOAD intent starts it,
				// with the autoplay extra being the only difference from group 12.
				if (audioCacheService != null) {
					audioCacheService.download(selectedItem.getUri(), false, true);
				} else {
					Intent intent = new Intent("com.caltavex.roc16.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.caltavex.roc16.extra.FROM_URI", 
							selectedItem.getUri());
					intent.putExtra("com.caltavex.roc16.extra.AUTOPLAY", true);
					startService(intent);
				}
				}
				break;

			case 12: // download only
				{
				if (playlist == null) { break; }
				AudioItem selectedItem = playlist.getItem(adjusted);
				if (selectedItem == null ||
					!selectedItem.isDownloadable() || 
					selectedItem.getTrackType().isLiveStream()) {
					break;
				}
				
				if (audioCacheService != null) {
					audioCacheService.download(selectedItem.getUri(), false, false);
				} else {
					Intent intent = new Intent("com.caltavex.roc16.AudioCache.action.DOWNLOAD",
							null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.caltavex.roc16.extra.FROM_URI", 
							selectedItem.getUri());
					intent.putExtra("com.caltavex.roc16.extra.AUTOPLAY", false);
					
					startService(intent);
				}
				}
				break;
			
			case 13: // cancel download
				// Cancelling needs a bound cache service; unlike download and delete, there is no
				// intent fallback.
				if (playlist == null || audioCacheService == null) { break; }
				
				{
					AudioItem selectedItem = playlist.getItem(adjusted);
					if (selectedItem != null) {
						audioCacheService.cancelDownload(selectedItem.getUri());
					}
				}
				
				break;
				
			case 14: // play
				playTrack(adjusted);
				break;
				
			case 15:
				// Group 15 does the same as play.
				playTrack(adjusted);
				break;
			
			// Pause, stop and restart act only when the service is playing this playlist and the
			// index is the current track.
			case 16: // pause
				if (audioService != null && playlist != null) {
					boolean selectedItemPlaying =
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(adjusted);
					
					if (selectedItemPlaying) {
						audioService.refreshPlaylist();
						
						audioService.setAutoPlay(false);  
						
						startService(new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass()));
					}
				}
				break;
				
			case 17: // stop
				if (audioService != null && playlist != null) {
					boolean selectedItemPlaying =
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(adjusted);
					
					if (selectedItemPlaying) {
						audioService.refreshPlaylist();
						audioService.setAutoPlay(false);
						startService(new Intent(audioService.getStopAction(),
								null, this, audioService.getClass()));
					}
				}
				break;
				
			case 18: // restart
				if (audioService != null && playlist != null) {
					boolean selectedItemPlaying =
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(adjusted);
					
					// The list is redrawn only when something changed: either the player was
					// released or the cache service reset the item's value to 0.
					boolean needsRedraw = true;
					
					if (selectedItemPlaying) {
						audioService.refreshPlaylist();
						
						audioService.setAutoPlay(false);  
						
						// The selected track is the service's current one, so its player is
						// released rather than asked to stop.
						audioService.releasePlayer();
							
						if (audioCacheService != null) {
							audioCacheService.setItemValue(playlist.getItemUri(adjusted), 0);
						}
					} else {
						if (audioCacheService != null) {
							audioCacheService.setItemValue(playlist.getItemUri(adjusted), 0);
						} else {
							needsRedraw = false;
						}
					}
					
					if (needsRedraw) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							// Refresh times on table.
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
				
			case 19: // delete cached file
				if (playlist == null) { break; }
				
				{
					AudioItem selectedItem = playlist.getItem(adjusted);
					if (selectedItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(selectedItem.getUri());
						} else {
							Intent intent = new Intent("com.caltavex.roc16.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.caltavex.roc16.extra.FROM_URI", 
									selectedItem.getUri());
							startService(intent);
						}
					}
				}
				break;
				
			default:
				// Unknown groups return the superclass result directly, skipping the handled flag
				// set after the switch.
				return super.onContextItemSelected(item);
			}
			
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int adjustedPosition = listOffset + position;
		
		// A negative adjusted index is ignored, but the superclass still gets the click.
		if (adjustedPosition >= 0) {
			playTrack(adjustedPosition);
		}
		
		super.onListItemClick(l, v, position, id);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		
		switch(id) {
		case 0: // about
			dialog = DialogFactory.create(this);
			break;
			
		case 2: // track info
			LayoutInflater layoutInflater = LayoutInflater.from(this);
			// The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read its
			// scroll offset; it is inflated afresh each time dialog 2 is created.
			trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

			dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok,
					new Radio148087ClickListener(this))
				.setOnCancelListener(new Radio148087CancelListener(this))
				.create();
			break;

		case 3: // getting track info
			{
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			
			// The cancel listener gets this activity, so cancelling the progress dialog can reach
			// the running metadata task.
			progressDialog.setOnCancelListener(new Radio148087TaskCancelListener(this));
			break;
			}

		default:
			dialog = super.onCreateDialog(id);
			break;
	    }
	    return dialog;
	}
	
	private View trackInfoView;
	
	/**
	 * Compared against a live stream's URI by isNewHtml and carried through the saved bundle;
	 * volatile makes a write from another thread visible here.
	 */
	volatile String lastBad7Html;
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// Each section's heading, rule and text are shown only for non-empty values; the title
		// line is always filled, falling back to the no-title string.
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View hr = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					
					if (hr != null) {
						hr.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					
					if (hr != null) {
						hr.setVisibility(View.GONE);
					}
					
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.album_heading);
				hr = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					
					if (hr != null) {
						hr.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					
					if (hr != null) {
						hr.setVisibility(View.GONE);
					}
					
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.year_heading);
				hr = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					
					if (hr != null) {
						hr.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					
					if (hr != null) {
						hr.setVisibility(View.GONE);
					}
					
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				hr = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					
					if (hr != null) {
						hr.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					
					if (hr != null) {
						hr.setVisibility(View.GONE);
					}
					
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
				
				heading = trackInfoView.findViewById(R.id.description_heading);
				hr = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null) {
						heading.setVisibility(View.VISIBLE);
					}
					
					if (hr != null) {
						hr.setVisibility(View.VISIBLE);
					}
					
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						
						// Restore scrollY, if possible.
						final ScrollView scrollView =
							(ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The runnable gets this activity, which holds trackInfoScrollY, and
							// is posted to the scroll view's queue rather than run at once.
							scrollView.post(new Radio148087ScrollRunnable(this, scrollView));
						}
					}
				} else {
					if (heading != null) {
						heading.setVisibility(View.GONE);
					}
					
					if (hr != null) {
						hr.setVisibility(View.GONE);
					}
					
					if (textView != null) {
						textView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// The item is copied to a final local because the fallback and listener objects below
			// capture it.
			final AudioItem item = pendingItem;
			
			if (item != null) {
				// For a live stream, the page is fetched only when its URI differs from lastBad7Html.
				// Otherwise the dialog is filled without metadata.
				if (item.getTrackType().isLiveStream()) {
					if (!isNewHtml(item.getUri())) {
						showMetadata(item, StreamMetadata.empty());
						
						return;						
					}
					
					pendingItem = item;
					
					final Radio148087ItemListener listener = new Radio148087ItemListener(this, item);
					
					// Kept in metadataTask so onDestroy can cancel the fetch.
					MetadataFetchTask downloadHtmlTask = new MetadataFetchTask(listener);
					metadataTask = downloadHtmlTask;
					downloadHtmlTask.execute(item.getUri());
				} else {
					pendingItem = item;
					
					final Radio148087InfoCallback callback =
						new Radio148087InfoCallback(this, item);

					if (item.isAsset()) {
						AssetTagTask assetTagTask = new AssetTagTask(callback);
						metadataTask = assetTagTask;
						
						// Asset URIs are relative to the playlist folder; folder "radio" and URI
						// "a.mp3" open "radio/a.mp3", while a null or empty folder leaves the URI
						// unchanged.
						try {
							String uri = item.getUri();
							String folder = playlist != null ? playlist.getFolder() : null;
							if (folder != null && !"".equals(folder)) {
								uri = folder + "/" + uri;
							}
							assetTagTask.execute(getAssets().openFd(uri));
						} catch (IOException e) {
							e.printStackTrace();
							
							metadataTask = null;
							
							pendingItem = null;
							
							if (handler != null) {
								handler.post(new Radio148087FallbackInfo(
									Radio148087.this, item));
							}
						}
					} else {
						TagTask tagTask = new TagTask(callback);
						metadataTask = tagTask;
						tagTask.execute(item.getUri());
					}
				}
			} else {
				// With no pending item, for example after the dialog was restored without one, a
				// failure runnable is posted instead.
				if (handler != null) {
					handler.post(new Radio148087InfoFailure(this));
				}
			}
		}
	}

	/**
	 * A null URI is never new; when lastBad7Html equals the item's URI this returns false and the
	 * dialog is filled without a fetch.
	 */
	boolean isNewHtml(String uri) {
		return uri != null && !uri.equals(lastBad7Html);
	}

	@Override
	public void onClick(View v) {
		if (v != null) {
			int id = v.getId();
			
			if (id == R.id.play) {
				if (audioService != null) {
					// Start from the current track, not the 0 track.
					audioService.setPlaylist(playlist);
					audioService.refreshPlaylist();
					// TRACK_INDEX is the playlist's current index, or 0 without a playlist, sent
					// with player type 3 as in onStart.
					startService(new Intent(audioService.getPlayAction(),
							null, this, audioService.getClass())
							.putExtra("com.caltavex.roc16.extra.TRACK_INDEX",
	                      		(playlist != null) ? playlist.getCurrentIndex() : 0)
							.putExtra("com.caltavex.roc16.extra.PLAYER_TYPE", 3)
					);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Go to previous file in list, don't start playing.
				if (isPlayingPlaylist()) {
					// While the service plays this playlist the service moves; otherwise only the
					// list's own index moves, and the list redraws to show it.
					startService(new Intent(audioService.getPreviousAction(),
							null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
				}
			} else if (id == R.id.next) {
				// Go to next file in list, don't start playing.
				if (isPlayingPlaylist()) {
					startService(new Intent(audioService.getNextAction(),
						null, this, audioService.getClass()));
				} else if (playlist != null) {
					playlist.next(AdvanceMode.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				// Any mode other than SEQUENTIAL counts as shuffle on, so the next press returns
				// to SEQUENTIAL.
				if (getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
					setPlaylistMode(PlaylistMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				} else {
					setPlaylistMode(PlaylistMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat_box) {
				// Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF, starting from the playlist's mode.
				switch (playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	private void setRepeatMode(RepeatMode newValue,
			String msg) {
		// The mode goes to the service and to the list playlist, then its enum name is stored
		// under REPEAT_MODE; commit writes synchronously, and a null or empty msg shows no toast.
		if (audioService != null) {
			audioService.setRepeatMode(newValue);
		}
		
		if (playlist != null) {
			playlist.setRepeatMode(newValue);
		}
		
		// Save repeat mode setting in preferences.
        SharedPreferences savedValues = getSharedPreferences("com.caltavex.roc16.AudioActivity",
        		MODE_PRIVATE);
                
    	if (savedValues != null) {
    		SharedPreferences.Editor editor = savedValues.edit();
    		
    		if (editor != null) {
	    		editor.putString("REPEAT_MODE", newValue.name());
	    		editor.commit();
    		}
	    }
		
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}
	
	private void setPlaylistMode(PlaylistMode mode, String msg) {
		if (playlist != null) {
			playlist.setPlaylistMode(mode);
		}
		
		// The service's playlist may be a different object from this list's, so both are updated;
		// the enum name is stored under PLAYLIST_MODE.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.setPlaylistMode(mode);
		}
		
		// Save in preferences.
        SharedPreferences savedValues = getSharedPreferences("com.caltavex.roc16.AudioActivity",
        		MODE_PRIVATE);
                
    	if (savedValues != null) {
    		SharedPreferences.Editor editor = savedValues.edit();
    		
    		if (editor != null) {
	    		editor.putString("PLAYLIST_MODE", mode.name());
	    		editor.commit();
    		}
	    }
		
		if (msg != null && msg.length() > 0) {
			showToast(msg);
		}
	}

    private Radio148087$PlaylistManagerReceiver playlistReceiver;
    private Radio148087$SetRingtoneReceiver ringtoneReceiver;
    
    /**
     * Needs a list adapter, because the same position indexes both the playlist and the adapter.
     */
    void playTrack(int position) {
	    if (playlist != null) {
	        playlist.setCurrentIndex(position);
	    }
	    
	    AudioItem item = (AudioItem) getListAdapter().getItem(position);
	    
	    if (item != null && audioService != null) {
	    	audioService.setPlaylist(playlist);
	        audioService.refreshPlaylist();
	        // setAutoPlay(false) is called before the play intent is sent with the chosen index.
	        audioService.setAutoPlay(false);
	
	        // Pass index of selected track.
	        Intent intent = new Intent(audioService.getPlayAction(),
	        	null, this, audioService.getClass());
	        intent.putExtra("com.caltavex.roc16.extra.TRACK_INDEX", position);
	        startService(intent);
	        
	        // Clearing titleView makes refreshNowPlaying take the title from the service.
	        titleView = null;
	        
	        // Without a finished binding, the play intent is also used to bind; otherwise the
	        // display refreshes at once.
	        if (!serviceBound) {
	        	bindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
	        } else {
	        	refreshNowPlaying();
	        }
	    }
    }
    
 	void updateControlButtons(boolean isPlaying) {
    	// Pause shows only when playing and the service holds this playlist; play and pause are
    	// never both visible, so playback of another playlist leaves play showing.
    	boolean showPause = isPlaying && isPlayingPlaylist();
    	
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
    }

	void showMetadata(AudioItem item, StreamMetadata metadata) {
		// The task and item are cleared first, then the display is posted to the handler, which
		// runs it on the thread that created the activity.
		metadataTask = null;
		
		pendingItem = null;
		
		if (handler != null) {
			handler.post(new Radio148087TrackInfoReadyRunnable(
				this, item, metadata));
		}
	}
	
	/**
	 * Fills the track info fields from the item and its stream metadata.
	 */
	void setTrackInfo(AudioItem item, StreamMetadata metadata) {
		// empty() is compared by identity, so only that instance or null gives the plain title;
		// "Station" with song "Tune" becomes "Station", two line separators, then "Tune".
		if (metadata != null && metadata != StreamMetadata.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			
			if (metadata.getSongTitle().length() > 0) {
				trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
			} else {
				trackInfoTitle = item.getTitle();
			}
			
			// A non-zero status reads as online; each later line fills a format string with
			// listener counts or the bitrate.
			trackInfoShoutcast = new StringBuilder()
				.append(metadata.getStatus() != 0 ? getString(R.string.metadata_status_online)
					: getString(R.string.metadata_status_offline)).append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners,
					metadata.getCurrentListeners(), metadata.getUniqueListeners())).append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners,
					metadata.getPeakListeners())).append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners,
					metadata.getMaxListeners())).append(lineSeparator)
				.append(getString(R.string.metadata_bitrate, metadata.getBitrate()))
				.toString();
		} else {
			trackInfoTitle = item.getTitle();
			trackInfoShoutcast = "";
		}
		
		// Artist, album and year are always blanked here, so onPrepareDialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.getDescription();
	}
	
	boolean isCached(String uri) {
		// True only with a bound cache service, a non-empty URI and an existing file at the
		// service's path for it.
		return audioCacheService != null && uri != null && uri.length() > 0
			&& new File(audioCacheService.getFilePath(uri)).exists();
	}
	
	private void showToast(String msg) {
		if (msg == null || msg.length() == 0) { return; }
		
		// One Toast is reused, so a new message replaces the one showing instead of queueing
		// behind it.
		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(msg);
			toast.show();
		}
	}

	private Toast toast = null;
	
	/**
	 * Created with the activity on its thread; the fetch callbacks post UI work through it.
	 */
	private final Handler handler = new Handler();
    
    private void setAsRingtone(int position, int type) {
    	// Each failed check shows a toast and returns: no external storage, no playlist, invalid
    	// index, live stream, or a ringtone on a device without telephony.
    	if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
    		Toast.makeText(this,
    			getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)),
    			Toast.LENGTH_LONG).show();
    		return;
    	}
    	
    	if (playlist == null) {
			Toast.makeText(this,
					R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
			
			return;
    	}

		AudioItem item = null; 
		
		if (playlist.isValidIndex(position)) {
			item = playlist.getItem(position);
		}
		
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			
			return;
		}
		
		if (item.getTrackType().isLiveStream()) {
			String label = getRingtoneLabel(type);
			
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, label),
					Toast.LENGTH_LONG).show();
		} else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
					Toast.LENGTH_LONG).show();
		} else {
	    	// SetRingtoneService gets the item, the playlist folder and the type; the ringtone
	    	// receiver listens for its result actions.
	    	Intent intent = new Intent(this, SetRingtoneService.class);
	    	
	    	intent.putExtra("com.caltavex.roc16.SetRingtoneService.AUDIO_ITEM", item);
	    	intent.putExtra("com.caltavex.roc16.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
	    	intent.putExtra("com.caltavex.roc16.SetRingtoneService.RINGTONE_TYPE", type);
	    	startService(intent);
		}
    }

    private String getRingtoneLabel(int type) {
    	String label;
    	switch (type) {
    	case RingtoneManager.TYPE_RINGTONE:
    		label = getString(R.string.ringtone);
    		break;
    	case RingtoneManager.TYPE_NOTIFICATION:
    		label = getString(R.string.notification_sound);
    		break;
    	case RingtoneManager.TYPE_ALARM:
    		label = getString(R.string.alarm_sound);
    		break;
    	default:
    		// Only the three RingtoneManager types have labels; any other type throws.
    		throw new IllegalArgumentException("Invalid type: " + type);
    	}
    	return label;
    }

	/**
	 * Builds the "listening to" text for an item: title with artist,
	 * album and year, followed by the URI where needed.
	 */
	private String describeItem(AudioItem item) {
		String text;
		
		if (item != null) {
			text = item.getTitle();
			
			if (text != null && text.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				String year = item.getYear();
				
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				
				// Title "Song", artist "Band", year "1999" gives "Song (Band, 1999)"; album alone
				// gives "Song (Album)"; with no details the title stays bare.
				if (hasArtist || hasAlbum || hasYear) {
					String details = text + " (";
					
					if (hasArtist) {
						details = details + artist;
						if (hasAlbum) {
							details = details + ", " + album;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasAlbum) {
						details = details + album;
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (hasYear) {
						details = details + year;
					}
					
					text = details + ")";
				}
				
				if (item.hasPublicUri()) {
					if (text.length() > 0) {
						text = text + " ";
					}
					text = text + item.getUri();
				}
			} else {
				// Without a title the URI alone is used, and with neither the text is "" before
				// wrapping.
				String uri = item.getUri();
				if (uri != null && uri.length() > 0) {
					text = item.getUri();
				} else {
					text = "";
				}
			}
		} else {
			text = "";
		}
		
		// Every path, including a null item, is wrapped in listening_to.
		return getString(R.string.listening_to, text);
	}

    void setTimeText(String timeStr) {
        // The view is looked up lazily, so the method can run before or after onStop cleared
        // references.
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(timeStr);
        }
    }

    /**
     * Set the track title, which displays below the play controls.
     */
    final void setTrackTitle(String text) {
    	// statusText is stored even when the title view is missing, so the text still reaches the
    	// saved bundle.
    	statusText = text;
    	
    	if (titleView == null) {
    		titleView = (TextView) findViewById(R.id.track_title);
    	}
    	
        if (titleView != null) {
        	titleView.setText(text);
        }
    }

	/**
    * Indicate whether the audio service is playing this playlist.
    */
   final boolean isPlayingPlaylist() {
		return audioService != null && playlist != null &&
			playlist.isSameAs(audioService.getPlaylist());
	}

   private boolean hasTelephony() {
	   TelephonyManager telephonyManager =
		   (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
	   // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE means none.
	   return telephonyManager == null ||
		   telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   private void saveListPosition() {
	   int firstVisiblePosition = getListView().getFirstVisiblePosition();
	   View firstChild = getListView().getChildAt(0);
	   // The first row's top is saved with its position, so row 5 scrolled 20 px up stores 5 and
	   // -20, and setSelectionFromTop restores the same pixel offset.
	   int top = firstChild == null ? 0 : firstChild.getTop();
	   
	   SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
	   if (prefs != null) {
		   SharedPreferences.Editor editor = prefs.edit();
		   if (editor != null) {
			   editor.putInt("listIndex", firstVisiblePosition);
			   editor.putInt("listTop", top);
			   
			   if (playlist != null) {
				   // The playlist's player state and current index are saved along with the scroll
				   // position.
				   editor.putString("playerState", playlist.getPlayerState().name());
				   editor.putInt("currentTrack", playlist.getCurrentIndex());
			   }
			   
			   editor.commit();
		   }
	   }
   }

	   /**
    * Asks the playlist manager to expand the embedded playlist in
    * resources. The UI is updated when it broadcasts the result.
    */
   final void expandPlaylist() {
	   Intent intent = new Intent("com.caltavex.roc16.Radio148087.PlaylistManager.action.EXPAND",
			   null, getApplicationContext(), Radio148087_PlaylistManager.class);
	   Playlist newPlaylist = new PlaylistExpander(this)
   		.setPath("Radio148087/radio_playlist_541300_554039_148087")
   		.setLoadMode(PlaylistLoadMode.AUTOMATIC)
   		.setPlaylistMode(getPlaylistMode())
   		.setRepeatMode(RepeatMode.OFF)
   		.setOwner(this.getClass().getName())
   		.build();

	   if (newPlaylist != null) {
		   // The built playlist becomes the manager's current one before EXPAND starts; the
		   // playlist receiver later reads the current playlist back.
		   Radio148087_PlaylistManager.setCurrentPlaylist(newPlaylist);
		   
		   intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.FILES_RES_ID",
				   R.array.Radio148087_track_files);
		   intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.TITLES_RES_ID",
				   R.array.Radio148087_track_titles);
		   intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				   R.array.Radio148087_track_descriptions);
		   intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				   R.array.Radio148087_track_types);
		   intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME",
				   "Radio148087_playlist.json");
		   // Asks the manager to save after expanding, so a later start can load the result.
		   intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				   true);
		   startService(intent);
		   
		   showProgressSpinner();
	   } else {
			// When nothing could be built, the list is bound to whatever playlist is already held.
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			
			applyListAdapter(getListView());
	   }
   }
   
   final PlaylistMode getPlaylistMode() {
	   // The playlist's mode, else the service's, else SEQUENTIAL.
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
    * Fixed feature switches for this station. getRepeatMode is the repeat mode that a loaded
    * playlist, or one the service takes, starts with.
    */
   static RepeatMode getRepeatMode() {
	   return RepeatMode.OFF;
   }

   static boolean isSeekEnabled() {
	   return false;
   }

   static boolean isTimeDisplayEnabled() {
	   return true;
   }

   static boolean isNowPlayingTextEnabled() {
	   return true;
   }

   static boolean isCacheEnabled() {
	   return false;
   }

   private void showProgressSpinner() {
	   if (refreshMenuItem != null) {
		   // The refresh item's view becomes an indeterminate progress layout, and
		   // hideProgressSpinner restores it by setting null.
		   refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
		   progressPending = false;
	   } else {
		   // Start it once the menu item exists.
		   progressPending = true;
	   }
   }

   final void hideProgressSpinner() {
	   if (refreshMenuItem != null) {
		   refreshMenuItem.setActionView(null);
	   }
	   progressPending = false;
   }

   void startClock() {
	   // Does nothing until setTimeText has looked up timeView; otherwise it stops the blink and
	   // forces the time visible.
	   if (clockUpdater != null && timeView != null) {
		   clockUpdater.stopBlinking();
		   timeView.setVisibility(View.VISIBLE);
	   }
   }

   void stopClock() {
	   if (clockUpdater != null) {
		   // Starts the blink of the time text; the receivers call it for the paused state.
		   clockUpdater.startBlinking();
	   }
   }

   void resetProgress() {
	   if (seekBar == null) {
		   seekBar = (SeekBar) findViewById(R.id.seekbar);
	   }
	   if (seekBar != null) {
		   seekBar.setProgress(0);
	   }
	   setTimeText("0:00");
   }

   /**
    * Update the title, time and buttons from the audio service.
    */
   final void refreshNowPlaying() {
	   // Acts only when the service holds this playlist. Position -1 shows 0:00, and a playing
	   // service schedules timeUpdater to run after 1000 ms.
	   if (audioService != null && isPlayingPlaylist()) {
		   if (audioService.hasTrack()) {
			   // The service's text is applied only when titleView is null, which playTrack and
			   // onStop arrange.
			   if (titleView == null) {
				   setTrackTitle(audioService.getNowPlayingText());
			   }
			   
			   int position = audioService.getPosition();
			   if (position != -1) {
				   setTimeText(TimeFormat.format(position));
			   } else {
				   setTimeText("0:00");
			   }
			   
			   if (audioService.isPlaying() && timeView != null) {
				   timeView.postDelayed(timeUpdater, 1000L);
			   }
		   } else {
			   setTimeText("0:00");
		   }
		   
		   updateControlButtons(audioService.isPlaying());
	   }
   }

   private void loadPlaylist(long maxLoadAgeMillis) {
	   // The manager answers with a loaded or not-loaded broadcast; maxLoadAgeMillis limits how
	   // old a saved file may be.
	   Intent intent = new Intent("com.caltavex.roc16.Radio148087.PlaylistManager.action.LOAD",
			   null, this, Radio148087_PlaylistManager.class);
	   intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME",
			   "Radio148087_playlist.json");
	   intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.MAX_AGE_MILLISECS",
			   maxLoadAgeMillis);
	   startService(intent);
   }

   final void savePlaylist() {
	   Intent intent = new Intent("com.caltavex.roc16.Radio148087.PlaylistManager.action.SAVE",
			   null, this, Radio148087_PlaylistManager.class);
	   intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME",
			   "Radio148087_playlist.json");
	   // The manager's current playlist is set to this one before SAVE starts, so that is the
	   // playlist it writes.
	   Radio148087_PlaylistManager.setCurrentPlaylist(playlist);
	   startService(intent);
   }

   /**
    * Hands the new playlist to the audio service, keeping the position
    * of the track it is currently on.
    */
   void syncPlaylist(Playlist newPlaylist) {
	   if (audioService != null && newPlaylist != null) {
		   Playlist currentPlaylist = audioService.getPlaylist();
		   
		   if (currentPlaylist != null) {
			   Playlist.prepareCompare();
			   
			   // When the service's playlist no longer matches the list's but isSameAs the new
			   // one, its index is used while it still points at the playing item; otherwise the
			   // playing item is looked up in the new playlist, first as an item and then by URI.
			   if (!currentPlaylist.matches(playlist)) {
				   if (!currentPlaylist.isSameAs(newPlaylist)) {
					   return;
				   }
				   
				   int resetIndex = currentPlaylist.getCurrentIndex();
				   
				   if (resetIndex == -1 || !AudioItem.isSameItem(
						   currentPlaylist.getItem(resetIndex),
						   audioService.getCurrentItem())) {
					   AudioItem current = audioService.getCurrentItem();
					   
					   if (current != null) {
						   resetIndex = newPlaylist.indexOf(current);
						   
						   if (resetIndex == -1) {
							   // Try URL.
							   resetIndex = newPlaylist.indexOfUri(current.getUri());
						   }
					   } else {
						   resetIndex = -1;
					   }
				   }
				   
				   // -1 or an out-of-range index leaves the new playlist's own index unchanged.
				   if (newPlaylist.isValidIndex(resetIndex)) {
					   newPlaylist.setCurrentIndex(resetIndex);
				   }
			   }
			   
			   // The service's player state is copied even when no index was carried over.
			   newPlaylist.setPlayerState(audioService.getState());
		   }
		   
		   // After the early return above, the service takes the new playlist and refreshes.
		   audioService.setPlaylist(newPlaylist);
		   audioService.refreshPlaylist();
	   }
   }

   /**
    * Whether the menu has a refresh item; true for expandable playlists and saved in the bundle.
    */
   boolean refreshAction;

   private ServiceConnection playerConnection =
   	new Radio148087AudioServiceConnection(this);
   
   private int displayRotationValue = -1;
   
   boolean showingTrackInfo;
   int trackInfoScrollY;
   
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   
   TextView timeView;
   private TextView titleView;
   SeekBar seekBar;
    
   private ServiceConnection cacheConnection =
   	new Radio148087CacheConnection(this);

	void applyListAdapter(ListView lv) {
		if (lv == null) { return; }

	    // Display the adapter's contents.
	    if (getListAdapter() == null) {
	    	// The first call creates the adapter; later calls only swap in the current playlist,
	    	// so the adapter and list view are kept.
	    	PlaylistAdapter listAdapter =
	    		new PlaylistAdapter(this, playlist,
	    			R.layout.audio_list_row_radio148087);
	    	
	    	setListAdapter(listAdapter);
	    } else {
	    	PlaylistAdapter listAdapter =
	    		(PlaylistAdapter) getListAdapter();
	    	if (listAdapter != null) {
	    		listAdapter.setPlaylist(playlist);
	    	}
	    }
	    
		// Restore scroll position, if available.
    	SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

	    if (prefs != null) {
	    	int listIndex = prefs.getInt("listIndex", 0);
	    	int listTop = prefs.getInt("listTop", 0);
	        
    		// Uses the values saveListPosition wrote, or row 0 at offset 0 when none exist.
    		getListView().setSelectionFromTop(listIndex, listTop);
	    }

		// One-shot: plays track 0 when the service has no track loaded, or is playing or paused on
		// another playlist, then clears autoPlayPending.
		if (autoPlayPending && playlist != null && audioService != null) {
        	boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
        	// An idle service starts track 0; an active service on another playlist is switched to
        	// track 0, while one already on this playlist is left alone.
        	if (audioService.isIdle() ||
        			(audioService.isActive() && !playingThisPlaylist)) {
        		playTrack(0);
        	}
        	
        	// Don't refresh again.
        	autoPlayPending = false;
	    }
	}
}
