/*
 * Runs the playlist screen for one radio station. onCreate chooses between building the playlist
 * at once from resource arrays and asking Radio148083_PlaylistManager to load or expand it. The
 * manager's reply reaches PlaylistManagerReceiver, which installs the playlist, syncs it with
 * AudioService and binds the list. Taps, list clicks and context items become start intents or
 * direct calls on AudioService and AudioCacheService, whose fields start null and are checked
 * before use. Track info goes from the context menu to progress dialog 3, then a background fetch,
 * then dialog 2; its fields survive recreation through the instance state.
 */
package com.caltavex.player;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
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
 * Playlist screen for one station. It shows the track list, drives AudioService through start
 * intents, and loads or expands its playlist through Radio148083_PlaylistManager. Service binding
 * and the three receivers are set up in onStart and torn down in onStop.
 */
public class Radio148083 extends SherlockListActivity implements View.OnClickListener {
    /**
     * Static, so one helper serves every instance. onCreate asks it for the "classic" theme when
     * setting up the action bar.
     */
    private static ThemeHelper styleHelper = new ThemeHelper();
    private Radio148083$PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * A background task that onStop cancels with interruption and then drops.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Null until dialog 2 is first created. onPrepareDialog fills it, and onSaveInstanceState
     * measures its scroll view only while it exists.
     */
    private View trackInfoView;
    /**
     * The vertical scroll offset of the track info text, in pixels. It is saved and restored with
     * the instance state and defaults to 0.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what dialog 2 shows. applyTrackInfo writes them, they are saved
     * and restored under the TrackInfo keys, and onPrepareDialog shows them section by section; a
     * null or empty value hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null only while a track info fetch is pending for this item. onSaveInstanceState writes
     * it, so a recreated screen knows that a fetch was in flight.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch task. It is set before each execute so that onDestroy can cancel it.
     */
    LoadTask currentTask;
    /**
     * Restored from the saved state under "LastBad7Html" and compared with a live stream URI in
     * onPrepareDialog. A match skips the metadata fetch for that stream.
     */
    volatile String lastBad7Html;
    /**
     * Whether the station's arrays call for the manager-driven load and expand path rather than a
     * direct build. It also gates the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * onCreate resets it to false. When it is set, updateListAdapter starts track 0 once and then
     * clears it.
     */
    boolean autoPlayPending;
    /**
     * -1 means not resolved yet. onCreate fills it from UiHelper only while it is still -1.
     */
    int themeIndex = -1;
    /**
     * Created on first use by showToast and reused afterwards.
     */
    private Toast toast = null;
    /**
     * serviceConnected and bindingInProgress together keep onStart from binding twice. onStop
     * clears both after unbinding.
     */
    boolean serviceConnected = false;
    private boolean bindingInProgress = false;
    /**
     * These flags decide which sound actions the context menu offers. They start false, so those
     * entries are left out and their handlers in onContextItemSelected do nothing until a flag is
     * set.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * While false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean hasShareAction = false;
    boolean timeVisible = false;
    /**
     * Created with the activity on the main thread, so runnables posted through it run on the
     * thread that owns the views they touch.
     */
    private final Handler handler = new Handler();
    /**
     * Blinks while the player is paused and stops for the other player states. The runnable it
     * wraps is bound to this activity.
     */
    ClockUpdater clockUpdater = new ClockUpdater(new BlinkRunnable83(this));
    /**
     * Posted on the time view one second after updateNowPlaying finds the service playing.
     */
    Runnable positionUpdater = new ProgressRunnable83(this);
    private Parcelable listState;
    /**
     * The refresh action item while the menu shows it, otherwise null. showProgress puts the
     * spinner on it.
     */
    private MenuItem refreshItem;
    /**
     * Set when a progress spinner is requested before the refresh menu item exists.
     * onCreateOptionsMenu shows the spinner then. The flag is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu. It is true for expandable playlists and is saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Restored from "ShowingTrackInfo". onPrepareDialog(2) fills the dialog only while it is set,
     * and it makes onCreate load with a zero age limit.
     */
    boolean showingTrackInfo;
    /**
     * Added to a list position to get a playlist index, both when building the context menu and
     * when handling it.
     */
    private int headerOffset;
    /**
     * The list this screen shows. The manager receivers replace it wholesale, and it is handed to
     * AudioService when playback starts from here.
     */
    Playlist playlist;
    /**
     * Found lazily and cleared in onStop, so every use checks for null or looks it up again.
     */
    SeekBar seekBar;
    TextView currentTimeView;
    /**
     * Also acts as a flag: null means the title has not been written since playTrack or onStop
     * cleared it, which lets updateNowPlaying write it once.
     */
    private TextView titleText;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The last title text set, kept even when the view is missing and saved as "StatusText". It is
     * compared with the no_track string before the title is blanked.
     */
    String statusText;
    /**
     * The bound playback service, or null. onDestroy sets it back to null.
     */
    AudioService audioService;
    private Radio148083$AudioServiceReceiver audioServiceReceiver;
    boolean cacheServiceBound;
    /**
     * Null unless the cache service is connected, and clearAudioCacheState resets it. While it is
     * null, the download and delete actions fall back to start intents.
     */
    AudioCacheService audioCacheService;
    private Radio148083$SetRingtoneReceiver ringtoneReceiver;
    /**
     * Fixed connection objects, so the instance passed to bindService is the same one later passed
     * to unbindService.
     */
    private ServiceConnection audioConnection = new PlaybackServiceConnection83(this);
    private ServiceConnection cacheConnection = new CacheServiceConnection83(this);

