/*
 * Radio screen that lists a station playlist and drives a bound AudioService through intents to
 * its play, pause, stop, previous and next actions. The playlist is either built at once from
 * resource arrays or loaded and expanded by Radio148091_PlaylistManager. That manager shares the
 * Playlist object through its static current-playlist slot and reports back by broadcast. onStart
 * binds the service and registers three receivers; onStop unbinds them and saves the playlist. The
 * receivers call back into package-private fields and methods here. Track info uses dialog 3,
 * which starts a tag or metadata task, and dialog 2, which shows the fields set by setTrackInfo.
 * View and fetch state survive recreation through the Bundle, and list position and modes go to
 * SharedPreferences.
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

public class Radio148091 extends SherlockListActivity implements View.OnClickListener
{
    private static boolean debugEnabled = true;
    /**
     * Shared by all instances. onCreate asks it for the "classic" theme when it sets up the action
     * bar.
     */
    private static ThemeHelper themeProvider = new ThemeHelper();
    private Radio148091$PlaylistManagerReceiver playlistManagerReceiver;
    private PlayerCacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState captures it only while the
     * dialog shows, and onCreate reads it back so the dialog can reopen at the same place.
     */
    int trackInfoScrollY;
    /**
     * Fields for the track info dialog. setTrackInfo fills them, onPrepareDialog for id 2 shows
     * each one that is non-empty, and the instance state bundle carries them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null from the context menu choice until
     * postTrackInfo or an asset failure clears it. It is saved as GettingTrackInfo, so onCreate
     * can tell that a fetch was under way.
     */
    AudioItem trackInfoItem;
    /**
     * The running tag or metadata task, kept so that onDestroy can cancel it.
     */
    LoadTask infoTask;
    /**
     * Compared with a live stream's URI by differsFromLastHtml. When they are equal,
     * onPrepareDialog skips the network fetch and posts empty metadata instead. It is saved and
     * restored with the instance state.
     */
    volatile String lastBad7Html;
    /**
     * True when the playlist goes through the manager service rather than being built directly. It
     * decides whether onRestart reloads and whether onStop saves.
     */
    private boolean playlistExpandable;
    /**
     * Consumed by updateListAdapter, which may start track 0 once and then clears it. onCreate
     * resets it to false.
     */
    boolean autoPlayPending;
    private boolean retainingConfig;
    /**
     * List scroll state from the restored bundle. onResume applies it once and then drops it.
     */
    private Parcelable listState;
    /**
     * Refresh action item, or null when the menu has no refresh action. Its action view is swapped
     * for a spinner while the manager works.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh item existed. onCreateOptionsMenu honours
     * it once the item is created.
     */
    private boolean progressPending;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Added to a list position to get a playlist index in the click and context menu handlers. For
     * example, position 3 with an offset of 0 is index 3.
     */
    private int positionOffset;
    /**
     * The activity's own playlist. It may be a different object from the service's;
     * isServicePlayingPlaylist compares the two.
     */
    Playlist playlist;
    PendingFetch pendingTask;
    SeekBar seekBar;
    TextView currentTimeView;
    private TextView titleView;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Last text passed to setTitleText, even when no view was found. The receivers compare it with
     * the no_track string, and it is kept in the instance state.
     */
    String statusText;
    /**
     * Bound player service. It is null until the connection supplies it and again after onDestroy,
     * so callers test it before use.
     */
    AudioService audioService;
    private Radio148091$AudioServiceReceiver audioServiceReceiver;
    boolean cacheServiceBound;
    /**
     * When this is null, the cache actions in the context menu fall back to intents sent to
     * AudioCacheService.
     */
    AudioCacheService audioCacheService;
    private Radio148091$SetRingtoneReceiver ringtoneReceiver;
    /**
     * -1 means no theme chosen yet; onCreate fills it in only in that case.
     */
    int themeId = -1;
    private AudioSourceType sourceType = AudioSourceType.STREAM;
    /**
     * A single Toast reused by showToast. Its text is replaced and shown again instead of a new
     * toast being made each time.
     */
    private Toast toast = null;
    /**
     * serviceBound and bindRequested together gate binding. bindRequested is set whenever
     * bindService is called, and onStop unbinds if either flag is set.
     */
    boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Feature switches for the context menu. Each one both adds an entry in onCreateContextMenu
     * and guards its handler in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * While false, onCreateOptionsMenu removes the share action item.
     */
    private boolean hasShareAction = false;
    boolean timeVisible = false;
    /**
     * Created with the activity, so runnables posted by postTrackInfo and onPrepareDialog run on
     * the thread that built it.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation captured in onCreate. It stays -1 if there is no default display.
     */
    private int displayRotation = -1;
    private ServiceConnection audioConnection = new PlayerServiceConnection(this);
    private ServiceConnection cacheConnection = new Radio148091CacheConnection(this);
    ClockUpdater clockUpdater = new ClockUpdater(new BlinkTask(this));
    Runnable progressUpdater = new ProgressTicker(this);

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

    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play)
        {
            // Play first hands the activity's playlist to the service, so the service plays this
            // list. The track index is the playlist's current index, or 0 when there is no
            // playlist.
            if (this.audioService != null)
            {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.refreshPlaylist();
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                intent.putExtra("com.caltavex.roc16.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                // Player type 3 is the same value the bind intent in onStart carries.
                intent.putExtra("com.caltavex.roc16.extra.PLAYER_TYPE", 3);
                this.startService(intent);
            }

        }
        else if (id == R.id.pause)
        {
            if (this.audioService != null)
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));

        }
        else if (id == R.id.stop)
        {
            if (this.audioService != null)
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));

        }
        else if (id == R.id.prev)
        {
            // When the service holds this playlist, the service changes track. Otherwise only the
            // local cursor moves, and the list is redrawn to mark the new current row.
            if (this.isServicePlayingPlaylist())
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            else if (this.playlist != null)
            {
                this.playlist.previous();
                BaseAdapter listAdapter = (BaseAdapter)this.getListAdapter();
                if (listAdapter != null)
                    listAdapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

        }
        else if (id == R.id.next)
        {
            if (this.isServicePlayingPlaylist())
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            else if (this.playlist != null)
            {
                this.playlist.next(AdvanceMode.MANUAL);
                BaseAdapter listAdapter = (BaseAdapter)this.getListAdapter();
                if (listAdapter != null)
                    listAdapter.notifyDataSetChanged();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

        }
        else if (id == R.id.indicator_shuffle_box)
        {
            // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
            // setPlaylistMode also persists the choice and shows the toast.
            if (this.getPlaylistMode() == PlaylistMode.SEQUENTIAL)
                this.setPlaylistMode(PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            else
                this.setPlaylistMode(PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));

        }
        else if (id == R.id.indicator_repeat_box)
        {
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. With no
            // playlist the current mode counts as OFF, so a tap sets ONE_TRACK on the service and
            // in the preferences.
            RepeatMode repeatMode = this.playlist != null ? this.playlist.getRepeatMode() : RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                this.setRepeatMode(RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                break;
                case ONE_TRACK:
                this.setRepeatMode(RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                break;
                case ALL_TRACKS:
                this.setRepeatMode(RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                break;
                default:
                break;
            }

        }

    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item)
    {
        int itemId = item.getItemId();
        boolean result;
        if (itemId != -1)
        {
            // Menu items carry the list position as their item id, as set in onCreateContextMenu.
            // Adding positionOffset turns it back into a playlist index.
            int index = this.positionOffset + itemId;
            switch (item.getGroupId()) {
                // Groups 1 to 3 map to the three RingtoneManager types, the only values
                // getRingtoneTypeName accepts. Each runs only while its feature flag is set.
                case 1:
                    if (this.ringtoneEnabled)
                        this.requestSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    if (this.notificationEnabled)
                        this.requestSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    if (this.alarmEnabled)
                        this.requestSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                case 4:
                    if (this.shareEnabled)
                    {
                        Intent shareIntent;
                        if (this.playlist != null)
                        {
                            AudioItem audioItem = this.playlist.getItem(index);
                            if (audioItem != null)
                            {
                                String text = this.buildNowPlayingText(audioItem);
                                // buildNowPlayingText wraps its text in the listening_to string.
                                // The station-name fallback applies only if that result comes back
                                // empty.
                                String shareText = text.length() == 0
                                        ? this.getString(R.string.listening_to, UiHelper.getStationName(this, this.themeId)) : text;
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }

                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }

                        if (shareIntent != null)
                            this.startActivity(shareIntent);

                    }
                    break;
                case 6:
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null)
                        {
                            audioItem.getTrackType().isLiveStream();
                            // The item is stored for onPrepareDialog, which starts the fetch when
                            // dialog 3 is shown.
                            this.trackInfoItem = audioItem;
                            this.showDialog(3);
                        }

                    }
                    break;
                case 11:
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(index);
                        // Cases 11 and 12 differ only in the autoplay flag: true here, false in
                        // 12. The flag is passed both as the bound call's last argument and as the
                        // AUTOPLAY extra. Live streams and items that are not downloadable are
                        // ignored.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream())
                        {
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.download(audioItem.getUri(), false, true);
                                // With the cache service bound, this break leaves the switch, so
                                // the download intent below is sent only when it is not bound.
                                break;
                            }
                            Intent intent = new Intent("com.caltavex.roc16.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.caltavex.roc16.extra.FROM_URI", audioItem.getUri());
                            intent.putExtra("com.caltavex.roc16.extra.AUTOPLAY", true);
                            this.startService(intent);
                        }

                    }
                    break;
                case 12:
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream())
                        {
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.download(audioItem.getUri(), false, false);
                                break;
                            }
                            Intent intent = new Intent("com.caltavex.roc16.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.caltavex.roc16.extra.FROM_URI", audioItem.getUri());
                            intent.putExtra("com.caltavex.roc16.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }

                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service. Unlike download and delete, this
                    // case has no intent fallback.
                    if (this.playlist != null && this.audioCacheService != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null)
                            this.audioCacheService.cancelDownload(audioItem.getUri());

                    }
                    break;
                case 14:
                    this.playTrack(index);
                    break;
                case 15:
                    this.playTrack(index);
                    break;
                case 16:
                    // Pause (case 16) and stop (case 17) act only on the track the service is
                    // currently on in this playlist. Autoplay is turned off first, so the service
                    // does not move on by itself.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index))
                    {
                        this.audioService.refreshPlaylist();
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index))
                    {
                        this.audioService.refreshPlaylist();
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null)
                    {
                        boolean changed;
                        // For the service's current track, the player is released and the item's
                        // cache value is set to 0. For any other track only the cache value is
                        // reset, and that needs the bound cache service. The list is redrawn only
                        // when one of these happened.
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index))
                        {
                            this.audioService.refreshPlaylist();
                            this.audioService.setAutoPlay(false);
                            this.audioService.releasePlayer();
                            if (this.audioCacheService != null)
                                this.audioCacheService.setItemValue(this.playlist.getItemUri(index), 0);

                            changed = true;
                        }
                        else if (this.audioCacheService != null)
                        {
                            this.audioCacheService.setItemValue(this.playlist.getItemUri(index), 0);
                            changed = true;
                        }
                        else
                            changed = false;

                        if (changed)
                        {
                            BaseAdapter listAdapter = (BaseAdapter)this.getListAdapter();
                            if (listAdapter != null)
                                listAdapter.notifyDataSetChanged();

                        }

                    }
                    break;
                case 19:
                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null)
                        {
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.deleteCachedFile(audioItem.getUri());
                                break;
                            }
                            Intent intent = new Intent("com.caltavex.roc16.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.caltavex.roc16.extra.FROM_URI", audioItem.getUri());
                            this.startService(intent);
                        }

                    }
                    break;
                default:
                    // Unknown groups return straight from super and skip result = true.
                    return super.onContextItemSelected(item);
            }
            result = true;
        }
        else
            result = super.onContextItemSelected(item);

        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.audio_list);
        ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // The inflated layout keeps its own root id.
            stub.setInflatedId(View.NO_ID);
            // The controls stub is inflated with the radio_controls layout before the buttons
            // below are looked up, so that findViewById can reach them.
            View controls = stub.inflate();
            if (controls == null)
            {
                stub.setVisibility(View.GONE);
            }
            else
            {
                TextView trackTitle = (TextView)controls.findViewById(R.id.track_title);
                if (trackTitle != null)
                    try {
                        // If ColorParser rejects the string, the exception is swallowed and the
                        // title keeps its layout colour.
                        trackTitle.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException e) {
                    }

            }

        }

        // Buttons are looked up only when not already cached. All three send their clicks to
        // onClick.
        if (this.playButton == null)
            this.playButton = (ImageButton)this.findViewById(R.id.play);

        if (this.playButton != null)
            this.playButton.setOnClickListener(this);

        if (this.pauseButton == null)
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);

        if (this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);

        if (this.stopButton == null)
            this.stopButton = (ImageButton)this.findViewById(R.id.stop);

        if (this.stopButton != null)
            this.stopButton.setOnClickListener(this);

        if (this.themeId == -1)
            this.themeId = UiHelper.getThemeId(this);

        ActionBar supportActionBar = this.getSupportActionBar();
        if (supportActionBar != null)
        {
            UiHelper.setupActionBar(supportActionBar, false, themeProvider.getTheme(this, "classic"));
            UiHelper.applyTheme(this, supportActionBar, this.themeId);
        }

        ListView listView = this.getListView();
        this.registerForContextMenu(listView);
        this.backgroundImage = ((ImageView)this.findViewById(R.id.background_image));
        if (this.backgroundImage != null)
            BackgroundImageHelper.setImage(this.backgroundImage, this.getResources(), R.drawable.radio148091_background_image);

        View frosting = this.findViewById(R.id.background_frosting);
        if (frosting != null)
            frosting.setBackgroundColor(2134061875);

        boolean gettingTrackInfo;
        // The keys read here mirror those written in onSaveInstanceState.
        if (savedInstanceState != null)
        {
            boolean showing = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBad7Html = savedInstanceState.getString("LastBad7Html");
            String message = "got mLastBad7Html: " + this.lastBad7Html;
            this.trackInfoItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));
            // A fetch is treated as under way if an item was saved mid-fetch, or if the info
            // dialog was showing.
            gettingTrackInfo = this.trackInfoItem != null ? true : showing;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null)
                this.setTitleText(this.statusText);

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            gettingTrackInfo = false;
        }

        this.autoPlayPending = false;
        // If the manager is already loading or expanding, its broadcast will deliver the playlist
        // later, so nothing is started here.
        if (!Radio148091_PlaylistManager.isLoadingOrExpanding(this))
        {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio148091_track_types, R.array.Radio148091_track_files);
            if (this.playlistExpandable)
            {
                this.needRefreshAction = true;
                // An expandable playlist is loaded from the saved file with a maximum age of
                // 86400000 ms, which is one day. The age is 0 when the track info dialog was
                // showing or being fetched.
                this.loadPlaylist(!this.showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            }
            else
            {
                // A playlist that is not expandable is built synchronously from the resource
                // arrays and bound to the list at once.
                this.playlist = new PlaylistExpander(this).setPath("Radio148091/radio_playlist_541300_554039_148091").setResources(this, R.array.Radio148091_track_files, R.array.Radio148091_track_titles, R.array.Radio148091_track_descriptions, R.array.Radio148091_track_types).setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(this.getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(this.getClass().getName()).build();
                this.updateListAdapter(listView);
            }

        }
        else
        {
            if (savedInstanceState == null)
            {
                // A fresh start while the manager is busy recomputes expandability, and the
                // refresh action is tied to it. A restored start already read both flags from the
                // bundle.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio148091_track_types, R.array.Radio148091_track_files);
            }

            if (Radio148091_PlaylistManager.isExpanding(this))
                this.showRefreshProgress();

        }

        // The volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityTracker.onCreate(this, (LinearLayout)this.findViewById(R.id.contentLayout));
        AppSetup.init(this);
        Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null)
            this.displayRotation = defaultDisplay.getRotation();

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
        // The item id stored below is the raw list position, and onContextItemSelected adds the
        // offset again. Indexes outside the playlist get no menu entries at all.
        int index = info.position + this.positionOffset;
        if ((this.playlist != null) && this.playlist.isValidIndex(index))
        {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.getTitle());
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Besides its flag, the ringtone entry also needs a telephony-capable device.
            if (this.ringtoneEnabled && this.hasTelephony())
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);

            if (this.notificationEnabled)
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);

            if (this.alarmEnabled)
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);

            if (this.shareEnabled)
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);

        }

    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
            case 0:
            dialog = DialogFactory.create(this);
            break;
            case 2:
            // The inflated view is kept so that onPrepareDialog can fill it and
            // onSaveInstanceState can read its scroll offset.
            this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new PlayerClickListener(this)).setOnCancelListener(new PlayerCancelListener(this)).create();
            break;
            case 3:
            // Dialog 3 is an indeterminate spinner shown while track info loads. Cancelling it
            // goes to PlayerLoadCancelListener.
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new PlayerLoadCancelListener(this));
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
        MenuInflater inflater = this.getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.hasShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                ShareActionProvider actionProvider = (ShareActionProvider)shareItem.getActionProvider();
                if (actionProvider != null)
                {
                    actionProvider.setShareHistoryFileName("share_history.xml");
                    // The share intent is built when the menu is created, from whatever is playing
                    // at that moment.
                    actionProvider.setShareIntent(this.createShareIntent());
                }

            }

        }
        else
        {
            menu.removeItem(R.id.share);
        }

        inflater.inflate(R.menu.default_options_menu, menu);
        // The refresh item exists only when needRefreshAction is set. A spinner request that
        // arrived before the menu existed is applied here.
        if (this.needRefreshAction)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending)
                this.showRefreshProgress();

        }
        else
        {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy()
    {
        ActivityTracker.onDestroy(this);
        super.onDestroy();
        // Cancelling the info task keeps its callback from arriving after the activity is gone.
        if (this.infoTask != null)
        {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        // Dropping both drawables releases the background image along with the view.
        if (this.backgroundImage != null)
        {
            this.backgroundImage.setImageDrawable(null);
            this.backgroundImage.setBackgroundDrawable(null);
            this.backgroundImage = null;
        }

    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id)
    {
        int index = position + this.positionOffset;
        // Negative indexes are ignored. playTrack reads the list adapter's item at the index.
        if (index >= 0)
            this.playTrack(index);

        super.onListItemClick(listView, view, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.stop:
            if (this.audioService != null)
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));

            handled = true;
            break;
            // Refresh stores the list position and player state first, then asks the manager to
            // rebuild the playlist. The result comes back as PLAYLIST_EXPANDED.
            case R.id.refresh:
            this.savePlaybackState();
            this.expandPlaylist();
            handled = true;
            break;
            case R.id.share:
            this.startActivity(this.createShareIntent());
            handled = true;
            break;
            // The shuffle entries leave handled false, so after the mode changes the item is still
            // offered to UiHelper and then to super.
            case R.id.shuffle_mode_on:
            this.setPlaylistMode(PlaylistMode.SHUFFLE, null);
            handled = false;
            break;
            case R.id.shuffle_mode_off:
            this.setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
            handled = false;
            break;
            // Each repeat entry counts as handled only when a playlist exists. Without one nothing
            // changes, and the item falls through.
            case R.id.repeat_mode_off:
            if (this.playlist != null)
            {
                this.setRepeatMode(RepeatMode.OFF, null);
                handled = true;
                break;
            }
            handled = false;
            break;
            case R.id.repeat_mode_single:
            if (this.playlist != null)
            {
                this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
                break;
            }
            handled = false;
            break;
            case R.id.repeat_mode_all:
            if (this.playlist != null)
            {
                this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
                break;
            }
            handled = false;
            break;
            case R.id.goto_current_track:
            if (this.playlist != null)
            {
                AudioService service = this.audioService;
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
            default:
            handled = false;
            break;
        }

        // UiHelper sees the item only when no case here handled it, and super only when UiHelper
        // also declines.
        return handled || UiHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        ActivityTracker.onPause(this);
        super.onPause();
        // List scroll position, player state and current track go to the activity's preferences,
        // where updateListAdapter later reads the scroll position back.
        this.savePlaybackState();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        // Each optional field's heading, line and text are shown together when non-empty, and
        // hidden together otherwise.
        if (id == 2)
        {
            // Fields are filled only while the info dialog is meant to be showing and its view
            // exists.
            if (this.showingTrackInfo && this.trackInfoView != null)
            {
                // An empty or missing title is replaced by the track_has_no_title string, so the
                // title row is never blank.
                TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0)
                        titleText.setText(this.trackInfoTitle);
                    else
                        titleText.setText(this.getString(R.string.track_has_no_title));

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);

                    if (artistText != null)
                    {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }

                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);

                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);

                    if (artistText != null)
                        artistText.setVisibility(View.GONE);

                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);

                    if (albumText != null)
                    {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }

                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);

                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);

                    if (albumText != null)
                        albumText.setVisibility(View.GONE);

                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);

                    if (yearText != null)
                    {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }

                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);

                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);

                    if (yearText != null)
                        yearText.setVisibility(View.GONE);

                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }

                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);

                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);

                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);

                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);

                    if (descriptionText != null)
                    {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is queued on the scroll view's message queue, so it runs
                            // after this method returns and the new text has been set.
                            scrollView.post(new PlayerScrollToPosition(this, scrollView));
                        }

                    }

                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);

                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);

                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);

                }

            }

        }
        else if (id == 3)
        {
            // A live stream fetches metadata only when its URI differs from lastBad7Html; otherwise
            // empty metadata is posted at once. Other tracks read tags from an asset or from a
            // file path.
            AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null)
                if (audioItem.getTrackType().isLiveStream())
                {
                    if (this.differsFromLastHtml(audioItem.getUri()))
                    {
                        this.trackInfoItem = audioItem;
                        RadioTrackCallback callback = new RadioTrackCallback(this, audioItem);
                        MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                        // The task is kept in infoTask so that onDestroy can cancel the network
                        // fetch.
                        this.infoTask = fetchTask;
                        fetchTask.execute(new String[]{ audioItem.getUri() });
                    }
                    else
                    {
                        this.postTrackInfo(audioItem, StreamMetadata.empty());
                    }

                }
                else
                {
                    this.trackInfoItem = audioItem;
                    PlayerTrackInfoCallback callback = new PlayerTrackInfoCallback(this, audioItem);
                    if (audioItem.isAsset())
                    {
                        AssetTagTask assetTask = new AssetTagTask(callback);
                        this.infoTask = assetTask;
                        try {
                            String uri = audioItem.getUri();
                            String folder = this.playlist != null ? this.playlist.getFolder() : null;
                            // Asset paths are relative to the playlist folder when it is set. For
                            // example, folder "music" with uri "a.mp3" opens "music/a.mp3", and a
                            // null or empty folder opens "a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{ this.getAssets().openFd(path) });
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared so it is
                            // not saved as pending, and a fallback runnable is posted in place of
                            // the task result.
                            e.printStackTrace();
                            this.infoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null)
                                this.handler.post(new PlayerTrackFallbackTask(this, audioItem));
                        }

                    }
                    else
                    {
                        TagTask fileTask = new TagTask(callback);
                        this.infoTask = fileTask;
                        fileTask.execute(new String[]{ audioItem.getUri() });
                    }

                }
            else if (this.handler != null)
                this.handler.post(new PlayerTrackInfoErrorToast(this));

        }

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only a manager-backed playlist is reloaded on restart. EXPANDED starts a new expansion,
        // SAVED reloads the file with a one-day maximum age, and any other status does nothing.
        if (this.playlistExpandable)
        {
            ActivityTracker.onRestart();
            PlaylistStatus status = Radio148091_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                this.expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                this.loadPlaylist(86400000L);

        }

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        // The state is held until onResume, where the list view restores it once.
        this.listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (this.listState != null)
        {
            this.getListView().onRestoreInstanceState(this.listState);
            this.listState = null;
        }

        ActivityTracker.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Set only here and cleared in onPause.
        this.retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The list state is written under the key that onRestoreInstanceState reads back.
        this.listState = this.getListView().onSaveInstanceState();
        outState.putParcelable("listState", this.listState);
        // GettingTrackInfo is written only while a fetch is pending, and onCreate reads its
        // presence as fetch in progress.
        if (this.trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);

        outState.putString("LastBad7Html", this.lastBad7Html);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        ActivityTracker.onStart(this);
        UiHelper.updateActionBar(this.getSupportActionBar(), this.themeId);
        this.sourceType = PodcastPreferences.getSourceType(this);
        // Binds at most once per start.
        if (!this.serviceBound && !this.bindRequested)
        {
            this.bindRequested = true;
            // The bind intent carries the same player type 3 that the play button sends.
            Intent intent = new Intent("com.caltavex.roc16.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.caltavex.roc16.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // and nulls all three, so every start registers them afresh.
        if (this.audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.caltavex.roc16.broadcast.STATE_CHANGED");
            filter.addAction("com.caltavex.roc16.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.caltavex.roc16.broadcast.POSITION_CHANGED");
            filter.addAction("com.caltavex.roc16.broadcast.TRACK_CHANGED");
            filter.addAction("com.caltavex.roc16.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Radio148091$AudioServiceReceiver(this);
            if (this.audioServiceReceiver != null)
                this.registerReceiver(this.audioServiceReceiver, filter);

        }

        if (this.ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.caltavex.roc16.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.caltavex.roc16.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Radio148091$SetRingtoneReceiver(this);
            if (this.ringtoneReceiver != null)
                this.registerReceiver(this.ringtoneReceiver, filter);

        }

        if (this.playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.caltavex.roc16.Radio148091.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.caltavex.roc16.Radio148091.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.caltavex.roc16.Radio148091.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.caltavex.roc16.Radio148091.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.caltavex.roc16.Radio148091.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Radio148091$PlaylistManagerReceiver(this);
            if (this.playlistManagerReceiver != null)
                this.registerReceiver(this.playlistManagerReceiver, filter);

        }

        // Once the receivers are in place, the screen catches up with any playback that happened
        // while it was stopped.
        this.refreshNowPlaying();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Saving is skipped while the manager is saving or expanding, because the manager already
        // holds the playlist then.
        if (this.playlistExpandable && !Radio148091_PlaylistManager.isSavingOrExpanding(this))
            this.savePlaylist();

        if (this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinds when bound or when a bind is still pending, then clears both flags, so the next
        // onStart or playTrack binds again.
        if (this.serviceBound || this.bindRequested)
        {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }

        if (this.audioServiceReceiver != null)
        {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null)
        {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null)
        {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // The cached views are dropped so they are looked up again after a restart. The spinner is
        // hidden because the manager's broadcasts are no longer received.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshProgress();
        ActivityTracker.onStop(this);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Asks the manager to read the saved playlist file, no older than maxAgeMillis. The answer
     * comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the receiver turns the latter into an
     * expansion.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.caltavex.roc16.Radio148091.PlaylistManager.action.LOAD", null, this, Radio148091_PlaylistManager.class);
        intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME", "Radio148091_playlist.json");
        intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Clears the fetch state before posting, so a later onSaveInstanceState does not record the
     * fetch as still pending. The ready runnable gets both the item and the metadata.
     */
    void postTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        this.infoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null)
            this.handler.post(new Radio148091TrackInfoReadyRunnable(this, item, metadata));
    }

    /**
     * Builds the dialog fields from live-stream metadata. For example, item title "Station" with
     * song "Song" gives "Station", two line separators, then "Song". A non-zero status gives the
     * online text, and zero gives offline. With null or empty metadata only the item title is used
     * and the stream text is "". Artist, album and year are always cleared, and the description
     * comes from the item.
     */
    void setTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        if (metadata != null && metadata != StreamMetadata.empty())
        {
            String lineSeparator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0)
                this.trackInfoTitle = item.getTitle() + lineSeparator + lineSeparator + metadata.getSongTitle();
            else
                this.trackInfoTitle = item.getTitle();

            this.trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStatus() != 0 ? this.getString(R.string.metadata_status_online)
                    : this.getString(R.string.metadata_status_offline)).append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners()))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.getPeakListeners()))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.getMaxListeners()))).append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
                    .toString();
        }
        else
        {
            this.trackInfoTitle = item.getTitle();
            this.trackInfoShoutcast = "";
        }

        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.getDescription();
    }

    /**
     * Formats an item as title (artist, album, year), listing only the non-empty parts. For
     * example, title "T", artist "A", no album and year "Y" give "T (A, Y)". A public URI is
     * appended after a space. With no title the URI alone is used, or "". The result is always
     * wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text;
        if (item != null)
        {
            text = item.getTitle();
            if (text != null && text.length() > 0)
            {
                String artist = item.getArtist();
                String album = item.getAlbum();
                String year = item.getYear();
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = text + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;

                        if (hasYear)
                            details = details + ", " + year;

                    }
                    else if (hasAlbum)
                    {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;

                    }
                    else if (hasYear)
                    {
                        details = details + year;
                    }

                    text = details + ")";
                }

                if (item.hasPublicUri())
                {
                    if (text.length() > 0)
                        text = text + " ";

                    text = text + item.getUri();
                }

            }
            else
            {
                String uri = item.getUri();
                if (uri != null && uri.length() > 0)
                    text = item.getUri();
                else
                    text = "";

            }

        }
        else
        {
            text = "";
        }

        return this.getString(R.string.listening_to, text);
    }

    private void setPlaylistMode(PlaylistMode mode, String message)
    {
        // The mode goes to both the local playlist and the service's playlist, which may be a
        // different object.
        if (this.playlist != null)
            this.playlist.setPlaylistMode(mode);

        Playlist servicePlaylist;
        if (this.audioService != null)
            servicePlaylist = this.audioService.getPlaylist();
        else
            servicePlaylist = null;

        if (servicePlaylist != null)
            servicePlaylist.setPlaylistMode(mode);

        // The mode is stored by name under PLAYLIST_MODE. commit writes synchronously before
        // returning.
        SharedPreferences preferences = this.getSharedPreferences("com.caltavex.roc16.AudioActivity", MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }

        }

        // The options menu passes null here, so only the shuffle indicator taps show a toast.
        if (message != null && message.length() > 0)
            this.showToast(message);

    }

    private void setRepeatMode(RepeatMode mode, String message)
    {
        // Unlike setPlaylistMode, this sets the mode on the service itself rather than on the
        // service's playlist.
        if (this.audioService != null)
            this.audioService.setRepeatMode(mode);

        if (this.playlist != null)
            this.playlist.setRepeatMode(mode);

        SharedPreferences preferences = this.getSharedPreferences("com.caltavex.roc16.AudioActivity", MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                // The repeat mode is stored by name under REPEAT_MODE, next to PLAYLIST_MODE in
                // the same preferences file.
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }

        }

        if (message != null && message.length() > 0)
            this.showToast(message);

    }

    final void refreshNowPlaying()
    {
        // Does nothing unless the service holds this playlist, so another screen's playback is
        // never shown here.
        if (this.audioService != null && this.isServicePlayingPlaylist())
        {
            if (this.audioService.hasTrack())
            {
                // The title is set only before the title view has been cached. playTrack nulls the
                // cache for this reason, so a newly started track gets its title.
                if (this.titleView == null)
                    this.setTitleText(this.audioService.getNowPlayingText());

                int position = this.audioService.getPosition();
                // A position of -1 means the service reports none, and the time reads 0:00.
                if (position != -1)
                    this.setTimeText(TimeFormat.format(position));
                else
                    this.setTimeText("0:00");

                // While playing, the progress ticker is scheduled one second ahead on the time
                // view.
                if (this.audioService.isPlaying() && this.currentTimeView != null)
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);

            }
            else
                this.setTimeText("0:00");

            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }

    }

    final PlaylistMode getPlaylistMode()
    {
        // The mode comes from the local playlist first, then from the service, and SEQUENTIAL is
        // the default when neither exists.
        PlaylistMode mode = null;
        if (mode == null)
            if (this.playlist != null)
                mode = this.playlist.getPlaylistMode();
            else if (this.audioService != null)
                mode = this.audioService.getPlaylistMode();
            else
                mode = PlaylistMode.SEQUENTIAL;

        return mode;
    }

    void setTimeText(String text)
    {
        // The time view is looked up lazily and cached. onStop does not clear this cache.
        if (this.currentTimeView == null)
            this.currentTimeView = ((TextView)this.findViewById(R.id.time_current));

        if (this.currentTimeView != null)
            this.currentTimeView.setText(text);

    }

    final void expandPlaylist()
    {
        Intent intent = new Intent("com.caltavex.roc16.Radio148091.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio148091_PlaylistManager.class);
        // Only the path and modes are set here. The manager fills in the tracks from the resource
        // ids sent in the intent, working on this same object from its static slot.
        Playlist expanded = new PlaylistExpander(this).setPath("Radio148091/radio_playlist_541300_554039_148091").setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(this.getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(this.getClass().getName()).build();
        if (expanded != null)
        {
            Radio148091_PlaylistManager.setCurrentPlaylist(expanded);
            intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.FILES_RES_ID", R.array.Radio148091_track_files);
            intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio148091_track_titles);
            intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio148091_track_descriptions);
            intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio148091_track_types);
            intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME", "Radio148091_playlist.json");
            // The manager saves the expanded list to the same file that loadPlaylist reads.
            intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            this.startService(intent);
            this.showRefreshProgress();
        }
        else
        {
            // If the playlist could not be built, the list is rebound to the activity's current
            // playlist, which may be null.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            this.updateListAdapter(this.getListView());
        }

    }

    final void savePlaylist()
    {
        Intent intent = new Intent("com.caltavex.roc16.Radio148091.PlaylistManager.action.SAVE", null, this, Radio148091_PlaylistManager.class);
        intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME", "Radio148091_playlist.json");
        // The manager reads the playlist from its static slot, so the slot must be filled before
        // the service starts.
        Radio148091_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    final void hideRefreshProgress()
    {
        // Removing the action view brings back the plain refresh icon, and clearing
        // progressPending drops any deferred request.
        if (this.refreshMenuItem != null)
            this.refreshMenuItem.setActionView(null);

        this.progressPending = false;
    }

    final boolean isServicePlayingPlaylist()
    {
        // True whenever the service holds the same playlist, whether or not audio is playing.
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    // Carries the current track and player state over to a newly loaded playlist before handing it to the service.
    void syncServicePlaylist(Playlist newPlaylist)
    {
        if (this.audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                // Playlist.prepareCompare is called right before the matches check below.
                Playlist.prepareCompare();
                // If the service's playlist matches the activity's old one, the current index is
                // left alone and only the player state is copied. If it matches neither the old
                // nor the new playlist, the method returns and the service keeps its own playlist.
                if (!servicePlaylist.matches(this.playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it points at the item the service is
                    // actually on. Otherwise that item is looked up in the new playlist, first as
                    // an item and then by URI. For example, a reordered list finds it at its new
                    // position.
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), this.audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.getUri());

                        }
                        else
                            index = -1;

                    }

                    // An index of -1 or one out of range leaves the new playlist's own index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);

                }

                newPlaylist.setPlayerState(this.audioService.getState());
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.refreshPlaylist();
        }

    }

    /**
     * Needs external storage mounted. Live streams are refused, and the ringtone type is refused
     * without a phone radio. Otherwise SetRingtoneService does the work with the item, folder and
     * type.
     */
    private void requestSetRingtone(int index, int type)
    {
        if ("mounted".equals(Environment.getExternalStorageState()))
        {
            if (this.playlist != null)
            {
                AudioItem audioItem;
                // An out-of-range index gives a null item, which ends in the
                // could-not-get-selected-item toast.
                if (this.playlist.isValidIndex(index))
                    audioItem = this.playlist.getItem(index);
                else
                    audioItem = null;

                if (audioItem != null)
                {
                    if (audioItem.getTrackType().isLiveStream())
                    {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.caltavex.roc16.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.caltavex.roc16.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
                        intent.putExtra("com.caltavex.roc16.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(intent);
                    }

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
        else
        {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }

    }

    private String getRingtoneTypeName(int type)
    {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    void updateListAdapter(ListView view)
    {
        if (view != null)
        {
            // The first call creates the adapter; later calls only swap its playlist.
            if (this.getListAdapter() == null)
            {
                this.setListAdapter(new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_radio148091));
            }
            else
            {
                PlaylistAdapter listAdapter = (PlaylistAdapter)this.getListAdapter();
                if (listAdapter != null)
                    listAdapter.setPlaylist(this.playlist);

            }

            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                // Restores the scroll position written by savePlaybackState. Both values default
                // to 0, the top of the list.
                int listIndex = preferences.getInt("listIndex", 0);
                int listTop = preferences.getInt("listTop", 0);
                this.getListView().setSelectionFromTop(listIndex, listTop);
            }

            // After a restore, track 0 plays when the service has no track loaded, or when it is
            // playing or paused with a different playlist. The flag is cleared so this happens at
            // most once.
            if (this.autoPlayPending && this.playlist != null && this.audioService != null)
            {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // && binds tighter than ||, so this is idle, or active with another playlist.
                if (this.audioService.isIdle() || this.audioService.isActive() && !samePlaylist)
                    this.playTrack(0);

                this.autoPlayPending = false;
            }

        }

    }

    void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only when playing and the service holds this playlist; otherwise play shows.
        // When both buttons exist, exactly one is visible.
        boolean showPause = playing && this.isServicePlayingPlaylist();
        if (this.playButton == null)
            this.playButton = (ImageButton)this.findViewById(R.id.play);

        if (this.playButton != null)
        {
            if (showPause)
                this.playButton.setVisibility(View.GONE);
            else
                this.playButton.setVisibility(View.VISIBLE);

        }

        if (this.pauseButton == null)
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);

        if (this.pauseButton != null)
        {
            if (showPause)
                this.pauseButton.setVisibility(View.VISIBLE);
            else
                this.pauseButton.setVisibility(View.GONE);

        }

    }

    boolean isCached(String uri)
    {
        // False when the cache service is unbound or the URI is null or empty. Otherwise the cache
        // service's path for the URI must exist on disk.
        return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getFilePath(uri)).exists();
    }

    boolean differsFromLastHtml(String html)
    {
        // A null URI gives false. For example, a URI equal to lastBad7Html gives false, and
        // onPrepareDialog then posts empty metadata without fetching.
        return html != null && !html.equals(this.lastBad7Html);
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        // A missing manager counts as telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private Intent createShareIntent()
    {
        String text = "";
        // Share text uses the service's now-playing text, unless it is the no_track placeholder,
        // plus a public URI. Without a service track it uses the local current item. The station
        // name is the fallback when both are empty.
        if (this.audioService != null && this.audioService.hasTrack())
        {
            String nowPlaying = this.audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track)))
                text = this.getString(R.string.listening_to, nowPlaying);

            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null && currentItem.hasPublicUri())
            {
                if (text.length() > 0)
                    text = text + " ";

                text = text + currentItem.getUri();
            }

        }
        else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
        {
            text = this.buildNowPlayingText(this.playlist.getCurrentItem());
        }

        String shareText = text.length() == 0 ? this.getString(R.string.listening_to, UiHelper.getStationName(this, this.themeId)) : text;
        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareText);
        return intent;
    }

    private void showRefreshProgress()
    {
        // If the refresh item is not built yet, the request is remembered in progressPending, and
        // onCreateOptionsMenu applies it.
        if (this.refreshMenuItem != null)
        {
            this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            this.progressPending = false;
        }
        else
        {
            this.progressPending = true;
        }

    }

    void resetProgress()
    {
        // The seek bar is looked up lazily, since onStop clears it.
        if (this.seekBar == null)
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);

        if (this.seekBar != null)
            this.seekBar.setProgress(0);

        this.setTimeText("0:00");
    }

    void stopTimeBlinking()
    {
        if (this.clockUpdater != null && this.currentTimeView != null)
        {
            // The time view is made visible again after the blinker stops. It is skipped while the
            // view is not cached.
            this.clockUpdater.stopBlinking();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }

    }

    void startTimeBlinking()
    {
        if (this.clockUpdater != null)
            this.clockUpdater.startBlinking();

    }

    final void setTitleText(String text)
    {
        // statusText is recorded even when no title view is found, so it is still saved and
        // compared by the receivers.
        this.statusText = text;
        if (this.titleView == null)
            this.titleView = ((TextView)this.findViewById(R.id.track_title));

        if (this.titleView != null)
            this.titleView.setText(text);

    }

    private void savePlaybackState()
    {
        int firstVisiblePosition = this.getListView().getFirstVisiblePosition();
        View firstChild = this.getListView().getChildAt(0);
        // The top offset of the first visible row is recorded, or 0 when the list is empty, so the
        // exact scroll position can be restored.
        int top = firstChild == null ? 0 : firstChild.getTop();
        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putInt("listIndex", firstVisiblePosition);
                editor.putInt("listTop", top);
                if (this.playlist != null)
                {
                    // Player state and current track are stored only when a playlist exists.
                    editor.putString("playerState", this.playlist.getPlayerState().name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }

                editor.commit();
            }

        }

    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // The toast is made once and reused, so a new message replaces the one on screen.
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }

        }

    }

    void playTrack(int index)
    {
        // The local index is set before the adapter lookup. This needs a list adapter, since its
        // item at the index is read directly.
        if (this.playlist != null)
            this.playlist.setCurrentIndex(index);

        if ((AudioItem)this.getListAdapter().getItem(index) != null && this.audioService != null)
        {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.refreshPlaylist();
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.caltavex.roc16.extra.TRACK_INDEX", index);
            this.startService(intent);
            // The title cache is cleared so that refreshNowPlaying writes the new track's title.
            this.titleView = null;
            // If the service is not bound, binding with the play intent is requested. Otherwise
            // the display is refreshed at once.
            if (!this.serviceBound)
            {
                this.bindRequested = true;
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                this.refreshNowPlaying();
            }

        }

    }

    static String formatTime(int position)
    {
        return TimeFormat.format(position);
    }

    /**
     * Fixed feature switches read by the receivers: seek is off, time display and now-playing text
     * are on, caching is off, and the default repeat mode is OFF.
     */
    static boolean isSeekEnabled()
    {
        return false;
    }

    static boolean isTimeDisplayEnabled()
    {
        return true;
    }

    static boolean isNowPlayingTextEnabled()
    {
        return true;
    }

    static boolean isCacheEnabled()
    {
        return false;
    }

    static RepeatMode getDefaultRepeatMode()
    {
        return RepeatMode.OFF;
    }

}
