/*
 * Shows a radio playlist as a list with play, pause and stop controls, and drives playback through
 * a bound AudioService. The service is bound in onStart and unbound in onStop, and the same pair
 * of methods registers and unregisters the three broadcast receivers. The playlist is built in one
 * of two ways. It is either built at once from resource arrays, or loaded or expanded by
 * Radio148086_PlaylistManager, whose broadcasts PlaylistManagerReceiver turns into a new playlist,
 * a synced service and a rebound list adapter. Track info is fetched asynchronously behind
 * progress dialog 3, posted back through postTrackInfo and setTrackInfo, and shown in dialog 2.
 * Dialog and refresh state survive recreation through matching Bundle keys.
 */
package com.caltavex.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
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

/*
[Object]
Class Radio148086
Extends: SherlockListActivity

[Description]
Define Radio148086 Activity
 */

public class Radio148086 extends SherlockListActivity implements View.OnClickListener {

    private static final boolean sEnabled = true;

    /**
     * Static, so one ThemeHelper is shared by every instance of the activity; onCreate asks it for
     * the "classic" theme when it sets up the action bar.
     */
    private static ThemeHelper sThemeProvider = new ThemeHelper();

    /**
     * Registered in onStart and unregistered and nulled in onStop; a null value means no
     * registration is active, which is what keeps onStart from registering it twice.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled with interruption and cleared in onStop, so no cache status work outlives the
     * visible activity.
     */
    private Radio148086CacheStatusTask cacheSyncTask;

    /**
     * Root view of the track info dialog, inflated once when dialog 2 is created; onPrepareDialog
     * refills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Vertical scroll offset of the track info dialog, written from the dialog's scroll view in
     * onSaveInstanceState and read back under TrackInfoScrollY, which defaults to 0 when absent.
     */
    int trackInfoScrollY;
    /**
     * These six strings are filled by setTrackInfo, saved and restored with the instance state,
     * and shown by onPrepareDialog; a null or empty value hides that section of dialog 2.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched; it is set before showDialog(3) and cleared by
     * postTrackInfo, by a failed asset open and by onDestroy; saved as GettingTrackInfo so a
     * recreated activity knows a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * The running metadata or tag task for the track info dialog, held so onDestroy can cancel it
     * and postTrackInfo can drop it.
     */
    LoadTask trackInfoTask;
    /**
     * Compared with a live stream's URI in isDifferentFromLastHtml; when they are equal no
     * metadata fetch starts and empty metadata is posted instead. Volatile so a write from any
     * thread is seen by the UI thread.
     */
    volatile String lastBad7Html;

    /**
     * True when the playlist goes through the playlist manager; it decides the load path in
     * onCreate, the reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Cleared in onCreate; bindListAdapter starts track 0 only while it is true and clears it once
     * both playlist and service exist.
     */
    boolean autoPlayPending;
    /**
     * Set in onRetainNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    /**
     * Saved list view state; held from onRestoreInstanceState until onResume applies and clears
     * it.
     */
    private Parcelable listState;
    /**
     * Refresh menu item, non-null only while the options menu keeps it; showRefreshProgress swaps
     * a spinner into its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a progress request made before the menu existed, so onCreateOptionsMenu can show
     * the spinner once refreshMenuItem is found.
     */
    private boolean refreshProgressPending;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu or is removed.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be shown; it gates filling dialog 2 and saving
     * its scroll position, and forces a zero max age on the first load.
     */
    boolean showingTrackInfo;
    /**
     * Added to every adapter position to get a playlist index. No method here assigns it, so it
     * keeps its default 0 and positions map one to one.
     */
    private int listOffset;
    /**
     * The activity's playlist. PlaylistManagerReceiver replaces it on load or expand; on the
     * expandable path it stays null until that broadcast arrives.
     */
    Playlist playlist;
    PendingFetch durationTask;
    /**
     * Looked up lazily by the service receiver and cleared in onStop, so a stale view is never
     * reused after the activity stops.
     */
    SeekBar seekBar;
    /**
     * Cached by setTimeText; refreshPlaybackUi posts timeUpdater on it while playing.
     */
    TextView timeCurrentView;
    /**
     * Cached title view. playTrack and onStop null it, and refreshPlaybackUi only rewrites the
     * title while it is null.
     */
    private TextView trackTitleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last text passed to setTrackTitle, kept even when no title view exists so that it can be
     * saved and restored as StatusText.
     */
    String statusText;
    /**
     * Bound playback service; null before the connection completes and after onDestroy, so every
     * caller checks it first.
     */
    AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    boolean cacheServiceBound;
    /**
     * When non-null, downloads, cancels and deletes go straight to it; otherwise the context menu
     * falls back to starting AudioCacheService with an intent.
     */
    AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * -1 means the theme is not yet known; onCreate then reads the saved theme id through
     * UiHelper.
     */
    int themeId = -1;

    // the current source type
    private AudioSourceType sourceType = AudioSourceType.STREAM;

    /**
     * One Toast reused by showToast, so successive messages replace the visible text instead of
     * stacking separate toasts.
     */
    private Toast statusToast = null;

    /**
     * serviceBound and serviceBinding together guard binding: onStart binds only when both are
     * false, and onStop unbinds when either is true.
     */
    boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The ringtone, notification and alarm flags start false and share starts true;
     * onCreateContextMenu adds an entry only for a true flag, and onContextItemSelected checks the
     * flag again.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of wiring a
     * ShareActionProvider.
     */
    private boolean shareActionEnabled = false;
    boolean timeVisible = false;

    /**
     * Created with the activity, so runnables posted from fetch callbacks run on the thread that
     * created it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured at the end of onCreate; it stays -1 when no default display is
     * returned.
     */
    private int rotation = -1;

    /**
     * The audio connection is bound in onStart and playTrack and unbound in onStop; the cache
     * connection is held beside it.
     */
    private ServiceConnection audioConnection = new Radio148086AudioServiceConnection(this);
    private ServiceConnection cacheConnection = new Radio148086CacheConnection(this);

    /**
     * Toggles the elapsed-time view on and off: receivers start it when playback pauses and stop
     * it when playback stops, prepares or plays.
     */
    ClockUpdater clockUpdater = new ClockUpdater(new Radio148086BlinkToggler(this));
    /**
     * Posted one second ahead by refreshPlaybackUi while the service plays and the time view
     * exists.
     */
    Runnable timeUpdater = new Radio148086ProgressUpdater(this);

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById call below, or every lookup would return
        // null.
        setContentView(R.layout.audio_list);