    /**
     * Builds the "listening to" text for an item. After a title, the non-empty artist, album and
     * year follow in parentheses, e.g. "Song", "", "Album", "1999" gives "Song (Album, 1999)".
     * Without a title only the URI is used. A null item, or one with no title and no URI, fills
     * the format with an empty string.
     */
    private String describeTrack(AudioItem item) {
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

                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    // Each part after the first is joined with ", ". For example, artist "A", no
                    // album and year "1999" give "Song (A, 1999)".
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

                    // The parentheses are added only when at least one detail is present, so a
                    // bare title such as "Song" stays as it is.
                    text = details + ")";
                }

                // Here the URI is appended after a space only when it is public. The no-title
                // branch below uses the URI whether or not it is public.
                if (item.hasPublicUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }

                    text = text + item.getUri();
                }
            } else {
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

        // Every path, including the empty one, fills the listening_to format with the text.
        return this.getString(R.string.listening_to, new Object[]{text});
    }

    /**
     * Asks SetRingtoneService to install a track as a system sound. soundType uses the
     * RingtoneManager codes: 1 ringtone, 2 notification, 4 alarm. Any other code makes
     * getSoundTypeName throw when a toast needs its name. Every failed check ends in a toast and
     * no service start.
     */
    private void setAsSound(int index, int soundType) {
        // Storage is checked before anything else. With no mounted external storage, even an
        // invalid index reports only the storage error.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                // An invalid index leaves item null, which leads to the could-not-get-item toast
                // below instead of an exception.
                AudioItem item = null;
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }

                if (item != null) {
                    // Live streams are rejected before the telephony check, so a stream on a
                    // device without a phone still gets the live stream message.
                    if (item.getTrackType().isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
                    } else if (!this.hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist folder and the type code as
                        // extras.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.caltavex.roc16.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.caltavex.roc16.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
                        intent.putExtra("com.caltavex.roc16.SetRingtoneService.RINGTONE_TYPE", soundType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // The type name is looked up on this path too, so an unsupported code throws before
            // any toast shows.
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Asks the manager service to load the saved JSON playlist, passing maxAgeMillis through as
     * the age limit, e.g. 86400000 = 24 × 60 × 60 × 1000 ms for one day. The outcome arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.caltavex.roc16.Radio148083.PlaylistManager.action.LOAD", null, this, Radio148083_PlaylistManager.class);
        // savePlaylist and expandPlaylist use the same file name, so load, save and expand all
        // work on one file.
        intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME", "Radio148083_playlist.json");
        intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Creates the adapter on first use; after that it swaps the playlist inside the existing
     * adapter. It then restores the scroll position saved by savePreferences. Does nothing when
     * listView is null.
     */
    void updateListAdapter(ListView listView) {
        if (listView != null) {
            if (this.getListAdapter() == null) {
                // The adapter is created with this.playlist, which may still be null here when a
                // direct build failed.
                this.setListAdapter(new PlaylistAdapter(this, this.playlist, R.layout.audio_list_row_radio148083));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int index = preferences.getInt("listIndex", 0);
                int top = preferences.getInt("listTop", 0);
                // Restored from the activity preferences, not the instance state. "listIndex" is
                // the first visible row and "listTop" its pixel offset; both default to 0.
                this.getListView().setSelectionFromTop(index, top);
            }

            // autoPlayPending is consumed once. Playback restarts at track 0 only when the service
            // is idle, or is active on a different playlist. The flag is cleared either way.
            if (this.autoPlayPending && this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isIdle() || this.audioService.isActive() && !samePlaylist) {
                    // playTrack reads its item from the adapter, which the code above has just
                    // set, so this call must come after it.
                    this.playTrack(0);
                }

                this.autoPlayPending = false;
            }
        }

    }

    /**
     * Clears the pending task and item first, so nothing counts as still fetching. Item and
     * metadata then reach TrackLoadRunnable83 through the handler created with the activity.
     */
    void postTrackInfo(AudioItem item, StreamMetadata metadata) {
        this.currentTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new TrackLoadRunnable83(this, item, metadata));
        }

    }

    /**
     * Forgets the item whose track info was being fetched, so it is no longer saved as
     * "GettingTrackInfo" and a recreated screen does not fetch it again.
     */
    void clearTrackInfoItem() {
        this.trackInfoItem = null;
    }

    /**
     * Forgets the track info task once it has delivered or been cancelled.
     */
    void clearTrackInfoTask() {
        this.currentTask = null;
    }

    /**
     * Called with fresh track info, before dialog 2 shows it: the dialog starts at the top, so the
     * scroll offset that onPrepareDialog restores is reset.
     */
    void prepareTrackInfoDialog() {
        this.trackInfoScrollY = 0;
    }

    // Fills the track info fields from the item and, for streams, from the server metadata.
    void applyTrackInfo(AudioItem item, StreamMetadata metadata) {
        // Metadata counts only when non-null and not the StreamMetadata.empty() instance itself;
        // this is an identity check. item is dereferenced on every path, so it must not be null.
        if (metadata != null && metadata != StreamMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            // A non-empty song title goes below the item title after a blank line, e.g. "Station"
            // + sep + sep + "Song".
            if (metadata.getSongTitle().length() > 0) {
                this.trackInfoTitle = item.getTitle() + separator + separator + metadata.getSongTitle();
            } else {
                this.trackInfoTitle = item.getTitle();
            }

            // Status 0 reads as offline and any other value as online. The five lines are joined
            // with the platform line separator.
            this.trackInfoShoutcast = new StringBuilder()
                    .append(metadata.getStatus() != 0 ? this.getString(R.string.metadata_status_online)
                    : this.getString(R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners()))).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.getPeakListeners()))).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.getMaxListeners()))).append(separator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate())))
                    .toString();
        } else {
            this.trackInfoTitle = item.getTitle();
            // Without metadata the shoutcast text is empty, which hides that section in dialog 2.
            this.trackInfoShoutcast = "";
        }

        // Artist, album and year are always blanked here, so onPrepareDialog hides those sections
        // for every item.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        // The description is copied as it is, so a null or empty one hides the description section
        // of dialog 2.
        this.trackInfoDescription = item.getDescription();
    }

    // Hands a new playlist to the audio service, keeping its current track when it plays the same list.
    void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or a null new list nothing happens, and the service keeps whatever list
        // it has.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareCompare();
                // If the service's list matches this.playlist, only the player state is carried
                // over. Otherwise the new list is accepted only when it is the same playlist, and
                // then the playing track's position is carried over too.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // When the service plays some other playlist, nothing is handed over and
                        // the service keeps its own list.
                        return;
                    }

                    // The service's index is kept only while the item at that index is still the
                    // one being played. Otherwise the playing item is looked up in the new list,
                    // first as an item and then by URI.
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service list's current index is 3, but its item no longer
                    // equals the playing item. If that item sits at 5 in the new list, indexOf
                    // gives 5 and the new list's current index becomes 5.
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem current = this.audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.getUri());
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's own current index in
                    // place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The player state is copied whenever the service has a playlist.
                newPlaylist.setPlayerState(this.audioService.getState());
            }

            // Also reached when the service had no playlist. The new list is then handed over with
            // no index or state carried across.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.refreshPlaylist();
        }
    }

    /**
     * Applies the mode to both this list and the service's list, which may be different objects.
     * The mode name is stored under "PLAYLIST_MODE" in the shared
     * "com.caltavex.roc16.AudioActivity" preferences. A null or empty message skips the toast.
     */
    private void setPlaylistMode(PlaylistMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.setPlaylistMode(mode);
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.setPlaylistMode(mode);
        }

        // These shared preferences are a separate file from the activity's own preferences, which
        // savePreferences writes. Both modes are kept here under fixed keys.
        SharedPreferences preferences = this.getSharedPreferences("com.caltavex.roc16.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Same pattern as setPlaylistMode, with the mode stored under "REPEAT_MODE". Both methods
     * write with a synchronous commit.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (this.audioService != null) {
            // Unlike the playlist mode, the repeat mode is given to the service itself rather than
            // to the service's playlist object.
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.setRepeatMode(mode);
        }

        SharedPreferences preferences = this.getSharedPreferences("com.caltavex.roc16.AudioActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }

    }

    /**
     * Shows pause only while this activity's playlist is the one playing; playback of another list
     * shows play, so the two buttons swap. Both are looked up lazily because the controls come
     * from a ViewStub.
     */
    void updatePlayPauseButtons(boolean playing) {
        boolean showPause;
        // For example, playing is true but the service plays another station: showPause is false,
        // so play stays visible.
        if (playing && this.isServicePlayingPlaylist()) {
            showPause = true;
        } else {
            showPause = false;
        }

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

    // Whether the cache service holds a downloaded copy of the given URI.
    boolean isCached(String uri) {
        // False for a null or empty URI, and false while the cache service is not bound.
        return this.audioCacheService != null && uri != null && uri.length() > 0 && new File(this.audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Forgets the cache service once its connection is lost, so nothing asks it for cached files.
     */
    void clearAudioCacheState() {
        this.audioCacheService = null;
    }

    /**
     * True only for a non-null uri that differs from lastBad7Html. A null argument always
     * counts as unchanged.
     */
    boolean differsFromLastHtml(String uri) {
        boolean differs;
        if (uri != null && !uri.equals(this.lastBad7Html)) {
            differs = true;
        } else {
            differs = false;
        }

        return differs;
    }

    /**
     * Plays the track at index from the start. The adapter must already be set, because the item
     * is read from it. The playlist's current index is set first even when the item or service
     * turns out to be missing.
     */
    void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        AudioItem item = (AudioItem) this.getListAdapter().getItem(index);
        if (item != null && this.audioService != null) {
            // The service is given this list before the play intent is sent, so the TRACK_INDEX
            // extra refers to positions in this playlist.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.refreshPlaylist();
            // Auto-advance is switched off for a track the user picked.
            this.audioService.setAutoPlay(false);
            // The action string comes from the bound service instance and the intent targets its
            // class, so the request follows whichever service is bound.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.caltavex.roc16.extra.TRACK_INDEX", index);
            this.startService(intent);
            // updateNowPlaying sets the title only while titleText is null, so clearing it forces
            // the new track's text to show.
            this.titleText = null;
            // When not yet connected, the same intent is used to bind; flag 1 is BIND_AUTO_CREATE.
            if (!this.serviceConnected) {
                this.bindingInProgress = true;
                // bindingInProgress is set before binding, so onStart does not bind a second time
                // while this bind is pending.
                this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
            } else {
                this.updateNowPlaying();
            }
        }

    }

    /**
     * Reuses one Toast, so quick repeated messages replace each other instead of queueing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    /**
     * Maps the RingtoneManager type codes 1, 2 and 4 to display names. Any other code throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        String name;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return name;
    }

    /**
     * Caches the view in currentTimeView, which the clock and receiver code also check before use.
     * A layout without this view makes the call a no-op.
     */
    void setTimeLabel(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    /**
     * statusText is recorded even when the view is missing, so it can be saved and restored with
     * the instance state.
     */
    final void setTitleText(String text) {
        this.statusText = text;
        if (this.titleText == null) {
            this.titleText = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.titleText != null) {
            this.titleText.setText(text);
        }

    }

    /**
     * Rebuilds the playlist from the bundled resource arrays in the manager service. The playlist
     * goes through the manager's static setter before the service starts, because the intent
     * carries only resource ids and the file name. The service also saves the result, and
     * completion arrives as PLAYLIST_EXPANDED.
     */
    final void expandPlaylist() {
        Intent intent = new Intent("com.caltavex.roc16.Radio148083.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio148083_PlaylistManager.class);
        // No arrays are passed to this builder, so build() fetches nothing on the UI thread. It
        // returns a playlist with the path, modes and owner but no items.
        Playlist expanded = (new PlaylistExpander(this)).setPath("Radio148083/radio_playlist_541300_554039_148083").setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(this.getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(this.getClass().getName()).build();
        if (expanded != null) {
            Radio148083_PlaylistManager.setPlaylist(expanded);
            intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.FILES_RES_ID", R.array.Radio148083_track_files);
            intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio148083_track_titles);
            intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio148083_track_descriptions);
            intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio148083_track_types);
            intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME", "Radio148083_playlist.json");
            intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            this.startService(intent);
            // The spinner stays until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an ERROR
            // broadcast with the ERROR_EXPANDING status.
            this.showProgress();
        } else {
            // On failure the list is rebound to whatever playlist is already held.
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            this.updateListAdapter(this.getListView());
        }

    }

    /**
     * Whether the screen shows the elapsed time: it always does. Its callers discard the value.
     */
    static boolean isTimeShown() {
        return true;
    }

    /**
     * The repeat mode the service is given when it takes this screen's playlist: always OFF, as
     * loaded and expanded playlists are given.
     */
    static RepeatMode getRepeatMode() {
        return RepeatMode.OFF;
    }

    /**
     * The mode comes from this playlist first, then from the service, then SEQUENTIAL. For
     * example, with no playlist yet but a bound service in SHUFFLE, the result is SHUFFLE.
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
     * Stores the first visible row and its pixel offset from the list top, which updateListAdapter
     * reads back. Player state and current track are stored only when a playlist exists.
     */
    private void savePreferences() {
        // The first visible position and the first child's top are the pair that
        // setSelectionFromTop takes back. For example, row 7 scrolled 12 pixels up stores 7 and
        // -12.
        int firstVisible = this.getListView().getFirstVisiblePosition();
        int top = 0;
        View firstChild = this.getListView().getChildAt(0);
        if (firstChild != null) {
            // An empty list has no child, so the offset stays 0.
            top = firstChild.getTop();
        }

        SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", firstVisible);
                editor.putInt("listTop", top);
                if (this.playlist != null) {
                    // getPlayerState must not return null here, since name() is called on its
                    // result.
                    editor.putString("playerState", this.playlist.getPlayerState().name());
                    editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }

    }

    /**
     * True only when both the service and the playlist exist and the service plays the same
     * playlist. Most UI updates and every service broadcast are gated on this.
     */
    final boolean isServicePlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * True when no TelephonyManager is available or the phone type is anything but 0
     * (PHONE_TYPE_NONE). Gates whether a ringtone may be set.
     */
    private boolean hasTelephony() {
        boolean result = true;
        // "phone" is the TELEPHONY_SERVICE name, so this fetches the TelephonyManager.
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        if (telephonyManager == null) {
            result = true;
        } else {
            boolean hasPhone;
            if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = true;
            } else {
                hasPhone = false;
            }

            result = hasPhone;
        }

        return result;
    }

    /**
     * The share text is, in order of preference: the service's now-playing text plus a public URI
     * when it has a track, unless the text is the "no track" placeholder; otherwise the current
     * playlist item. The station name is the fallback when the result is empty.
     */
    private Intent createShareIntent() {
        String text = "";
        // hasTrack alone picks the source, so the service's text is shared even when the service
        // plays another station.
        if (this.audioService != null && this.audioService.hasTrack()) {
            String nowPlaying = this.audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                text = this.getString(R.string.listening_to, new Object[]{nowPlaying});
            }

            AudioItem item = this.audioService.getCurrentItem();
            if (item != null && item.hasPublicUri()) {
                String withUri = text;
                if (text.length() > 0) {
                    withUri = text + " ";
                }

                text = withUri + item.getUri();
            }
        } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            text = this.describeTrack(this.playlist.getCurrentItem());
        }

        String shareText = text;
        if (text.length() == 0) {
            // The station name comes from UiHelper for the theme index resolved in onCreate.
            shareText = this.getString(R.string.listening_to, new Object[]{UiHelper.getStationName(this, this.themeIndex)});
        }

        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", shareText);
        return intent;
    }

    /**
     * The refresh menu item exists only after onCreateOptionsMenu, so an earlier request is
     * deferred through progressPending.
     */
    private void showProgress() {
        if (this.refreshItem != null) {
            // The indeterminate progress layout replaces the refresh icon while it is shown.
            this.refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }

    }

    /**
     * The pending flag is always cleared, even when no spinner was showing.
     */
    final void hideProgress() {
        if (this.refreshItem != null) {
            // Clearing the action view returns the item to its normal icon.
            this.refreshItem.setActionView(null);
        }

        this.progressPending = false;
    }

    /**
     * Acts only while the service plays this playlist. A position of -1 means unknown and shows
     * "0:00".
     */
    final void updateNowPlaying() {
        if (this.audioService != null) {
            if (this.isServicePlayingPlaylist()) {
                if (this.audioService.hasTrack()) {
                    if (this.titleText == null) {
                        // Written only while titleText is null, so a title that is already showing
                        // is not rewritten on every call.
                        this.setTitleText(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    if (position != -1) {
                        this.setTimeLabel(TimeFormat.format(position));
                    } else {
                        this.setTimeLabel("0:00");
                    }

                    if (this.audioService.isPlaying() && this.currentTimeView != null) {
                        // Schedules positionUpdater after 1000 ms, only while playing and only
                        // when the time view exists.
                        this.currentTimeView.postDelayed(this.positionUpdater, 1000L);
                    }
                } else {
                    this.setTimeLabel("0:00");
                }

                // The buttons follow the live playing flag whether or not a track is loaded.
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }

    }

    /**
     * Makes the time blink again for a service found paused on this playlist; blinking stops when
     * the receivers see the player prepare, play or stop.
     */
    void startTimeBlink() {
        this.clockUpdater.startBlinking();
    }

    /**
     * Hands the playlist to the manager through its static setter, then asks the service to write
     * it to "Radio148083_playlist.json".
     */
    final void savePlaylist() {
        Intent intent = new Intent("com.caltavex.roc16.Radio148083.PlaylistManager.action.SAVE", null, this, Radio148083_PlaylistManager.class);
        intent.putExtra("com.caltavex.roc16.PlaylistManager.extra.FILENAME", "Radio148083_playlist.json");
        Radio148083_PlaylistManager.setPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * ActivityTracker is notified before the default handling finishes the activity.
     */
    @Override
    public void onBackPressed() {
        ActivityTracker.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Play, pause and stop go to AudioService as start intents. Prev and next go through the
     * service only when it plays this playlist; otherwise they move this list's cursor and redraw
     * the rows. With no playlist they show an error.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // The service is pointed at this playlist first, so play starts this list even if
                // another one was loaded. The track index falls back to 0 without a playlist.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.refreshPlaylist();
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    int trackIndex;
                    if (this.playlist != null) {
                        trackIndex = this.playlist.getCurrentIndex();
                    } else {
                        trackIndex = 0;
                    }

                    intent.putExtra("com.caltavex.roc16.extra.TRACK_INDEX", trackIndex);
                    // The same PLAYER_TYPE value that onStart sends with its bind intent.
                    intent.putExtra("com.caltavex.roc16.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    // Pause and stop are sent even when the service plays another playlist, so
                    // they act on whatever is playing.
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isServicePlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    // While the service is on another list, prev and next move only this list's
                    // cursor. Nothing plays until play is tapped.
                    this.playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isServicePlayingPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(AdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                String message;
                // Each tap switches between SEQUENTIAL and SHUFFLE and announces the new state.
                if (id == R.id.indicator_shuffle_box) {
                    // The current mode comes from getPlaylistMode, so with no playlist the toggle
                    // starts from the service's mode.
                    if (this.getPlaylistMode() == PlaylistMode.SEQUENTIAL) {
                        message = this.getString(R.string.audio_shuffle_is_on);
                        this.setPlaylistMode(PlaylistMode.SHUFFLE, message);
                    } else {
                        message = this.getString(R.string.audio_shuffle_is_off);
                        this.setPlaylistMode(PlaylistMode.SEQUENTIAL, message);
                    }
                } else if (id == R.id.indicator_repeat_box) {
                    // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
                    // With no playlist the cycle starts from OFF.
                    RepeatMode repeatMode = this.playlist != null ? this.playlist.getRepeatMode() : RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            message = this.getString(R.string.repeating_current_song);
                            this.setRepeatMode(RepeatMode.ONE_TRACK, message);
                            return;
                        case ONE_TRACK:
                            message = this.getString(R.string.repeating_all_songs);
                            this.setRepeatMode(RepeatMode.ALL_TRACKS, message);
                            return;
                        case ALL_TRACKS:
                            message = this.getString(R.string.repeat_is_off);
                            this.setRepeatMode(RepeatMode.OFF, message);
                            return;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Item ids are list positions (see onCreateContextMenu), and headerOffset turns them into
     * playlist indexes. The group id selects the action: 1, 2 and 3 set a ringtone, notification
     * or alarm sound (types 1, 2, 4); 4 shares; 6 shows track info; 11 to 19 handle playback and
     * the cache. Id -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        if (itemId != -1) {
            // With headerOffset at 0, list position 4 becomes playlist index 4.
            int index = this.headerOffset + itemId;
            Intent intent;
            switch (item.getGroupId()) {
                case 1:
                    // Each sound action checks its flag again here, not only when the menu is
                    // built.
                    if (this.ringtoneAllowed) {
                        this.setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    if (this.notificationAllowed) {
                        this.setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    if (this.alarmAllowed) {
                        this.setAsSound(index, RingtoneManager.TYPE_ALARM);
                    }
                    break;
                case 4:
                    if (this.shareAllowed) {
                        if (this.playlist != null) {
                            // Indexes for this group come from items that onCreateContextMenu adds
                            // only for valid playlist positions.
                            AudioItem audioItem = this.playlist.getItem(index);
                            if (audioItem != null) {
                                // The same listening_to sentence that the action bar share uses
                                // for a current playlist item.
                                String description = this.describeTrack(audioItem);
                                String shareText = description;
                                if (description.length() == 0) {
                                    shareText = this.getString(R.string.listening_to, new Object[]{UiHelper.getStationName(this, this.themeIndex)});
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                intent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            intent = null;
                        }

                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.getTrackType().isLiveStream();
                            // onPrepareDialog(3) reads trackInfoItem to start the fetch, so it
                            // must be set before showDialog.
                            this.trackInfoItem = audioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        // Live streams and non-cacheable items are never downloaded. Group 11
                        // downloads with autoplay and group 12 without. When the cache service is
                        // not bound, the request goes out as a DOWNLOAD intent instead.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.getUri(), false, true);
                            } else {
                                intent = new Intent("com.caltavex.roc16.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.caltavex.roc16.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.caltavex.roc16.extra.AUTOPLAY", true);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                case 12:
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.getTrackType().isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(audioItem.getUri(), false, false);
                            } else {
                                intent = new Intent("com.caltavex.roc16.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.caltavex.roc16.extra.FROM_URI", audioItem.getUri());
                                intent.putExtra("com.caltavex.roc16.extra.AUTOPLAY", false);
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it the request is dropped.
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.getUri());
                        }
                    }
                    break;
                // Groups 14 and 15 both play the track.
                case 14:
                    this.playTrack(index);
                    break;
                case 15:
                    this.playTrack(index);
                    break;
                case 16:
                    // Pause and stop apply only to the current track of the playlist the service
                    // is playing. Auto-advance is switched off first.
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.refreshPlaylist();
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.refreshPlaylist();
                        this.audioService.setAutoPlay(false);
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean removed;
                        // For the current track, the player is released before its file is removed
                        // from the cache. Rows are redrawn only when something was removed.
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                            this.audioService.refreshPlaylist();
                            this.audioService.setAutoPlay(false);
                            this.audioService.releasePlayer();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemValue(this.playlist.getItemUri(index), 0);
                            }

                            removed = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setItemValue(this.playlist.getItemUri(index), 0);
                            removed = true;
                        } else {
                            removed = false;
                        }

                        if (removed) {
                            BaseAdapter adapter = (BaseAdapter) this.getListAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    // Deletes the cached copy directly when the cache service is bound, otherwise
                    // through a DELETE intent.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(audioItem.getUri());
                            } else {
                                intent = new Intent("com.caltavex.roc16.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.caltavex.roc16.extra.FROM_URI", audioItem.getUri());
                                this.startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups return the superclass result directly and skip setting
                    // handled.
                    return super.onContextItemSelected(item);
            }

            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // audio_list supplies the list, the controls stub and the background views looked up
        // below.
        this.setContentView(R.layout.audio_list);
        // The radio controls are inflated into a ViewStub. setInflatedId(View.NO_ID) keeps the
        // inflated root's own id.
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls != null) {
                TextView trackTitle = (TextView) controls.findViewById(R.id.track_title);
                if (trackTitle != null) {
                    // If the colour string fails to parse, the title keeps its layout colour.
                    try {
                        trackTitle.setTextColor(ColorParser.parse("#bebebe"));
                    } catch (IllegalArgumentException e) {
                        ;
                    }
                }
            } else {
                // A stub that produced no view is hidden.
                stub.setVisibility(View.GONE);
            }
        }

        // Only play, pause and stop are given this activity as their click listener in onCreate.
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
            // The resolved index also picks the station name used by both share texts.
            this.themeIndex = UiHelper.getThemeId(this);
        }

        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            UiHelper.setupActionBar(actionBar, false, styleHelper.getTheme(this, "classic"));
            UiHelper.applyTheme(this, actionBar, this.themeIndex);
        }

        ListView listView = this.getListView();
        // Long presses on rows open the menu that onCreateContextMenu builds.
        this.registerForContextMenu(listView);
        this.backgroundImage = (ImageView) this.findViewById(R.id.background_image);
        if (this.backgroundImage != null) {
            BackgroundImageHelper.setImage(this.backgroundImage, this.getResources(), R.drawable.radio148083_background_image);
        }

        View frosting = this.findViewById(R.id.background_frosting);
        if (frosting != null) {
            frosting.setBackgroundColor(2134061875);
        }

        // restoringTrackInfo is true when a track info fetch was in flight or its dialog was
        // showing at save time. It only affects the load age below.
        boolean restoringTrackInfo = false;
        if (bundle != null) {
            // The track info state is read back before the loading decision below, which depends
            // on it.
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBad7Html = bundle.getString("LastBad7Html");
            StringBuilder message = new StringBuilder();
            message.append("got mLastBad7Html: ");
            message.append(this.lastBad7Html);
            this.trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            restoringTrackInfo = this.trackInfoItem != null || this.showingTrackInfo;

            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                // Writes the text to the title view as well as to the field.
                this.setTitleText(this.statusText);
            }

            // A spinner requested before recreation is requested again once the menu exists.
            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        this.autoPlayPending = false;
        // When the manager is already loading, no new load starts; the running load reports back
        // by broadcast.
        if (!Radio148083_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the track types and files arrays.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio148083_track_types, R.array.Radio148083_track_files);
            // An expandable playlist is loaded from the saved JSON with a 24-hour age limit
            // (86400000 ms), or with 0 while track info is shown or being fetched. Otherwise the
            // playlist is built directly from the resource arrays and bound right away.
            if (this.playlistExpandable) {
                // Set whenever this path is taken, so the refresh item appears in the menu.
                this.needRefreshAction = true;
                long maxAge;
                if (!this.showingTrackInfo && !restoringTrackInfo) {
                    maxAge = 86400000L;
                } else {
                    maxAge = 0L;
                }

                this.loadPlaylist(maxAge);
            } else {
                // A failed fetch makes build() return null and leaves playlist null. The adapter
                // is still bound with that value.
                this.playlist = (new PlaylistExpander(this)).setPath("Radio148083/radio_playlist_541300_554039_148083").setResources(this, R.array.Radio148083_track_files, R.array.Radio148083_track_titles, R.array.Radio148083_track_descriptions, R.array.Radio148083_track_types).setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(this.getPlaylistMode()).setRepeatMode(RepeatMode.OFF).setOwner(this.getClass().getName()).build();
                this.updateListAdapter(listView);
            }
        } else {
            // With saved state, the flags restored above are kept; only a fresh start recomputes
            // them.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio148083_track_types, R.array.Radio148083_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }

            // Only an expansion shows the spinner; a running load does not.
            if (Radio148083_PlaylistManager.isExpanding(this)) {
                // The spinner is requested now and appears once the menu exists.
                this.showProgress();
            }
        }

        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust playback volume on this
        // screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ActivityTracker.onCreate(this, (LinearLayout) this.findViewById(R.id.contentLayout));
        AppSetup.init(this);
    }

    /**
     * Adds actions whose item id is the list position and whose group id names the action,
     * matching onContextItemSelected. Nothing is added for an index outside the playlist.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int index = info.position + this.headerOffset;
        // Positions whose index falls outside the playlist get no items beyond the superclass's.
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.getTitle());
                // The item id is the list position, not the playlist index. onContextItemSelected
                // adds headerOffset itself.
                menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires hasTelephony(), matching the check in setAsSound.
            if (this.ringtoneAllowed && this.hasTelephony()) {
                menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }

    }

    /**
     * Dialog 2 shows track info. Dialog 3 is the indeterminate progress shown while the info is
     * fetched; cancelling it goes to CancelTaskListener83.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 0:
                dialog = DialogFactory.create(this);
                break;
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // OK goes to ButtonListener83 and cancelling goes to DismissListener83, both bound
                // to this activity.
                dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new ButtonListener83(this)).setOnCancelListener(new DismissListener83(this)).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new CancelTaskListener83(this));
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * The share item stays only when hasShareAction is set. The refresh item stays only when
     * needRefreshAction is set, and a spinner requested earlier is shown now that the item exists.
     * Otherwise refreshItem is cleared so showProgress keeps deferring.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getSupportMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.hasShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider provider = (ShareActionProvider) shareItem.getActionProvider();
                if (provider != null) {
                    provider.setShareHistoryFileName("share_history.xml");
                    // The share intent is built once, when the menu is created, so it carries the
                    // text of that moment.
                    provider.setShareIntent(this.createShareIntent());
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The default menu is inflated after the share item is handled, so its items follow the
        // station menu.
        inflater.inflate(R.menu.default_options_menu, menu);
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                // showProgress now finds refreshItem set, so it shows the spinner and clears
                // progressPending.
                this.showProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Any pending track-info task is stopped and dropped. The background image's drawables are
     * released from the view.
     */
    @Override
    protected void onDestroy() {
        ActivityTracker.onDestroy(this);
        super.onDestroy();
        if (this.currentTask != null) {
            // cancel(true) may interrupt the task's thread. Clearing the field keeps later code
            // from cancelling the task again.
            this.currentTask.cancel(true);
            this.currentTask = null;
        }

        this.trackInfoItem = null;
        // Only the reference is dropped here. The unbinding is done in onStop.
        this.audioService = null;
        if (this.backgroundImage != null) {
            this.backgroundImage.setImageDrawable(null);
            this.backgroundImage.setBackgroundDrawable(null);
            this.backgroundImage = null;
        }

    }

    @Override
    protected void onListItemClick(ListView listView, View view, int position, long id) {
        int index = position + this.headerOffset;
        // A negative playlist index is ignored.
        if (index >= 0) {
            // A tap always starts the tapped track from the beginning, even when it is the one
            // already playing.
            this.playTrack(index);
        }

        super.onListItemClick(listView, view, position, id);
    }

    /**
     * Shuffle changes report false, so the item still reaches UiHelper and the superclass. The
     * repeat items count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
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
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.goto_current_track:
                if (this.playlist != null) {
                    AudioService service = this.audioService;
                }

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    // The stop action is sent even when the service plays another station.
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so it can be restored when the new
                // list is bound.
                this.savePreferences();
                this.expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                this.startActivity(this.createShareIntent());
                handled = true;
                break;
            default:
                handled = false;
        }

        // A false result lets UiHelper try the item next, and then the superclass.
        return handled || UiHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
    }

    /**
     * Scroll position and player state are saved every time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        ActivityTracker.onPause(this);
        super.onPause();
        this.savePreferences();
    }

    /**
     * For dialog 2, each section is filled from its track info field; heading, rule and text are
     * hidden together when the field is null or empty. Dialog 3 starts the fetch that leads to
     * dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Filled only while showingTrackInfo is set and the view has been created.
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        titleView.setText(this.trackInfoTitle);
                    } else {
                        titleView.setText(this.getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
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

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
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

                // The same three locals are reused for the year, shoutcast and description
                // sections.
                View heading = this.trackInfoView.findViewById(R.id.year_heading);
                View line = this.trackInfoView.findViewById(R.id.year_line);
                TextView text = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                // This section has text only when applyTrackInfo received real stream metadata.
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The saved scroll offset is applied in a posted runnable, after the
                            // text has been laid out.
                            scrollView.post(new ScrollRunnable83(this, scrollView));
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.getTrackType().isLiveStream()) {
                    // A live stream whose URI equals lastBad7Html gets empty metadata without a
                    // request. Any other stream starts MetadataFetchTask.
                    if (this.differsFromLastHtml(item.getUri())) {
                        this.trackInfoItem = item;
                        ItemCallback83 callback = new ItemCallback83(this, item);
                        MetadataFetchTask task = new MetadataFetchTask(callback);
                        // Recorded before execute, so onDestroy can cancel the task.
                        this.currentTask = task;
                        task.execute(new String[]{item.getUri()});
                    } else {
                        this.postTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    // Non-stream items are read by a tag task: assets through a file
                    // descriptor, other items by URI.
                    this.trackInfoItem = item;
                    InfoCallback83 callback = new InfoCallback83(this, item);
                    if (item.isAsset()) {
                        AssetTagTask task = new AssetTagTask(callback);
                        this.currentTask = task;

                        try {
                            String fileName = item.getUri();
                            String folder = this.playlist != null ? this.playlist.getFolder() : null;
                            // The asset path is folder + "/" + file, or just the file when the
                            // folder is null or empty, e.g. "tracks" and "a.mp3" give
                            // "tracks/a.mp3".
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            // openFd throws an IOException when the asset cannot be opened, for
                            // example when the path does not exist.
                            task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException e) {
                            // An asset that cannot be opened clears the pending state and still
                            // posts TrackInfoRunnable83 for the item.
                            e.printStackTrace();
                            this.currentTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new TrackInfoRunnable83(this, item));
                            }
                        }
                    } else {
                        TagTask task = new TagTask(callback);
                        this.currentTask = task;
                        task.execute(new String[]{item.getUri()});
                    }
                }
            } else if (this.handler != null) {
                // Without an item, an error runnable is posted instead.
                this.handler.post(new TrackInfoErrorRunnable83(this));
            }
        }

    }

    /**
     * When coming back from the background, an expanded playlist is expanded again and a saved one
     * is reloaded with the 24-hour limit. Other states do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // A playlist built directly from resources is never reloaded or expanded again here.
        if (this.playlistExpandable) {
            ActivityTracker.onRestart();
            PlaylistStatus status = Radio148083_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
            }
        }

    }

    /**
     * The list state is held until onResume, applied there once, then cleared.
     */
    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        this.listState = bundle.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.listState != null) {
            // Cleared after use, so a later onResume without a new save does not scroll the list
            // back.
            this.getListView().onRestoreInstanceState(this.listState);
            this.listState = null;
        }

        ActivityTracker.onResume(this);
    }

    /**
     * These keys must match the ones read in onCreate and onRestoreInstanceState. The track info
     * scroll offset is measured and written only while that dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The list state is also kept in the field, so onResume applies it when the activity comes
        // back without being recreated.
        this.listState = this.getListView().onSaveInstanceState();
        bundle.putParcelable("listState", this.listState);
        // Left out of the bundle when no fetch is pending, so getParcelable returns null in
        // onCreate.
        if (this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        bundle.putString("LastBad7Html", this.lastBad7Html);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        // progressPending and needRefreshAction let a recreated screen rebuild the refresh item
        // and the spinner it had.
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binding with flag 1 (BIND_AUTO_CREATE) creates the service if needed. The two flags stop a
     * second bind from starting while one is pending.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ActivityTracker.onStart(this);
        // The action bar is restyled with the theme index on every start.
        UiHelper.updateActionBar(this.getSupportActionBar(), this.themeIndex);
        if (!this.serviceConnected && !this.bindingInProgress) {
            this.bindingInProgress = true;
            // The START action with its PLAYER_TYPE extra is the bind intent. The result of the
            // bind goes to audioConnection.
            Intent intent = new Intent("com.caltavex.roc16.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.caltavex.roc16.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered once and set back to null in onStop after unregistering, so
        // registrations stay paired.
        if (this.audioServiceReceiver == null) {
            // Five actions from AudioService, including TRACK_CHANGED, which the receiver takes no
            // action on.
            IntentFilter filter = new IntentFilter("com.caltavex.roc16.broadcast.STATE_CHANGED");
            filter.addAction("com.caltavex.roc16.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.caltavex.roc16.broadcast.POSITION_CHANGED");
            filter.addAction("com.caltavex.roc16.broadcast.TRACK_CHANGED");
            filter.addAction("com.caltavex.roc16.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Radio148083$AudioServiceReceiver(this);
            if (this.audioServiceReceiver != null) {
                this.registerReceiver(this.audioServiceReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.caltavex.roc16.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.caltavex.roc16.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new Radio148083$SetRingtoneReceiver(this);
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.caltavex.roc16.Radio148083.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.caltavex.roc16.Radio148083.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            // PLAYLIST_SAVED is in the filter, but the receiver has no branch for it.
            filter.addAction("com.caltavex.roc16.Radio148083.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.caltavex.roc16.Radio148083.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.caltavex.roc16.Radio148083.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new Radio148083$PlaylistManagerReceiver(this);
            if (this.playlistManagerReceiver != null) {
                this.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }

        // Runs last, after binding has been requested and the receivers are registered.
        this.updateNowPlaying();
    }

    /**
     * The playlist is saved on every stop unless a save is already running. Unbinding happens only
     * when connected, and both flags are reset so the next onStart binds again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Skipped while a save or an expansion is already running, so this call does not queue a
        // second write of the same file.
        if (this.playlistExpandable && !Radio148083_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (this.serviceConnected || this.bindingInProgress) {
            // A bind that is still pending is unbound too, because bindService has already been
            // called with this connection.
            this.unbindService(this.audioConnection);
            this.serviceConnected = false;
            this.bindingInProgress = false;
        }

        if (this.audioServiceReceiver != null) {
            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Clearing the cached views makes later updates look them up again and makes
        // updateNowPlaying rewrite the title.
        this.titleText = null;
        // The Stopped handler looks seekBar up again when it needs it.
        this.seekBar = null;
        // Removes the spinner and clears progressPending.
        this.hideProgress();
        ActivityTracker.onStop(this);
    }
}
