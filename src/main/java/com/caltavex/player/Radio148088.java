/*
 * A list screen for one radio station's playlist that drives a separately bound AudioService and
 * mirrors its state. onCreate builds the controls and either asks the playlist manager service to
 * load a saved playlist, when the track resources are expandable, or builds the playlist at once
 * from resource arrays. onStart binds AudioService and registers three broadcast receivers; onStop
 * saves, unbinds and unregisters them, so the receivers update the screen only while it is
 * started. Play, pause, stop and skip commands go to the service as intents carrying its action
 * names, and the service reports back through broadcasts. The playlist and audioService fields are
 * shared with those receivers, and track-info fetches started from the progress dialog fill the
 * info fields, which are saved across recreation.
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
import android.os.AsyncTask;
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

public class Radio148088 extends SherlockListActivity implements View.OnClickListener {
    private static boolean firstLaunch = true;
    /**
     * Each receiver is non-null only between onStart, which creates and registers it when null,
     * and onStop, which unregisters it and sets it back to null.
     */
    private Radio148088$AudioServiceReceiver audioReceiver;
    private Radio148088$PlaylistManagerReceiver playlistReceiver;
    private Radio148088$SetRingtoneReceiver ringtoneReceiver;
    private View trackInfoView;
    /**
     * Track-info dialog content, filled by fillTrackInfo or restored from the bundle, and written
     * back to the bundle in onSaveInstanceState.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Scroll offset of the track-info dialog's scroll view, captured on save and restored from the
     * bundle with a default of 0.
     */
    int infoScrollY;
    /**
     * Saved to and restored from the bundle; when true, onCreate requests the playlist with a
     * maximum age of 0 and onPrepareDialog fills dialog 2.
     */
    boolean showingTrackInfo;
    /**
     * The running track-info fetch. updateTrackInfo and a failed asset open clear it; onDestroy
     * cancels it with interruption and clears it.
     */
    LoadTask trackInfoTask;
    /**
     * URI that isNewHtml compares against before a live-stream metadata fetch; kept in the bundle
     * across recreation. volatile makes writes from one thread visible to reads on another.
     */
    volatile String lastBad7Html;
    private AsyncTask cacheSyncTask;
    /**
     * Item whose track info dialog 3 fetches. Set from the context menu, saved as
     * GettingTrackInfo, and cleared once the result is handed on or the fetch fails.
     */
    AudioItem pendingItem;
    /**
     * Added to list positions to get playlist indexes in the click, context-menu and selection
     * handlers.
     */
    private int listOffset;
    Playlist playlist;
    PendingFetch backgroundJob;
    /**
     * Null until the service is connected and again after onDestroy; nearly every use checks it
     * first.
     */
    AudioService audioService;
    /**
     * When null, download and delete requests are sent as intents to AudioCacheService instead of
     * direct calls, and cancel and cache-value updates are skipped.
     */
    AudioCacheService cacheService;
    boolean cacheBound;
    boolean timeVisible = false;
    /**
     * Looked up lazily by setTitleText; playTrack and onStop clear it, and updateNowPlaying writes
     * the title only while it is null.
     */
    private TextView titleView;
    TextView timeCurrentView;
    /**
     * Last text passed to setTitleText, kept even without a title view; the audio receiver
     * compares it with the no-track string, and it is saved in the bundle.
     */
    String statusText;
    /**
     * Looked up lazily by resetSeekBar and dropped in onStop.
     */
    SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not yet resolved; onCreate fills it from UiHelper.getThemeId, and the action bar
     * and station name use it.
     */
    int themeIndex = -1;

    /**
     * True when the track resources need the playlist manager service; it gates saving in onStop
     * and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; without it the refresh spinner has
     * nowhere to show.
     */
    private boolean needRefreshAction;
    /**
     * List scroll state carried from onRestoreInstanceState to onResume, where it is applied once
     * and dropped.
     */
    private Parcelable listState;
    /**
     * Set when a spinner is requested before the refresh menu item exists; onCreateOptionsMenu
     * then shows it, and hideRefreshSpinner clears it.
     */
    private boolean progressPending;
    /**
     * The refresh menu item whose action view becomes the spinner; null when the menu has no
     * refresh item.
     */
    private MenuItem refreshItem;
    // Background image
    private ImageView backgroundImage;

    /**
     * Request to start track 0 on the next refreshList; refreshList clears it after checking, and
     * onCreate starts with it cleared.
     */
    boolean autoPlayPending;
    /**
     * Set in onRetainNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * Display rotation read once in onCreate; -1 until then.
     */
    private int rotation = -1;

    private static ThemeHelper themeHelper;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private AudioSourceType sourceType = AudioSourceType.STREAM;
    /**
     * Created on first use by showToast and reused afterwards.
     */
    private Toast toast = null;
    /**
     * Created with the activity, so it posts to the UI thread's looper; track-info results and
     * fallbacks are posted through it.
     */
    private final Handler handler = new Handler();

    static {
        themeHelper = new ThemeHelper();
    }

    // Service connection management
    boolean serviceConnected = false;
    /**
     * Marks that bindService was called. Together with serviceConnected it keeps onStart and
     * playTrack from binding twice and tells onStop to unbind.
     */
    private boolean bindRequested = false;
    private ServiceConnection audioConnection = new Radio148088ServiceConnection(this);
    private ServiceConnection cacheConnection = new Radio148088CacheConnection(this);
    /**
     * Drives the blinking of the time display: pauseClock calls startBlinking and resumeClock
     * calls stopBlinking.
     */
    ClockUpdater clockUpdater = new ClockUpdater(new Radio148088BlinkToggler(this));
    /**
     * Posted on the time view with a one-second delay by updateNowPlaying while the service is
     * playing.
     */
    Runnable progressUpdater = new Radio148088ProgressUpdater(this);
    // Context menu related
    private boolean ringtoneAllowed = false;
    /**
     * Context-menu feature flags: the three sound entries start disabled and sharing enabled. Each
     * sound entry is checked again when selected.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item; when true, the item's share action
     * provider gets a share intent.
     */
    private boolean shareProviderEnabled = false;

    /**
     * Builds the share and "listening to" line. Example: title "Song", artist "A", no album,
     * year "1999" gives "Song (A, 1999)". When the item shows its URI, a space and the URI are
     * appended. With an empty title only the URI is used, or "" if there is none, and the
     * URI-appending step is skipped. A null item gives "". The result always goes through
     * R.string.listening_to.
     */
    private String buildNowPlayingText(final AudioItem audioItem) {
        String text;
        if (audioItem != null) {
            text = audioItem.getTitle();
            if (text != null && text.length() > 0) {
                final String artist = audioItem.getArtist();
                final String album = audioItem.getAlbum();
                final String year = audioItem.getYear();
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Parentheses appear only when at least one detail exists, and commas only
                // separate present parts. Album and year without artist give "Song (B, 2001)";
                // only an artist gives "Song (A)".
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
                        details += album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    text = details + ")";
                }
                // The URI is added only to a titled item, and the text before it is never empty
                // here, so a space always separates them.
                if (audioItem.hasPublicUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.getUri();
                }
            } else {
                // A title that is null or empty falls back to the URI alone, with no details.
                final String uri = audioItem.getUri();
                if (uri != null && uri.length() > 0) {
                    text = audioItem.getUri();
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return this.getString(R.string.listening_to, text);
    }

    /**
     * type is a RingtoneManager type that getSoundTypeName accepts. Any other value throws on
     * the paths that build a message. The work itself is done by SetRingtoneService, which reports
     * back with a RINGTONE_SET or ERROR broadcast.
     */
    private void setAsSound(final int position, final int type) {
        // Setting a sound needs external storage in the mounted state; otherwise a long toast
        // naming the sound type is the only effect.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                // An out-of-range position gives no item and therefore the could-not-get-item
                // toast, not an exception.
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams cannot become sounds, and a ringtone needs a phone radio; both
                    // cases only show a toast.
                    if (item.getTrackType().isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist's folder and the type travel as extras, so the
                        // service needs no access to this activity.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.caltavex.roc16.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.caltavex.roc16.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
                        intent.putExtra("com.caltavex.roc16.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Asks the playlist manager service to load Radio148088_playlist.json, passing maxAge as
     * MAX_AGE_MILLISECS. Callers use 86400000 ms (one day) or 0. The outcome arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED at the playlist receiver.
     */
    private void loadPlaylist(final long maxAge) {
        final Intent intent = new Intent("com.caltavex.roc16.Radio148088.PlaylistManager.action.LOAD", null, this, Radio148088_PlaylistManager.class);
        intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME", "Radio148088_playlist.json");
        intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Creates the adapter on first use and otherwise only swaps in the current playlist, then
     * restores the scroll position savePosition wrote (listIndex and listTop, both defaulting to
     * 0). A null listView makes the whole call a no-op, including the autoplay check.
     */
    void refreshList(final ListView listView) {
        if (listView != null) {
            if (this.getListAdapter() == null) {
                this.setListAdapter(new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_radio148088));
            } else {
                final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(this.playlist);
                }
            }
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                this.getListView().setSelectionFromTop(preferences.getInt("listIndex", 0), preferences.getInt("listTop", 0));
            }
            // Autoplay runs only when the service is idle, or is playing or paused on another
            // playlist.
            // autoPlayPending is then cleared, so it fires at most once per request.
            if (this.autoPlayPending && this.playlist != null && this.audioService != null) {
                final boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isIdle() || (this.audioService.isActive() && !samePlaylist)) {
                    this.playTrack(0);
                }
                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Clearing trackInfoTask and pendingItem first means a save after this point no longer records
     * a fetch in progress. The display work is posted to the handler, so it runs on the UI thread.
     */
    void updateTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Radio148088TrackInfoReadyRunnable(this, audioItem, streamMetadata));
        }
    }

    /**
     * audioItem must be non-null. Metadata counts as real only when it is non-null and not the
     * very StreamMetadata.empty() instance, compared by reference. Then a non-empty song title
     * goes after a blank line, e.g. "Station" and "Song" give "Station", two line separators,
     * "Song". infoShoutcast gets five lines: online or offline by a non-zero status, current and
     * unique listeners, peak, max and bitrate. Artist, album and year are always cleared.
     */
    void fillTrackInfo(final AudioItem audioItem, final StreamMetadata streamMetadata) {
        if (streamMetadata != null && streamMetadata != StreamMetadata.empty()) {
            final String separator = System.getProperty("line.separator");
            if (streamMetadata.getSongTitle().length() > 0) {
                this.infoTitle = audioItem.getTitle() + separator + separator + streamMetadata.getSongTitle();
            } else {
                this.infoTitle = audioItem.getTitle();
            }
            this.infoShoutcast = new StringBuilder()
                    .append(streamMetadata.getStatus() != 0 ? this.getString(R.string.metadata_status_online)
                    : this.getString(R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners,
                    streamMetadata.getCurrentListeners(), streamMetadata.getUniqueListeners())).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                    streamMetadata.getPeakListeners())).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners,
                    streamMetadata.getMaxListeners())).append(separator)
                    .append(this.getString(R.string.metadata_bitrate, streamMetadata.getBitrate()))
                    .toString();
        } else {
            this.infoTitle = audioItem.getTitle();
            this.infoShoutcast = "";
        }
        this.infoArtist = "";
        this.infoAlbum = "";
        this.infoYear = "";
        this.infoDescription = audioItem.getDescription();
    }

    /**
     * Applies the mode to both the activity's and the service's playlist, stores its name under
     * PLAYLIST_MODE in the shared AudioActivity preferences, and toasts s when non-empty.
     * playlistMode must be non-null because name() is called on it.
     */
    private void setPlaylistMode(final PlaylistMode playlistMode, final String s) {
        if (this.playlist != null) {
            this.playlist.setPlaylistMode(playlistMode);
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(playlistMode);
        }
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.caltavex.roc16.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", playlistMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * Same pattern as setPlaylistMode, but the service is told directly rather than through its
     * playlist; the name goes under REPEAT_MODE.
     */
    private void setRepeatMode(final RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.setRepeatMode(repeatMode);
        }
        final SharedPreferences sharedPreferences = this.getSharedPreferences("com.caltavex.roc16.AudioActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            final SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * Pause replaces play only when playing is true and the service is on this activity's
     * playlist. Both buttons are looked up on first use and cached; a missing view is skipped.
     */
    void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only when a cache service is set, the URI is non-empty and a file exists at the path
     * the cache service maps it to.
     */
    boolean isCached(final String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0
                && new File(this.cacheService.getFilePath(uri)).exists();
    }

    /**
     * Null is never new. While lastBad7Html is null, any non-null value counts as new.
     */
    boolean isNewHtml(final String s) {
        return s != null && !s.equals(this.lastBad7Html);
    }

    /**
     * Selects index in the playlist first, so the service receives the right cursor. Playback
     * starts only if the adapter has an item at index and the service is bound; the adapter must
     * be set. The play intent carries TRACK_INDEX and is also used for binding when no connection
     * exists yet.
     */
    void playTrack(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        if (this.getListAdapter().getItem(index) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.refreshPlaylist();
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.caltavex.roc16.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Clearing the cached title view makes updateNowPlaying write the title again, because
            // it sets the title only while titleView is null.
            this.titleView = null;
            if (!this.serviceConnected) {
                this.bindRequested = true;
                // Until the connection arrives, the UI is updated by
                // the connection callback rather than here.
                this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updateNowPlaying();
            }
        }
    }

    // Hands the newly loaded playlist to the service, keeping the track it is currently on
    void adoptPlaylist(final Playlist newPlaylist) {
        // If the service has no playlist yet, the new one is handed over without index or state
        // changes.
        if (this.audioService != null && newPlaylist != null) {
            final Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepareCompare();
                // Index search: if the service's playlist no longer matches the activity's old
                // one, the new playlist's cursor is moved to the service's track. The service's
                // own index is used when it still points at the current item, otherwise the item
                // is found by identity or by URI. A result of -1 leaves the cursor unchanged.
                if (!current.matches(this.playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameItem(current.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service had a playlist, so list rows
                // show playing or paused correctly.
                newPlaylist.setPlayerState(this.audioService.getState());
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.refreshPlaylist();
        }
    }

    /**
     * One Toast is reused, so rapid messages replace each other instead of queueing. Null or
     * empty text shows nothing.
     */
    void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Maps the sound type to its display name: ringtone, notification or alarm. Any other
     * value throws IllegalArgumentException.
     */
    private String getSoundTypeName(final int type) {
        String s;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                s = this.getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                s = this.getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                s = this.getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return s;
    }

    /**
     * Looks up and caches the time view on first use; a missing view makes this a no-op.
     */
    void setTimeText(final String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is stored before the view lookup, so it is kept for saving and for the receiver's
     * no-track checks even without a title view.
     */
    final void setTitleText(final String statusText) {
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }

    /**
     * Builds the playlist description with PlaylistExpander and publishes it as the manager's
     * current playlist. Then it asks the manager service to expand it from the four track resource
     * arrays and save it afterwards. The spinner stays until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status arrives. If build returns null, a toast is shown and the list is
     * refreshed with the existing playlist.
     */
    final void expandPlaylist() {
        final Intent intent = new Intent("com.caltavex.roc16.Radio148088.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio148088_PlaylistManager.class);
        final Playlist expanded = new PlaylistExpander(this).setPath("Radio148088/radio_playlist_541300_554039_148088").setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(this.getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(this.getClass().getName()).build();
        if (expanded != null) {
            Radio148088_PlaylistManager.setCurrentPlaylist(expanded);
            intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.FILES_RES_ID", R.array.Radio148088_track_files);
            intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio148088_track_titles);
            intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio148088_track_descriptions);
            intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio148088_track_types);
            intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME", "Radio148088_playlist.json");
            intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            this.startService(intent);
            this.showRefreshSpinner();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            this.refreshList(this.getListView());
        }
    }

    /**
     * Prefers the activity's playlist, then the service, and falls back to SEQUENTIAL when neither
     * exists.
     */
    final PlaylistMode getPlaylistMode() {
        PlaylistMode mode = null;
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.getPlaylistMode();
            } else if (this.audioService != null) {
                mode = this.audioService.getPlaylistMode();
            } else {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first visible row and its pixel offset, which refreshList restores with
     * setSelectionFromTop. Example: row 5 scrolled 12 px up stores listIndex 5 and listTop -12.
     * With a playlist, the player state name and current index are stored too; its player state
     * must then be non-null.
     */
    private void savePosition() {
        final int firstVisiblePosition = this.getListView().getFirstVisiblePosition();
        final View childAt = this.getListView().getChildAt(0);
        int top;
        if (childAt == null) {
            top = 0;
        } else {
            top = childAt.getTop();
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putInt("listIndex", firstVisiblePosition);
                edit.putInt("listTop", top);
                if (this.playlist != null) {
                    edit.putString("playerState", this.playlist.getPlayerState().name());
                    edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

    /**
     * True only when the service is bound and its playlist isSameAs this activity's. Button
     * states, the audio receiver and updateNowPlaying are gated on it.
     */
    final boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Does nothing until the time view has been looked up, so a resume before then leaves any
     * blinking running.
     */
    void resumeClock() {
        if (this.clockUpdater != null && this.timeCurrentView != null) {
            this.clockUpdater.stopBlinking();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager is treated as having telephony.
     */
    private boolean hasTelephony() {
        // A phone type of PHONE_TYPE_NONE means no phone radio, for example a Wi-Fi-only tablet.
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * With a track in the service, the text is the listening-to line around the service's
     * now-playing text (skipped when it equals the no-track text), followed by the current item's
     * public URI. Without one, the playlist's current item goes through buildNowPlayingText. An
     * empty result falls back to the station name for this theme.
     */
    private Intent createShareIntent() {
        String s = "";
        if (this.audioService != null && this.audioService.hasTrack()) {
            final String nowPlaying = this.audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                s = this.getString(R.string.listening_to, nowPlaying);
            }
            final AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null && currentItem.hasPublicUri()) {
                if (s.length() > 0) {
                    s += " ";
                }
                s += currentItem.getUri();
            }
        } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            s = this.buildNowPlayingText(this.playlist.getCurrentItem());
        }
        final String string = s.length() == 0 ? this.getString(R.string.listening_to, UiHelper.getStationName(this, this.themeIndex)) : s;
        final Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", string);
        return intent;
    }

    /**
     * Puts an indeterminate progress view into the refresh item. Before the menu exists,
     * progressPending defers this to onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (this.refreshItem != null) {
            this.refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }
    }

    /**
     * Looks up the seek bar on first use, rewinds it to 0 and resets the time text to 0:00.
     */
    void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setTimeText("0:00");
    }

    /**
     * The pending flag is cleared as well, so a menu created later does not show a stale spinner.
     */
    final void hideRefreshSpinner() {
        if (this.refreshItem != null) {
            this.refreshItem.setActionView(null);
        }
        this.progressPending = false;
    }

    /**
     * Acts only while the service is on this playlist. The time shows the service position through
     * TimeFormat, or 0:00 for -1 or no track. While playing, progressUpdater is posted after 1000
     * ms to keep the time moving. The title is written only when titleView is null.
     */
    final void updateNowPlaying() {
        if (this.audioService != null && this.isPlayingPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.titleView == null) {
                    this.setTitleText(this.audioService.getNowPlayingText());
                }
                final int position = this.audioService.getPosition();
                if (position != -1) {
                    this.setTimeText(TimeFormat.format(position));
                } else {
                    this.setTimeText("0:00");
                }
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    this.timeCurrentView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * The intent carries only the file name, so the playlist to save is published through the
     * manager's static current playlist before the service starts.
     */
    final void savePlaylist() {
        final Intent intent = new Intent("com.caltavex.roc16.Radio148088.PlaylistManager.action.SAVE", null, this, Radio148088_PlaylistManager.class);
        intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME", "Radio148088_playlist.json");
        Radio148088_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Starts the time display blinking to signal a paused track.
     */
    void pauseClock() {
        if (this.clockUpdater != null) {
            this.clockUpdater.startBlinking();
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Play, pause and stop need a bound service and go to it as intents. Play resends the
     * activity's playlist and starts at its current index, 0 without a playlist. It uses player
     * type 3, the same type onStart binds with.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.refreshPlaylist();
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int index;
                    if (this.playlist != null) {
                        index = this.playlist.getCurrentIndex();
                    } else {
                        index = 0;
                    }
                    intent.putExtra("com.caltavex.roc16.extra.TRACK_INDEX", index);
                    intent.putExtra("com.caltavex.roc16.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // While the service plays this playlist, previous and next go to it. Otherwise
                // only the activity's playlist cursor moves (next with AdvanceMode.MANUAL) and the
                // list is redrawn.
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    final BaseAdapter baseAdapter = (BaseAdapter) this.getListAdapter();
                    if (baseAdapter != null) {
                        baseAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(AdvanceMode.MANUAL);
                    final BaseAdapter baseAdapter = (BaseAdapter) this.getListAdapter();
                    if (baseAdapter != null) {
                        baseAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle_box) {
                // Any mode other than SEQUENTIAL counts as shuffle on, so the toggle always leads
                // back to SEQUENTIAL.
                if (this.getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                    this.setPlaylistMode(PlaylistMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaylistMode(PlaylistMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat_box) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; without a playlist the
                // cycle starts from OFF.
                switch (this.playlist != null ? this.playlist.getRepeatMode() : RepeatMode.OFF) {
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
    }

    /**
     * Item ids hold list positions, as set by onCreateContextMenu, so listOffset is added to reach
     * playlist indexes. An id of -1 and unknown groups go to the superclass. Any known group
     * returns true, even when its guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected(final android.view.MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        boolean handled;
        if (itemId != -1) {
            final int position = this.listOffset + itemId;
            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 set the three sound types. Each is checked again against its
                // own flag.
                case 1:
                    if (this.ringtoneAllowed) {
                        this.setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (this.notificationAllowed) {
                        this.setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (this.alarmAllowed) {
                        this.setAsSound(position, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4:
                    // Shares the chosen list item rather than the current track, falling back to
                    // the station name when the text is empty.
                    if (this.shareAllowed) {
                        Intent shareIntent;
                        if (this.playlist != null) {
                            final AudioItem item = this.playlist.getItem(position);
                            if (item != null) {
                                final String text = this.buildNowPlayingText(item);
                                final String listeningToText = text.length() == 0
                                        ? this.getString(R.string.listening_to, UiHelper.getStationName(this, this.themeIndex)) : text;
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", listeningToText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            item.getTrackType().isLiveStream();
                            // Records the item and opens progress dialog 3; onPrepareDialog then
                            // starts the fetch for pendingItem.
                            this.pendingItem = item;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(position);
                        // Groups 11 and 12 differ only in the last download argument and the
                        // AUTOPLAY extra: true for 11, false for 12. Live streams and items that
                        // are not downloadable are ignored.
                        if (item != null && item.isDownloadable() && !item.getTrackType().isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.getUri(), false, true);
                            } else {
                                final Intent intent = new Intent("com.caltavex.roc16.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.caltavex.roc16.extra.FROM_URI", item.getUri());
                                intent.putExtra("com.caltavex.roc16.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.getTrackType().isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.getUri(), false, false);
                            } else {
                                final Intent intent = new Intent("com.caltavex.roc16.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.caltavex.roc16.extra.FROM_URI", item.getUri());
                                intent.putExtra("com.caltavex.roc16.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling works only through a bound cache service; without one nothing
                    // happens.
                    if (this.playlist != null && this.cacheService != null) {
                        final AudioItem item = this.playlist.getItem(position);
                        if (item != null) {
                            this.cacheService.cancelDownload(item.getUri());
                        }
                    }
                    break;
                case 14:
                    this.playTrack(position);
                    break;
                case 15:
                    this.playTrack(position);
                    break;
                case 16:
                    // Pause and stop apply only when the item is the service's current track on
                    // this playlist.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.refreshPlaylist();
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.refreshPlaylist();
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean changed;
                        // For the playing item the player is released first. The cache value for
                        // the item's URI is set to 0 whenever a cache service exists. The list is
                        // redrawn only when one of these happened.
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.refreshPlaylist();
                            this.audioService.setAutoPlay(false);
                            this.audioService.releasePlayer();
                            if (this.cacheService != null) {
                                this.cacheService.setItemValue(this.playlist.getItemUri(position), 0);
                            }
                            changed = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setItemValue(this.playlist.getItemUri(position), 0);
                            changed = true;
                        } else {
                            changed = false;
                        }
                        if (changed) {
                            final BaseAdapter baseAdapter = (BaseAdapter) this.getListAdapter();
                            if (baseAdapter != null) {
                                baseAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(position);
                        // Deletion goes through the bound cache service or, without one, as a
                        // DELETE intent to AudioCacheService.
                        if (item != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(item.getUri());
                            } else {
                                final Intent intent = new Intent("com.caltavex.roc16.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.caltavex.roc16.extra.FROM_URI", item.getUri());
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(menuItem);
        }
        return handled;
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, and the saved
     * bundle is read before the playlist request, because a showing or pending track-info fetch
     * lowers the maximum age to 0.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        boolean launchingTrackInfo = false;
        this.setContentView(R.layout.audio_list);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout.
            viewStub.setInflatedId(View.NO_ID);
            final View inflate = viewStub.inflate();
            if (inflate == null) {
                // If inflation yields nothing, the control area is hidden.
                viewStub.setVisibility(View.GONE);
            } else {
                final TextView textView = (TextView) inflate.findViewById(R.id.track_title);
                if (textView != null) {
                    try {
                        // A colour that ColorParser rejects leaves the default text colour.
                        textView.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException ex) {
                    }
                }
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }
        if (this.themeIndex == -1) {
            this.themeIndex = UiHelper.getThemeId(this);
        }
        final ActionBar supportActionBar = this.getSupportActionBar();
        if (supportActionBar != null) {
            UiHelper.setupActionBar(supportActionBar, false, themeHelper.getTheme(this, "classic"));
            UiHelper.applyTheme(this, supportActionBar, this.themeIndex);
        }
        final ListView listView = this.getListView();
        // A long press on a row builds the menu in onCreateContextMenu.
        this.registerForContextMenu(listView);
        this.backgroundImage = (ImageView) this.findViewById(R.id.background_image);
        if (this.backgroundImage != null) {
            BackgroundImageHelper.setImage(this.backgroundImage, this.getResources(), R.drawable.radio148088_background_image);
        }
        final View viewById = this.findViewById(R.id.background_frosting);
        if (viewById != null) {
            viewById.setBackgroundColor(0x7f333333);
        }
        // Restores the keys written by onSaveInstanceState. launchingTrackInfo records that a
        // track-info fetch was in progress.
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBad7Html = bundle.getString("LastBad7Html");
            final String message = "got mLastBad7Html: " + this.lastBad7Html;
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                launchingTrackInfo = true;
            }
            this.infoTitle = bundle.getString("TrackInfoTitle");
            this.infoAlbum = bundle.getString("TrackInfoAlbum");
            this.infoArtist = bundle.getString("TrackInfoArtist");
            this.infoYear = bundle.getString("TrackInfoYear");
            this.infoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.infoDescription = bundle.getString("TrackInfoDescription");
            this.infoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTitleText(this.statusText);
            }
            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        this.autoPlayPending = false;
        // If the manager is idle, an expandable playlist is requested from it with a maximum age
        // of 0 when track info is involved, else 86400000 ms; a fixed one is built from the
        // resource arrays and shown at once. If it is busy, a fresh start only sets the menu
        // flags, and a running expand shows the spinner.
        if (!Radio148088_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio148088_track_types, R.array.Radio148088_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAge;
                if (this.showingTrackInfo || launchingTrackInfo) {
                    maxAge = 0L;
                } else {
                    maxAge = 86400000L;
                }
                this.loadPlaylist(maxAge);
            } else {
                this.playlist = new PlaylistExpander(this).setPath("Radio148088/radio_playlist_541300_554039_148088").setResources(this, R.array.Radio148088_track_files, R.array.Radio148088_track_titles, R.array.Radio148088_track_descriptions, R.array.Radio148088_track_types).setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(this.getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(this.getClass().getName()).build();
                this.refreshList(listView);
            }
        } else {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio148088_track_types, R.array.Radio148088_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio148088_PlaylistManager.isExpanding(this)) {
                this.showRefreshSpinner();
            }
        }
        // The hardware volume keys then control playback volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityTracker.onCreate(this, (LinearLayout) this.findViewById(R.id.contentLayout));
        AppSetup.init(this);
        // The display rotation is read once here.
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Menu item ids carry the adapter position, not the playlist index, because
     * onContextItemSelected adds listOffset itself. Nothing is added for an invalid index.
     */
    @Override
    public void onCreateContextMenu(final ContextMenu contextMenu, final View view, final ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        final AdapterView.AdapterContextMenuInfo adapterContextMenuInfo = (AdapterView.AdapterContextMenuInfo) contextMenuInfo;
        final int position = adapterContextMenuInfo.position + this.listOffset;
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            final AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.getTitle());
                // Track info is offered only when the position holds a non-null item.
                contextMenu.add(6, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // A ringtone also needs a phone radio, matching the check in setAsSound.
            if (this.ringtoneAllowed && this.hasTelephony()) {
                contextMenu.add(1, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, adapterContextMenuInfo.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dialog 0 comes from DialogFactory. Dialog 2 shows the track-info layout, which is kept in
     * trackInfoView for onPrepareDialog. Dialog 3 is the indeterminate progress dialog shown
     * during a fetch. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 0:
                dialog = DialogFactory.create(this);
                break;
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new Radio148088ClickListener(this)).setOnCancelListener(new Radio148088CancelListener(this)).create();
                break;
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new Radio148088TaskCancelListener(this));
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Two menu resources are inflated into one menu. The share item stays only when the share
     * provider is enabled. The refresh item is kept and remembered only when needRefreshAction is
     * set, and a spinner requested before the menu existed is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater supportMenuInflater = this.getSupportMenuInflater();
        supportMenuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareProviderEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                final ShareActionProvider shareActionProvider = (ShareActionProvider) item.getActionProvider();
                if (shareActionProvider != null) {
                    shareActionProvider.setShareHistoryFileName("share_history.xml");
                    shareActionProvider.setShareIntent(this.createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        supportMenuInflater.inflate(R.menu.default_options_menu, menu);
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.showRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels any track-info fetch with interruption allowed, drops the service reference and
     * clears both drawables of the background image.
     */
    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        if (this.backgroundImage != null) {
            this.backgroundImage.setImageDrawable(null);
            this.backgroundImage.setBackgroundDrawable(null);
            this.backgroundImage = null;
        }
    }

    /**
     * Plays the clicked row; an index that is negative after adding listOffset is ignored.
     */
    @Override
    protected void onListItemClick(final ListView listView, final View view, final int position, final long id) {
        final int index = position + this.listOffset;
        if (index >= 0) {
            this.playTrack(index);
        }
        super.onListItemClick(listView, view, position, id);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            // The list position is saved before expanding so that refreshList can restore it
            // afterwards.
            case R.id.refresh:
                this.savePosition();
                this.expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                this.startActivity(this.createShareIntent());
                handled = true;
                break;
            // The shuffle items and the repeat items without a playlist return false. The item
            // then also goes to UiHelper.handleOptionsItem and the superclass.
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(PlaylistMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                if (this.playlist != null) {
                    final AudioService audioService = this.audioService;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || UiHelper.handleOptionsItem(this, menuItem) || super.onOptionsItemSelected(menuItem);
    }

    /**
     * The list position and player state are saved on each pause.
     */
    @Override
    protected void onPause() {
        ActivityTracker.onPause(this);
        super.onPause();
        this.savePosition();
        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2: the title falls back to the no-title string. The artist, album, year, stream
        // and description sections each show their heading, divider and text only when the field
        // is non-empty, and hide all three otherwise. Each view is looked up in trackInfoView and
        // skipped when missing.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (this.infoTitle != null && this.infoTitle.length() > 0) {
                        titleText.setText(this.infoTitle);
                    } else {
                        titleText.setText(this.getString(R.string.track_has_no_title));
                    }
                }
                final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.infoArtist != null && this.infoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.infoArtist);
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
                final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.infoAlbum != null && this.infoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.infoAlbum);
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
                final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.infoYear != null && this.infoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.infoYear);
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
                final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.infoShoutcast != null && this.infoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.infoShoutcast);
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
                final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.infoDescription != null && this.infoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted to the scroll view, so it runs later on the UI thread after
                            // these views have been filled.
                            scrollView.post(new Radio148088ScrollRunnable(this, scrollView));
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
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
                // For a live stream a fetch starts only when its URI differs from
                // lastBad7Html. Otherwise empty metadata is reported at once.
                if (pendingItem.getTrackType().isLiveStream()) {
                    if (this.isNewHtml(pendingItem.getUri())) {
                        this.pendingItem = pendingItem;
                        final Radio148088ItemListener itemListener = new Radio148088ItemListener(this, pendingItem);
                        final MetadataFetchTask fetchTask = new MetadataFetchTask(itemListener);
                        this.trackInfoTask = fetchTask;
                        fetchTask.execute(pendingItem.getUri());
                    } else {
                        this.updateTrackInfo(pendingItem, StreamMetadata.empty());
                    }
                } else {
                    // Other items read tags: an asset through an AssetTagTask on a descriptor
                    // opened at the playlist folder joined to the URI (folder "music" and URI
                    // "a.mp3" give "music/a.mp3"), anything else through a TagTask on the URI.
                    this.pendingItem = pendingItem;
                    final Radio148088InfoCallback infoCallback = new Radio148088InfoCallback(this, pendingItem);
                    if (pendingItem.isAsset()) {
                        final AssetTagTask assetTask = new AssetTagTask(infoCallback);
                        this.trackInfoTask = assetTask;
                        try {
                            final String uri = pendingItem.getUri();
                            final String folder = this.playlist != null ? this.playlist.getFolder() : null;
                            String path;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + uri;
                            } else {
                                path = uri;
                            }
                            assetTask.execute(this.getAssets().openFd(path));
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Radio148088FallbackInfo(this, pendingItem));
                            }
                        }
                    } else {
                        final TagTask fileTask = new TagTask(infoCallback);
                        this.trackInfoTask = fileTask;
                        fileTask.execute(pendingItem.getUri());
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new Radio148088InfoFailure(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only an expandable playlist reloads here. After EXPANDED a new expand runs; after SAVED a
     * load with a maximum age of 86400000 ms (one day) runs.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            ActivityTracker.onRestart();
            final PlaylistStatus status = Radio148088_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Only the list state is read here; onCreate reads the other keys, and onResume applies this
     * state once the list exists.
     */
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        this.listState = bundle.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.listState != null) {
            this.getListView().onRestoreInstanceState(this.listState);
            this.listState = null;
        }
        ActivityTracker.onResume(this);
    }

    /**
     * Flags a configuration change in progress; onPause clears the flag.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        this.retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. GettingTrackInfo is written only while a fetch is
     * pending, so its absence means none. The dialog's live scroll offset is captured into
     * infoScrollY only while track info is showing.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        this.listState = this.getListView().onSaveInstanceState();
        bundle.putParcelable("listState", this.listState);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBad7Html);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                bundle.putInt("TrackInfoScrollY", this.infoScrollY = viewById.getScrollY());
            }
        }
        bundle.putString("TrackInfoTitle", this.infoTitle);
        bundle.putString("TrackInfoAlbum", this.infoAlbum);
        bundle.putString("TrackInfoArtist", this.infoArtist);
        bundle.putString("TrackInfoYear", this.infoYear);
        bundle.putString("TrackInfoShoutcast", this.infoShoutcast);
        bundle.putString("TrackInfoDescription", this.infoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds AudioService once per start with player type 3. Then it creates and registers the
     * three receivers, each with the DEFAULT category, and finally refreshes the now-playing
     * display.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onStart(this);
        UiHelper.updateActionBar(this.getSupportActionBar(), this.themeIndex);
        this.sourceType = PodcastPreferences.getSourceType(this);
        if (!this.serviceConnected && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.caltavex.roc16.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.caltavex.roc16.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.caltavex.roc16.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.caltavex.roc16.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.caltavex.roc16.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.caltavex.roc16.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.caltavex.roc16.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new Radio148088$AudioServiceReceiver(this);
            if (this.audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.caltavex.roc16.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.caltavex.roc16.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Radio148088$SetRingtoneReceiver(this);
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.caltavex.roc16.Radio148088.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.caltavex.roc16.Radio148088.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.caltavex.roc16.Radio148088.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.caltavex.roc16.Radio148088.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.caltavex.roc16.Radio148088.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Radio148088$PlaylistManagerReceiver(this);
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        this.updateNowPlaying();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. Then it
     * cancels the cache sync task, unbinds, unregisters each receiver and drops cached views so
     * they are looked up again after a restart. hideRefreshSpinner also clears progressPending.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio148088_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // A connected or pending bind is undone, and both flags are cleared so onStart binds again.
        if (this.serviceConnected || this.bindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceConnected = false;
            this.bindRequested = false;
        }
        if (this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshSpinner();
        ActivityTracker.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