        // The stub is swapped for the radio controls layout; if the layout has no stub the
        // controls are simply not inflated.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // The inflated root keeps the id from its own layout instead of taking the stub's id.
            stub.setInflatedId(View.NO_ID);
            View controlsView = stub.inflate();
            // A null inflation result hides the stub so no empty space is left.
            if (controlsView == null) {
                stub.setVisibility(View.GONE);
            } else {
                // set the foreground color for the track title
                TextView titleView = (TextView) controlsView.findViewById(R.id.track_title);
                if (titleView != null) {
                    try {
                        // parse may throw IllegalArgumentException; the catch below leaves the
                        // title with its layout colour.
                        int color = ColorParser.parse("#bebebe");
                        titleView.setTextColor(color);
                    } catch (IllegalArgumentException e) {
                        // keep the default color
                    }
                }
            }
        }

        // Each button is looked up only if not yet cached, and all three route to onClick, which
        // dispatches on the view id.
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

        // get the theme info
        if (themeId == -1) {
            // not yet set - get the saved theme id
            themeId = UiHelper.getThemeId(this);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Always passed as false, so the action bar gets its phone setup.
            final boolean isTablet = false;
            UiHelper.setupActionBar(actionBar, isTablet, sThemeProvider.getTheme(this, "classic"));
            UiHelper.applyTheme(this, actionBar, themeId);
        }
        final ListView list = getListView();
        // Registering the list makes a long press call onCreateContextMenu with the item's adapter
        // position.
        registerForContextMenu(list);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            BackgroundImageHelper.setImage(backgroundImage, getResources(), R.drawable.radio148086_background_image);
        }
        // tint the frosting screen
        View frosting = findViewById(R.id.background_frosting);
        // Half-transparent dark tint laid over the background image, if the layout has the
        // frosting view.
        if (frosting != null) {
            frosting.setBackgroundColor(0x7F333333);
        }

        // true when the track info dialog has to be restored
        boolean restoringTrackInfo = false;
        // Keys read here match those written in onSaveInstanceState; with no saved state every
        // field keeps its default.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                .getBoolean("ShowingTrackInfo");

            lastBad7Html = savedInstanceState
                .getString("LastBad7Html");

            String s = "got mLastBad7Html: " + lastBad7Html;

            pendingTrackItem = (AudioItem) savedInstanceState
                .getParcelable("GettingTrackInfo");

            // True when a fetch was pending or the dialog was open; either way the first playlist
            // load below uses a zero max age.
            restoringTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState
                .getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is reapplied only when one was saved, so a fresh layout keeps its
            // own text otherwise.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshProgressPending = savedInstanceState
                .getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState
                .getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState
                .getBoolean("PlaylistIsExpandable");
        }

        // create playlist
        autoPlayPending = false;
        // If the manager is already loading or expanding, no new load is started and its broadcast
        // will deliver the playlist. Only a first creation computes the flags here, because a
        // recreated activity has them from the bundle.
        if (Radio148086_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                // update the need for expanding flag
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio148086_track_types,
                    R.array.Radio148086_track_files);
                needRefreshAction = playlistExpandable;
            }
            // The spinner is shown only for an expansion in progress, not for a plain load.
            if (Radio148086_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            // Expandable playlists are loaded through the manager service; the result arrives
            // later as a broadcast.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio148086_track_types,
                R.array.Radio148086_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally 86400000 milliseconds, one day, is passed as the max age; while the
                // track info dialog is shown or being restored, 0 is passed instead.
                final long maxAgeMillis = !showingTrackInfo && !restoringTrackInfo
                    ? 86400000L : 0L;

                loadPlaylist(maxAgeMillis);
            } else {
                // A playlist that needs no expansion is built at once from the resource arrays and
                // bound to the list, with no manager broadcast involved.
                PlaylistExpander playlistBuilder = new PlaylistExpander(this)
                .setPath("Radio148086/radio_playlist_541300_554039_148086")
                .setResources(this, R.array.Radio148086_track_files, R.array.Radio148086_track_titles,
                    R.array.Radio148086_track_descriptions, R.array.Radio148086_track_types)
                .setLoadMode(PlaylistLoadMode.AUTOMATIC)
                .setPlaylistMode(currentPlaylistMode())
                .setRepeatMode(RepeatMode.OFF)
                .setOwner(getClass().getName());

                playlist = playlistBuilder.build();

                bindListAdapter(list);
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The tracker receives the content layout together with the lifecycle calls that follow in
        // the other callbacks.
        ActivityTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));

        AppSetup.init(this);

        // The rotation is read last, after the layout and playlist setup.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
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
    public void onClick(View view) {
        // Dispatches on the clicked view's id; a null view or an unknown id does nothing.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed to the service before the play intent, so the service
                    // plays this list from its current index, or from 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.refreshPlaylist();
                    Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                    intent.putExtra("com.caltavex.roc16.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    // Player type 3 is the same value onStart sends when binding.
                    intent.putExtra("com.caltavex.roc16.extra.PLAYER_TYPE", 3);
                    startService(intent);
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
                // Previous and next go to the service only while it plays this playlist; otherwise
                // the local cursor moves and the list is redrawn so its current row changes.
                if (isPlaybackOfThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaybackOfThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(AdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, so each tap flips
                // between the two.
                if (currentPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the mode
                // counts as OFF, so the first tap selects ONE_TRACK.
                RepeatMode repeatMode = playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
                switch (repeatMode) {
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
    protected void onListItemClick(ListView l, View v, int position, long id) {
        // Get the item that was clicked
        final int selectedPosition = position + listOffset;
        // A negative index is ignored; any other index is handed to playTrack, which reads the
        // item from the adapter.
        if (selectedPosition >= 0) {
            playTrack(selectedPosition);
        }
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        // Each item gets the raw adapter position as its item id and an action code as its group
        // id; onContextItemSelected adds listOffset back and switches on the same group numbers.
        final int selectedPosition = info.position + listOffset;

        // set a group id for each context menu item
        final int GROUP_SET_RINGTONE = 1;
        final int GROUP_SET_NOTIFICATION = 2;
        final int GROUP_SET_ALARM = 3;
        final int GROUP_SHARE = 4;
        final int GROUP_SHOW_TRACK_INFO = 6;

        // add the context menu items, following the enabled flags
        if (playlist != null && playlist.isValidIndex(selectedPosition)) {
            // No entries and no header are added when the index is invalid or no playlist exists,
            // so the menu stays empty.
            AudioItem item = playlist.getItem(selectedPosition);
            if (item != null) {
                // Track info is offered only when the item exists; otherwise only the generic
                // header is set.
                menu.setHeaderTitle(item.getTitle());
                // add "Show Track Info" option for this track
                menu.add(GROUP_SHOW_TRACK_INFO, info.position, 0,
                    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio; devices without one never see it.
            if (ringtoneEnabled && isTelephonyCapable()) {
                // add "Set Ringtone" option for this track
                menu.add(GROUP_SET_RINGTONE, info.position, 0,
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                // add "Set Notification Sound" option for this track
                menu.add(GROUP_SET_NOTIFICATION, info.position, 0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                // add "Set Alarm sound" option for this track
                menu.add(GROUP_SET_ALARM, info.position, 0,
                    R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                // add "Share" option for this track
                menu.add(GROUP_SHARE, info.position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        final int itemId = item.getItemId();
        // Items without an id are not track entries and go to the default handling.
        if (itemId == -1) {
            // the item id is not set if not a track item
            return super.onContextItemSelected(item);
        }
        // The stored id is the adapter position, so listOffset is added again to reach the
        // playlist index.
        final int selectedPosition = itemId + listOffset;

        // Group ids 1 to 4 and 6 are the ones onCreateContextMenu adds; a group with no case falls
        // to super.
        switch(item.getGroupId()) {
            case 1:
                // The enabled flag is checked again, so a disabled action does nothing even if its
                // item was created.
                if (ringtoneEnabled) {
                    setRingtone(selectedPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (notificationEnabled) {
                    setRingtone(selectedPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (alarmEnabled) {
                    setRingtone(selectedPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            case 4:
                if (shareEnabled) {
                    // create a share intent for this selected item
                    String artistTitle = null;
                    Intent shareIntent = null;
                    // A missing playlist or item shows a toast and leaves artistTitle null, so no
                    // share intent is started.
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(selectedPosition);
                        if (selectedItem != null) {
                            artistTitle = formatTrackLabel(selectedItem);
                            if (artistTitle == null || artistTitle.length() == 0) {
                                artistTitle = getString(R.string.listening_to,
                                    UiHelper.getStationName(this, themeId));
                            }
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    // The intent is built only when a label exists; the chooser is not used, so
                    // the send intent starts directly.
                    if (artistTitle != null) {
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, artistTitle);
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                // get info from selected item
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(selectedPosition);
                    // Storing the item before showDialog(3) matters: onPrepareDialog reads
                    // pendingTrackItem to pick and start the fetch task.
                    if (selectedItem != null) {
                        selectedItem.getTrackType().isLiveStream();
                        // may only take a moment to get the info
                        pendingTrackItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // start caching this item and play it if it is a valid item
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(selectedPosition);
                    // Only downloadable items that are not live streams are cached. The bound
                    // cache service is used when present, otherwise an intent starts the service
                    // with the URI and an autoplay flag of true.
                    if (selectedItem != null
                        && selectedItem.isDownloadable()
                        && !selectedItem.getTrackType().isLiveStream()) {
                        // it is allowed to download this

                        if (audioCacheService != null) {
                            audioCacheService.download(selectedItem.getUri(), false, true);
                        } else {
                            Intent downloadIntent =
                                new Intent("com.caltavex.roc16.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.caltavex.roc16.extra.FROM_URI",
                                selectedItem.getUri());
                            downloadIntent.putExtra("com.caltavex.roc16.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 12:
                // start caching this item if it is a valid item
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(selectedPosition);
                    if (selectedItem != null
                        && selectedItem.isDownloadable()
                        && !selectedItem.getTrackType().isLiveStream()) {
                        // it is allowed to download this

                        if (audioCacheService != null) {
                            // Same checks as the case above, but nothing is played after the
                            // download completes.
                            audioCacheService.download(selectedItem.getUri(), false, false);
                        } else {
                            Intent downloadIntent =
                                new Intent("com.caltavex.roc16.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.caltavex.roc16.extra.FROM_URI",
                                selectedItem.getUri());
                            downloadIntent.putExtra("com.caltavex.roc16.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // stop caching this item if it is a valid item
                if (playlist != null && audioCacheService != null) {
                    // Cancelling needs the bound cache service; unlike download and delete there
                    // is no intent fallback.
                    AudioItem selectedItem = playlist.getItem(selectedPosition);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.getUri());
                    }
                }
                break;
            case 14:
                // start playing if it is a valid item
                playTrack(selectedPosition);
                break;
            case 15:
                // Groups 14 and 15 both simply play the selected index.
                playTrack(selectedPosition);
                break;
            // Pause and stop act only when the service plays this playlist and the selected row is
            // its current track; autoplay is turned off first so the service does not continue.
            case 16: {
                // take action only if this selection is the playing track
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(selectedPosition)) {
                    // pause the selected track
                    audioService.refreshPlaylist();
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17: {
                // take action only if this selection is the playing track
                if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist())
                    && playlist.isCurrentIndex(selectedPosition)) {
                    // stop the selected track
                    audioService.refreshPlaylist();
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 18: {
                boolean actionTaken = false;
                // If the selection is the playing track, the player is released and its cache
                // value reset to 0; otherwise only the cache value is reset. The list is redrawn
                // only when one of these was done.
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(selectedPosition)) {
                        // stop any and all tracks
                        audioService.refreshPlaylist();
                        audioService.setAutoPlay(false);
                        // Releasing the player comes after autoplay is turned off, so nothing
                        // restarts the released track.
                        audioService.releasePlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setItemValue(playlist.getItemUri(selectedPosition), 0);
                        }
                        actionTaken = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemValue(playlist.getItemUri(selectedPosition), 0);

                        // we need to update the cached status of this track
                        actionTaken = true;
                    }
                    if (actionTaken) {
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // delete a valid cached track
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(selectedPosition);

                    // With the bound cache service the file is deleted directly; without it a
                    // delete intent carrying the URI is sent.
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.getUri());
                        } else {
                            Intent deleteIntent =
                                new Intent("com.caltavex.roc16.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.caltavex.roc16.extra.FROM_URI",
                                selectedItem.getUri());
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }

        // Every case that breaks instead of returning reports the selection as consumed.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Ids 0, 2 and 3 are built here; any other id goes to the default implementation.
        switch (id) {
            case 0:
                dialog = DialogFactory.create(this);
                break;
            case 2:
                // The inflated view is kept in a field because the framework caches the created
                // dialog per id, so onPrepareDialog refills this same view each time it is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new Radio148086DismissFlagClickListener(this))
                    .setOnCancelListener(new Radio148086DismissFlagCancelListener(this))
                    .create();
                break;
            case 3: {
                // Indeterminate because the fetch started in onPrepareDialog has no progress to
                // report.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog hands control to a listener built with this
                // activity.
                progressDialog.setOnCancelListener(new Radio148086CancelTrackInfoListener(this));
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set and its view exists.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the placeholder text instead of a blank line.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each optional section, here artist and below album, year, stream data and
                // description, shows its heading, divider and text together when the value is
                // non-empty and hides all three otherwise. setTrackInfo always blanks artist,
                // album and year, so those sections are hidden after a fetch.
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

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // The scroll runnable is posted only when a description is shown, because
                        // the description is what makes the content tall enough to scroll.
                        if (scrollView != null) {
                            // restore the scroll position once laid out
                            scrollView.post(new Radio148086ScrollRunnable(this, scrollView));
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
        } else if (id == 3) {
            // Dialog 3 starts a fetch each time it is shown; with no pending item an error
            // runnable is posted instead.
            AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams get a metadata fetch unless their URI equals lastBad7Html; a null
                // URI also counts as equal, and in both cases empty metadata is posted at once.
                if (item.getTrackType().isLiveStream()) {
                    if (isDifferentFromLastHtml(item.getUri())) {
                        pendingTrackItem = item;
                        Radio148086ItemListener callback = new Radio148086ItemListener(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.getUri()});
                    } else {
                        postTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    Radio148086TrackInfoListener callback = new Radio148086TrackInfoListener(this, item);
                    // Asset tracks are read through an asset file descriptor and other tracks
                    // through their URI, and both report to the same callback.
                    if (item.isAsset()) {
                        AssetTagTask task = new AssetTagTask(callback);
                        trackInfoTask = task;
                        try {
                            String uri = item.getUri();
                            String folder = playlist != null ? playlist.getFolder() : null;
                            // The playlist folder is prefixed when non-empty; for example folder
                            // "music" and URI "a.mp3" open "music/a.mp3", while a null or empty
                            // folder opens "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // When the asset cannot be opened the fetch state is cleared and a
                            // runnable for the item is posted, so the progress dialog does not
                            // wait for a task that never started.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Radio148086TrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        TagTask task = new TagTask(callback);
                        trackInfoTask = task;
                        task.execute(new String[]{item.getUri()});
                    }
                }
            } else if (handler != null) {
                // Reached when the dialog is prepared with no pending item, for example after the
                // fetch finished before a restart.
                handler.post(new Radio148086ErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getSupportMenuInflater();
        // The radio menu is inflated first and the default menu after it, so the refresh item is
        // only looked up once both are in place.
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // Only one share route exists at a time: either the provider wired here or the plain share
        // item handled in onOptionsItemSelected.
        if (shareActionEnabled) {
            // set up the share action provider
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider sharePro =
                    (ShareActionProvider) shareItem.getActionProvider();
                if (sharePro != null) {
                    // The provider keeps its ranking of share targets in this file.
                    sharePro.setShareHistoryFileName("share_history.xml");
                    sharePro.setShareIntent(buildShareIntent());
                }
            }
        } else {
            // Without the share action the item is removed, so the share case in
            // onOptionsItemSelected is never reached.
            menu.removeItem(R.id.share);
        }

        menuInflater.inflate(R.menu.default_options_menu, menu);

        // The item is kept only when a refresh is possible, and a spinner requested before the
        // menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshProgress();
            }
        } else {
            // Clearing the field makes later showRefreshProgress calls just set the pending flag.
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
        boolean handled = false;

        switch (item.getItemId()) {
            // Stop counts as handled even when no service is bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.refresh:
                // Saving the scroll position first lets bindListAdapter restore it once the
                // expanded playlist arrives.
                savePosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share: {
                // immediately launch a share intent
                final Intent intent = buildShareIntent();
                startActivity(intent);

                handled = true;
                break;
            }
            // The shuffle items leave handled false, so after the mode change the item still goes
            // on to UiHelper and the superclass.
            case R.id.shuffle_mode_on:
                setPlaylistMode(PlaylistMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items are handled only when a playlist exists; otherwise they fall
                // through to the common handlers.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track: {
                if (playlist != null) {
                    AudioService currentService = audioService;
                }
                // This branch shows the no-current-track toast whether or not a playlist exists,
                // and reports the item as handled.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            default:
                break;
        }

        // if still not handled, try the common options, then super
        return handled || UiHelper.handleOptionsItem(this, item)
            || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        super.onDestroy();
        // Cancelling with interruption stops a running fetch so its callback cannot post into a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        // Dropping both drawables releases the background image memory held by the view.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onPause() {
        ActivityTracker.onPause(this);
        super.onPause();
        // The scroll position and player state are written on every pause, so they survive even if
        // the process is killed afterwards.
        savePosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists are refreshed on restart: EXPANDED re-runs the expansion,
        // SAVED reloads with a one-day max age, and any other status does nothing.
        if (playlistExpandable) {
            ActivityTracker.onRestart();
            PlaylistStatus status = Radio148086_PlaylistManager.getStatus(this);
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
        // The list state is held in a field because onResume, not this method, applies it to the
        // list view.
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Applied once and cleared, so a later resume without new saved state keeps the current
        // scroll.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        ActivityTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // Marked before the configuration-change instance is handed to the superclass; onPause
        // resets it.
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list state is also kept in the field, matching what onRestoreInstanceState would
        // set.
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        // The item is written only when a fetch is pending, so a restored null means no fetch.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the dialog shows; otherwise the key is absent and
        // restores as 0.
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
        // These flags let a recreated activity rebuild the refresh menu and spinner without asking
        // the manager again.
        outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onStart(this);
        UiHelper.updateActionBar(getSupportActionBar(), themeId);
        // The source type is read fresh from preferences on every start.
        sourceType = PodcastPreferences.getSourceType(this);
        // serviceBinding is set before bindService so a second start before the connection returns
        // does not bind twice.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.caltavex.roc16.audio.action.START", null, this,
                AudioService.class);
            // Player type 3 matches the value sent with the play intent in onClick.
            intent.putExtra("com.caltavex.roc16.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered on every start because onStop unregisters them and nulls the
        // fields; the null checks prevent double registration.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.caltavex.roc16.broadcast.STATE_CHANGED");
            filter.addAction("com.caltavex.roc16.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.caltavex.roc16.broadcast.POSITION_CHANGED");
            filter.addAction("com.caltavex.roc16.broadcast.TRACK_CHANGED");
            filter.addAction("com.caltavex.roc16.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver(this);
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.caltavex.roc16.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.caltavex.roc16.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver(this);
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.caltavex.roc16.Radio148086.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.caltavex.roc16.Radio148086.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.caltavex.roc16.Radio148086.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.caltavex.roc16.Radio148086.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.caltavex.roc16.Radio148086.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver(this);
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // If the service is not connected yet this does nothing, since refreshPlaybackUi needs
        // audioService.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on stop unless the manager is already saving or expanding, because
        // expansion requests its own save.
        if (playlistExpandable && !Radio148086_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // A running cache status task is cancelled with interruption and dropped, so none
        // continues while the activity is stopped.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A bind still in progress is also unbound, so a connection does not arrive after the
        // activity stopped.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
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
        // Cached views are dropped so they are looked up again after the next start.
        trackTitleView = null;
        seekBar = null;
        // This also clears refreshProgressPending, so no spinner returns on the next menu creation
        // unless requested again.
        hideRefreshProgress();
        ActivityTracker.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The mode comes from the activity's playlist, then from the service, and is SEQUENTIAL when
     * neither exists.
     */
    final PlaylistMode currentPlaylistMode() {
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
     * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver expands the
     * playlist on the second.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.caltavex.roc16.Radio148086.PlaylistManager.action.LOAD", null,
            this, Radio148086_PlaylistManager.class);
        loadIntent.putExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME", "Radio148086_playlist.json");
        loadIntent.putExtra("com.caltavex.roc16.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The first call creates the adapter and later calls swap the playlist into the existing one;
     * a null list view does nothing.
     */
    void bindListAdapter(ListView list) {
        if (list != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this,
                        playlist,
                        R.layout.audio_list_row_radio148086));
            } else {
                // update the adapter
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // Restore previous position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            // listIndex and listTop are written by savePosition and default to the top of the list.
            if (prefs != null) {
                // Index and offset are read back as written by savePosition; with no saved values
                // the list starts at the top.
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, top);
            }

            // start the first track if the service needs a new playlist
            if (autoPlayPending && playlist != null && audioService != null) {
                // Track 0 starts when the service is idle, or active on a different playlist. The
                // flag is cleared whenever both playlist and service exist, but stays set while
                // the service is unbound.
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isIdle()
                    || (audioService.isActive() && !sameAsService)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Clears the fetch state first, then posts the ready runnable to the handler, so the dialog
     * update runs on the handler's thread rather than the caller's.
     */
    void postTrackInfo(AudioItem audioItem,
        StreamMetadata streamMetadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new TrackInfoReadyRunnable(this, audioItem, streamMetadata));
        }
    }

    /**
     * Fills the track info fields from the item and the optional stream metadata.
     */
    void setTrackInfo(AudioItem audioItem, StreamMetadata streamMetadata) {
        // Empty metadata is detected by identity with the shared empty instance. With real
        // metadata, a song title is appended after a blank line: title "Station" with song "Song"
        // gives "Station", an empty line, then "Song".
        if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (streamMetadata.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.getTitle() + lineSeparator + lineSeparator
                    + streamMetadata.getSongTitle();
            } else {
                trackInfoTitle = audioItem.getTitle();
            }
            // The stream section has five lines: online or offline, from a non-zero status;
            // current and unique listeners; peak listeners; max listeners; and bitrate.
            trackInfoShoutcast = new StringBuilder()
                .append(streamMetadata.getStatus() != 0
                    ? getString(R.string.metadata_status_online)
                    : getString(R.string.metadata_status_offline))
                .append(lineSeparator)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(streamMetadata.getCurrentListeners()),
                    Integer.valueOf(streamMetadata.getUniqueListeners())))
                .append(lineSeparator)
                .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(streamMetadata.getPeakListeners())))
                .append(lineSeparator)
                .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(streamMetadata.getMaxListeners())))
                .append(lineSeparator)
                .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(streamMetadata.getBitrate())))
                .toString();
        } else {
            // Without metadata only the item title remains, and an empty stream section hides that
            // part of the dialog.
            trackInfoTitle = audioItem.getTitle();
            trackInfoShoutcast = "";
        }
        // Artist, album and year are always blanked, and only the description is taken from the
        // item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.getDescription();
    }

    /**
     * The mode goes to both the activity's and the service's playlist, then is stored under
     * PLAYLIST_MODE with a blocking commit.
     */
    private void setPlaylistMode(PlaylistMode mode, String toastMessage) {
        // set playlist mode
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
        }
        Playlist servicePlaylist = audioService != null
            ? audioService.getPlaylist()
            : null;
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(mode);
        }

        final String AUDIO_PREF_FILE = "com.caltavex.roc16.AudioActivity";

        SharedPreferences prefs = getSharedPreferences(AUDIO_PREF_FILE,
            MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("PLAYLIST_MODE", mode.name());
                prefEditor.commit();
            }
        }

        // put up a toast that tells the user shuffle is on or off
        if (toastMessage != null && toastMessage.length() > 0) {
            // Menu callers pass null, so only the tap on the shuffle box shows a toast.
            showToast(toastMessage);
        }
    }

    /**
     * Same pattern as setPlaylistMode, but the service takes the repeat mode directly and the key
     * is REPEAT_MODE.
     */
    private void setRepeatMode(RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }

        final String AUDIO_PREF_FILE = "com.caltavex.roc16.AudioActivity";

        SharedPreferences prefs = getSharedPreferences(AUDIO_PREF_FILE,
            MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefEditor != null) {
                prefEditor.putString("REPEAT_MODE", mode.name());
                prefEditor.commit();
            }
        }

        // put up a toast that tells the user the repeat mode
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * A playing state counts only while the service plays this playlist; play and pause are then
     * shown mutually exclusive, so exactly one is visible.
     */
    private void updatePlayButtons(boolean isPlaying) {

        // update play/pause button
        isPlaying = isPlaying && isPlaybackOfThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true if the track's file exists in the audio cache.
     */
    boolean isCached(String uri) {
        // The file check runs only with a bound cache service and a non-empty URI; otherwise the
        // result is false.
        return audioCacheService != null && uri != null && uri.length() > 0
            && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * A null URI returns false, which makes onPrepareDialog post empty metadata instead of
     * fetching.
     */
    private boolean isDifferentFromLastHtml(String html) {
        return html != null && !html.equals(lastBad7Html);
    }

    /**
     * The current index is set before the service gets the playlist, so the service starts from
     * the chosen track.
     */
    private void playTrack(int newTrack) {
        if (playlist != null) {
            playlist.setCurrentIndex(newTrack);
        }

        // The item comes from the list adapter, so this needs an adapter to be bound.
        final AudioItem selectedAudioItem =
            (AudioItem) getListAdapter().getItem(newTrack);

        if (selectedAudioItem != null) {
            if (audioService != null) {
                // play the selected track
                audioService.setPlaylist(playlist);
                audioService.refreshPlaylist();
                // Autoplay is turned off before the play intent is sent, just as for pause and
                // stop.
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
                intent.putExtra("com.caltavex.roc16.extra.TRACK_INDEX",
                    newTrack);
                startService(intent);
                // Nulling the cached title view makes the next refreshPlaybackUi rewrite the title
                // for the new track.
                trackTitleView = null;
                // If not yet bound, the same play intent is used to bind; otherwise the controls
                // are refreshed at once.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" with only the parts present; for example title "Song",
     * artist "A", no album and year "1999" give "Song (A, 1999)". A public URI is appended after a
     * space, a missing title falls back to the URI or "", and the result is wrapped in the
     * listening-to string.
     */
    private String formatTrackLabel(AudioItem item) {
        String statusText = "";
        if (item != null) {
            statusText = item.getTitle();
            if (statusText != null && statusText.length() > 0) {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    statusText += " (";
                    if (haveArtist) {
                        statusText += artist;
                        if (haveAlbum) {
                            statusText += ", " + album;
                        }
                        if (haveYear) {
                            statusText += ", " + year;
                        }
                    } else if (haveAlbum) {
                        statusText += album;
                        if (haveYear) {
                            statusText += ", " + year;
                        }
                    } else if (haveYear) {
                        statusText += year;
                    }
                    statusText += ")";
                }
                // It is a stream - add the uri
                if (item.hasPublicUri()) {
                    // The space is added only when text already exists.
                    if (statusText.length() > 0) {
                        statusText += " ";
                    }

                    statusText += item.getUri();
                }
            } else {
                // the title is not set
                String uri = item.getUri();
                // Without a title only the URI is used, and with neither the label is just the
                // listening-to wrapper around "".
                if (uri != null && uri.length() > 0) {
                    statusText = item.getUri();
                } else {
                    statusText = "";
                }
            }
        }
        statusText = getString(R.string.listening_to, statusText);
        return statusText;

    }

    /**
     * Requires mounted external storage and a valid index. Live streams are refused, and ringtones
     * also need a phone radio; otherwise SetRingtoneService is started with the item, folder and
     * type, and its replies reach SetRingtoneReceiver.
     */
    private void setRingtone(int selectedPosition, int type) {
        if (Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.isValidIndex(selectedPosition)
                    ?
                    playlist.getItem(selectedPosition)
                    : null;

                if (selectedItem != null) {
                    // The refusal message names the kind of sound through ringtoneTypeName.
                    if (selectedItem.getTrackType().isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                ringtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    } else {
                        if (!isTelephonyCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        } else {
                            // start setting the ringtone
                            Intent ringtoneIntent = new Intent(this,
                                SetRingtoneService.class);
                            ringtoneIntent.putExtra(
                                "com.caltavex.roc16.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            ringtoneIntent.putExtra(
                                "com.caltavex.roc16.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            ringtoneIntent.putExtra(
                                "com.caltavex.roc16.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Null or empty messages are ignored; the toast is created on first use and then reused.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; every caller here passes one of them.
     */
    private String ringtoneTypeName(int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * The view is looked up once and cached; without it the text is dropped.
     */
    void setTimeText(String message) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(message);
        }

    }

    final void setTrackTitle(String message) {
        // statusText is stored before the view lookup, so the saved title stays right even without
        // a title view.
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    /**
     * The playlist handed to the manager is built without resource arrays; the array ids, file
     * name and a save-after-expanding flag travel as extras, and the manager replies with
     * PLAYLIST_EXPANDED.
     */
    final void expandPlaylist() {
        Intent expandIntent = new Intent("com.caltavex.roc16.Radio148086.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio148086_PlaylistManager.class);

        Playlist newPlaylist = new PlaylistExpander(this)
            .setPath("Radio148086/radio_playlist_541300_554039_148086")
            .setLoadMode(PlaylistLoadMode.AUTOMATIC)
            .setPlaylistMode(currentPlaylistMode())
            .setRepeatMode(RepeatMode.OFF)
            .setOwner(getClass().getName())
            .build();
        if (newPlaylist != null) {
            // The playlist is stored on the manager before the intent starts, so the service finds
            // it when it runs.
            Radio148086_PlaylistManager.setCurrentPlaylist(newPlaylist);
            expandIntent.putExtra("com.caltavex.roc16.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio148086_track_files);
            expandIntent.putExtra("com.caltavex.roc16.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio148086_track_titles);
            expandIntent.putExtra("com.caltavex.roc16.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio148086_track_descriptions);
            expandIntent.putExtra("com.caltavex.roc16.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio148086_track_types);
            expandIntent.putExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME",
                "Radio148086_playlist.json");
            // make sure we save when expanding
            expandIntent.putExtra("com.caltavex.roc16.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(expandIntent);
            showRefreshProgress();
        } else {
            // If no playlist could be built, the list is still bound with the existing playlist so
            // the screen is not left empty.
            Toast.makeText(this, R.string.unable_to_expand_playlist,
                Toast.LENGTH_LONG).show();
            // make sure the list is shown anyway
            bindListAdapter(getListView());
        }
    }

    private void savePosition() {
        // Save position
        int index = getListView().getFirstVisiblePosition();
        // The pixel offset of the first visible row is saved with its index; for example row 5
        // with its top at -20 saves listIndex 5 and listTop -20, which setSelectionFromTop
        // reproduces.
        View view = getListView().getChildAt(0);
        int top = (view == null) ? 0 : view.getTop();

        // Save the position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                editor.putInt("listTop", top);
                // Player state and current track are saved only when a playlist exists; the commit
                // blocks until written.
                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlayerState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Compares playlists with isSameAs rather than by identity, so a reloaded copy of the same
     * playlist still counts.
     */
    final boolean isPlaybackOfThisPlaylist() {
        return audioService != null
            && playlist != null
            && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean isTelephonyCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(
            Context.TELEPHONY_SERVICE);
        // A missing telephony manager counts as capable; only a phone type of NONE returns false.
        boolean isCapable = tm == null
            || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return isCapable;
    }

    /**
     * Text comes from the service's now-playing text, skipping the no-track text, plus the stream
     * URI; else from the current playlist item; else from the station name.
     */
    private Intent buildShareIntent() {
        String shareText = "";
        if (audioService != null && audioService.hasTrack()) {
            String nowPlaying = audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0
                && !nowPlaying.equals(getString(R.string.no_track))) {
                shareText = getString(R.string.listening_to, nowPlaying);
            }
            AudioItem serviceItem = audioService.getCurrentItem();
            if (serviceItem != null) {
                // check if it is an internet stream
                if (serviceItem.hasPublicUri()) {
                    // append the uri to the text
                    if (shareText.length() > 0) {
                        shareText += " ";
                    }
                    shareText += serviceItem.getUri();
                }
            }
        } else if (playlist != null) {
            // An index of -1 means no current track, so the label is not formatted.
            int position = playlist.getCurrentIndex();
            if (position != -1) {
                shareText = formatTrackLabel(playlist.getCurrentItem());
            }
        }
        // Any empty result falls back to the station name, so the intent always carries some text.
        if (shareText == null || shareText.length() == 0) {
            // use the default share text if none formatted above
            shareText = getString(R.string.listening_to, UiHelper.getStationName(this, themeId));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        return shareIntent;
    }

    /**
     * Without a menu item the request is only remembered; onCreateOptionsMenu replays it.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    /**
     * Clears the spinner and the pending flag together, so a later menu build does not show it
     * again.
     */
    final void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        refreshProgressPending = false;
    }

    /**
     * Does nothing unless the service plays this playlist; otherwise it updates the title, time
     * and buttons.
     */
    final void refreshPlaybackUi() {
        // Show the title, current track time and play buttons
        if (audioService != null && isPlaybackOfThisPlaylist()) {

            if (audioService.hasTrack()) {
                // only update the title if the title view was null
                final boolean setTrackTitle = trackTitleView == null;
                // The title is rewritten only when the cached view is null, which is why playTrack
                // and onStop clear it.
                if (setTrackTitle) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                // A position of -1 shows "0:00"; any other position is formatted by TimeFormat.
                int pos = audioService.getPosition();
                if (pos != -1) {
                    String duration = TimeFormat.format(pos);
                    setTimeText(duration);
                } else {
                    setTimeText("0:00");
                }

                // The first tick is posted one second ahead, and only while playing with a time
                // view present.
                if (audioService.isPlaying()
                    && timeCurrentView != null) {
                    timeCurrentView.postDelayed(timeUpdater, 1000L);
                }

            } else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is stored on the manager before the save intent starts, so the service saves
     * this playlist.
     */
    final void savePlaylist() {
        Intent saveIntent = new Intent("com.caltavex.roc16.Radio148086.PlaylistManager.action.SAVE", null,
            this, Radio148086_PlaylistManager.class);
        saveIntent.putExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME", "Radio148086_playlist.json");

        // hand the playlist to the playlist manager
        Radio148086_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Hands the loaded playlist to the audio service, keeping the service's
     * current track when the service plays the same playlist.
     */
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // With no service or no loaded playlist nothing happens; a service without a playlist just
        // receives the loaded one.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // prepareCompare runs before the matches call below.
                Playlist.prepareCompare();
                // When the service plays something that matches neither playlist it is left
                // untouched. When it plays the loaded playlist, its current track is carried into
                // the loaded copy.
                if (!servicePlaylist.matches(playlist)) {
                    // leave the service alone if it plays a different playlist
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }
                    // If the service index is -1 or no longer points at the playing item, the item
                    // is searched in the loaded playlist first as an item and then by URI.
                    int serviceIndex = servicePlaylist.getCurrentIndex();
                    if (serviceIndex == -1
                        || !AudioItem.isSameItem(
                            servicePlaylist.getItem(serviceIndex),
                            audioService.getCurrentItem())) {
                        // find the service's current item in the loaded playlist
                        AudioItem prevAudioItem = audioService.getCurrentItem();
                        if (prevAudioItem != null) {
                            serviceIndex = loadedPlaylist.indexOf(prevAudioItem);
                            if (serviceIndex == -1) {
                                serviceIndex = loadedPlaylist.indexOfUri(prevAudioItem.getUri());
                            }
                        } else {
                            serviceIndex = -1;
                        }
                    }
                    // The index is applied only when valid, so a track missing from the new list
                    // leaves the loaded playlist's own index.
                    if (loadedPlaylist.isValidIndex(serviceIndex)) {
                        loadedPlaylist.setCurrentIndex(serviceIndex);
                    }
                }
                // take over the player state of the audio service
                loadedPlaylist.setPlayerState(audioService.getState());
            }
            // replace the service's playlist with the newly loaded playlist
            audioService.setPlaylist(loadedPlaylist);
            // The state copy and the playlist swap happen before the refresh, so the service
            // refreshes with the new playlist in place.
            audioService.refreshPlaylist();
        }
    }

    // !!!! BROADCAST RECEIVERS !!!!

    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * Kept for parity with the other receivers; both ringtone replies are received and
         * ignored.
         */
        final Radio148086 activity;

        public SetRingtoneReceiver(Radio148086 activityValue) {
            super();
            activity = activityValue;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.caltavex.roc16.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // nothing to do

            } else if ("com.caltavex.roc16.SetRingtoneService.ERROR".equals(action)) {
                // nothing to do
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Holds the activity to update; as an inner class the receiver could also reach it
         * directly.
         */
        final Radio148086 activity;

        public AudioServiceReceiver(Radio148086 activityValue) {
            super();
            activity = activityValue;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // All updates are ignored unless the service plays this activity's playlist.
            final String action = intent.getAction();

            // ignore updates coming from service that is not playing
            // current playlist
            if (!activity.isPlaybackOfThisPlaylist()) {
                return;
            }

            if ("com.caltavex.roc16.broadcast.STATE_CHANGED".equals(action)) {
                final String playerStateText = intent.getStringExtra(
                    "com.caltavex.roc16.extra.STATE");
                final int playerTypeHint = intent.getIntExtra(
                    "com.caltavex.roc16.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold the exact name of a PlayerState constant, or valueOf
                // throws.
                final PlayerState playerState = PlayerState.valueOf(playerStateText);

                switch (playerState) {
                    // Stopped resets the seek bar, time and buttons, stops blinking, and blanks
                    // the title unless it already shows the no-track text.
                    case Stopped:
                        if (activity.seekBar == null) {
                            activity.seekBar =
                                (SeekBar) activity.findViewById(R.id.seekbar);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setTimeText("0:00");
                        activity.updatePlayButtons(false);
                        if (activity.clockUpdater != null
                            && activity.timeCurrentView != null) {
                            activity.clockUpdater.stopBlinking();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // clear the old status text since
                        // currently listening is stopped
                        if (activity.statusText != null
                            && !activity.statusText.equals(
                                activity.getString(R.string.no_track))) {
                            activity.setTrackTitle("");
                        }
                        break;
                    // Paused keeps the current time and starts it blinking.
                    case Paused:
                        activity.updatePlayButtons(false);
                        if (activity.clockUpdater != null) {
                            activity.clockUpdater.startBlinking();
                        }
                        break;
                    // Preparing shows the service's now-playing text and the pause button, and
                    // resets progress for the new track.
                    case Preparing:
                        if (activity.audioService != null) {
                            activity.setTrackTitle(activity.audioService.getNowPlayingText());
                        }
                        activity.updatePlayButtons(true);
                        if (activity.clockUpdater != null
                            && activity.timeCurrentView != null) {
                            activity.clockUpdater.stopBlinking();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (activity.seekBar != null) {
                            activity.seekBar.setProgress(0);
                        }
                        activity.setTimeText("0:00");

                        break;
                    // Playing refreshes everything from the service, which also schedules the time
                    // updater.
                    case Playing:
                        activity.refreshPlaybackUi();
                        activity.updatePlayButtons(true);
                        if (activity.clockUpdater != null
                            && activity.timeCurrentView != null) {
                            activity.clockUpdater.stopBlinking();
                            activity.timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change, so its rows reflect the new state.
                BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.caltavex.roc16.broadcast.POSITION_CHANGED".equals(action)) {
                // update the progress and time elapsed
                final int pos = intent.getIntExtra(
                    "com.caltavex.roc16.extra.SEEK_POSITION", 0);
                // The time text is updated whether or not the seek bar exists; only the progress
                // needs it.
                if (activity.seekBar != null) {
                    activity.seekBar.setProgress(pos);
                    final String duration = TimeFormat.format(pos);
                    activity.setTimeText(duration);
                } else {
                    final String duration = TimeFormat.format(pos);
                    activity.setTimeText(duration);
                }
            } else if ("com.caltavex.roc16.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do when the track changes
            } else if ("com.caltavex.roc16.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra(
                    "com.caltavex.roc16.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no-track text. A real text while stopped is blanked
                // unless the title already shows no track, which matches the Stopped handling.
                if (text == null || text.length() == 0) {
                    text = activity.getString(R.string.no_track);
                } else if (activity.audioService != null) {
                    // clear the text if stopped and the current text is not "No Track"
                    final PlayerState state = activity.audioService.getState();
                    if (state == PlayerState.Stopped
                        && activity.statusText != null
                        && !activity.statusText.equals(
                            activity.getString(R.string.no_track))) {
                        text = "";
                    }
                }
                activity.setTrackTitle(text);
            } else if ("com.caltavex.roc16.broadcast.ERROR".equals(action)) {
                // Only a non-null error message replaces the title.
                final String message = intent.getStringExtra(
                        "com.caltavex.roc16.extra.ERROR_MESSAGE");
                if (message != null) {
                    activity.setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        Radio148086 activity;

        @Override
        public void onReceive(Context context, Intent intent) {

        }

    }

    /**
     * Handles the playlist manager's load, expand, save and error broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        final Radio148086 activity;

        public PlaylistManagerReceiver(Radio148086 activityValue) {
            super();
            activity = activityValue;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.caltavex.roc16.Radio148086.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service takes the new playlist only
                // if it has none or plays the old one.
                boolean setPlaylistOnAudioService = activity.audioService != null
                    && (activity.audioService.getPlaylist() == null
                        || activity.audioService.getPlaylist().isSameAs(activity.playlist));

                // reset the repeat and playlist mode
                RepeatMode repeatMode = RepeatMode.OFF;
                // The mode is read before the replacement, so it comes from the old playlist or
                // the service, while repeat is reset to OFF.
                PlaylistMode playlistMode = activity.currentPlaylistMode();

                Playlist loadedPlaylist = Radio148086_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    activity.playlist = loadedPlaylist;

                    activity.playlist.setRepeatMode(repeatMode);
                    activity.playlist.setPlaylistMode(playlistMode);

                    // Sync, rebind, save and service update run in this order, so the saved and
                    // served playlist is the one now shown.
                    activity.syncServicePlaylist(activity.playlist);

                    // recreate the UI for the new playlist
                    activity.bindListAdapter(activity.getListView());

                    // save the loaded playlist
                    activity.savePlaylist();

                    if (setPlaylistOnAudioService) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.refreshPlaylist();
                    }

                    activity.refreshPlaybackUi();

                    // A paused service on this playlist makes the time blink again after the
                    // refresh.
                    if (activity.audioService != null
                        && activity.isPlaybackOfThisPlaylist()
                        && activity.audioService.getState() == PlayerState.Paused) {
                        if (activity.clockUpdater != null) {
                            activity.clockUpdater.startBlinking();
                        }
                    }
                }

            } else if ("com.caltavex.roc16.Radio148086.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // expand the playlist now
                activity.expandPlaylist();

            } else if ("com.caltavex.roc16.Radio148086.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as a load, except that nothing is saved here because the expansion
                // was asked to save.
                boolean setPlaylistOnAudioService = activity.audioService != null
                    && (activity.audioService.getPlaylist() == null
                        || activity.audioService.getPlaylist().isSameAs(activity.playlist));

                // reset the repeat and playlist mode
                RepeatMode repeatMode = RepeatMode.OFF;
                PlaylistMode playlistMode = activity.currentPlaylistMode();
                Playlist loadedPlaylist = Radio148086_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    activity.playlist = loadedPlaylist;

                    activity.playlist.setRepeatMode(repeatMode);
                    activity.playlist.setPlaylistMode(playlistMode);

                    activity.syncServicePlaylist(activity.playlist);

                    // recreate the UI for the new playlist
                    activity.bindListAdapter(activity.getListView());

                    if (setPlaylistOnAudioService) {
                        activity.audioService.setPlaylist(activity.playlist);
                        activity.audioService.refreshPlaylist();
                    }
                }
                // The spinner is hidden even when no playlist came back.
                activity.hideRefreshProgress();

            } else if ("com.caltavex.roc16.Radio148086.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // nothing to do
            } else if ("com.caltavex.roc16.Radio148086.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must be an exact PlaylistStatus name; only ERROR_EXPANDING has
                // an effect, hiding the spinner.
                final String stateString = intent.getStringExtra(
                    "com.caltavex.roc16.PlaylistManager.extra.STATUS");
                if (stateString != null) {
                    final PlaylistStatus state = PlaylistStatus.valueOf(stateString);
                    switch (state) {
                        case ERROR_EXPANDING:
                            activity.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

}
