/*
 * Drives one MediaPlayer through a state machine whose current value lives in state. play and
 * playCurrent move it to Preparing, onPrepared and a resume move it to Playing, pause moves it to
 * Paused, and releasePlayer and fail move it to Stopped. Every transition goes through setState,
 * which first pushes the state into the playlist and then broadcasts it. Every exit from Playing
 * removes positionTicker. Screens hand over a list with setPlaylist and then refreshPlaylist;
 * PLAY, NEXT and PREVIOUS do nothing until a list is set.
 */
package com.caltavex.player;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the playlist a station screen hands it, in the background, with one MediaPlayer. The
 * screens bind with the START action to call it directly, and send it the play, pause, stop, next
 * and previous actions as start intents. It tells them what happens by broadcast: the state, the
 * position once a second while playing, the now-playing text, a change of track and errors.
 * A track that ends makes way for the next one as the playlist's repeat and shuffle modes say,
 * when the playlist loads automatically; with no next track playback stops.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * The get*Action methods hand these out, so screens can build start intents without copying
     * the strings.
     */
    private static final String ACTION_PLAY = "com.caltavex.roc16.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.caltavex.roc16.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.caltavex.roc16.audio.action.STOP";
    private static final String ACTION_NEXT = "com.caltavex.roc16.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.caltavex.roc16.audio.action.PREVIOUS";
    /**
     * Read only by PLAY; when the extra is absent, the -1 default makes play fall back to the
     * first track.
     */
    private static final String EXTRA_TRACK_INDEX = "com.caltavex.roc16.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.caltavex.roc16.extra.PLAYER_TYPE";

    /**
     * The player; StopAndResetRunnable stops and resets it.
     */
    MediaPlayer mediaPlayer;
    private final Handler handler = new Handler();
    /**
     * Reposts itself every 1000 ms until removeCallbacks; each path that leaves Playing removes it
     * before changing the state.
     */
    private final Runnable positionTicker = new Runnable() {
        public void run() {
            Intent intent = new Intent("com.caltavex.roc16.broadcast.POSITION_CHANGED");
            send(intent.putExtra("com.caltavex.roc16.extra.SEEK_POSITION", getPosition()));
            handler.postDelayed(this, 1000L);
        }
    };
    private Playlist playlist;
    /**
     * The track last started; it stays after a stop, so the screens can find it in a new list.
     */
    private AudioItem currentItem;
    private PlayerState state = PlayerState.Stopped;
    /**
     * Kept across intents: onBind and onStartCommand pass the current value as the default, so an
     * intent without the extra leaves it as it was. It starts at 0.
     */
    private int playerType;
    private boolean autoPlay;

    @Override
    public void onCreate() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        // Each bind gets a new ServiceBinder wrapping this service.
        return new ServiceBinder(this);
    }

    /**
     * Play takes TRACK_INDEX, an index into the playlist last set; the others act on the current
     * track. The service is not restarted once the system has killed it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            // STOP only releases: currentItem and the list's index stay, so a later PLAY with that
            // index starts the same track again from the beginning.
            releasePlayer();
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            // The list is asked to move even when it has no next track; playCurrent then stops if
            // the list reports no current item.
            playlist.next(AdvanceMode.MANUAL);
            playCurrent();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            playlist.previous();
            playCurrent();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The ticker is removed first so it cannot ask the released player for its position.
        handler.removeCallbacks(positionTicker);
        mediaPlayer.release();
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * @return The playlist last set, or null before the first
     */
    Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the list the next commands index into. The track playing goes on; call
     * refreshPlaylist next.
     */
    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Re-reads the playlist after setPlaylist, or after a screen changed it: the list is given the
     * player's state, which the service keeps it up to date with from then on.
     */
    void refreshPlaylist() {
        if (playlist != null) {
            playlist.setPlayerState(state);
        }
    }

    /**
     * The modes live in the playlist, which applies them when it moves on; with no playlist the
     * modes have nothing to apply to and are dropped, and the playlist mode reads SEQUENTIAL.
     */
    void setRepeatMode(RepeatMode mode) {
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
    }

    PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.getPlaylistMode() : PlaylistMode.SEQUENTIAL;
    }

    void setPlaylistMode(PlaylistMode mode) {
        if (playlist != null) {
            playlist.setPlaylistMode(mode);
        }
    }

    /**
     * Set by the screens to false before they act on a track the user picked; the service sets
     * it to true when it moves on to a track by itself. Nothing reads it back.
     */
    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    PlayerState getState() {
        return state;
    }

    /**
     * @return The track last started, or null if none has been
     */
    AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * @return The current track's title, or "" if there is none
     */
    String getNowPlayingText() {
        return currentItem != null ? currentItem.getTitle() : "";
    }

    /**
     * @return Whole seconds into the track, or -1 while no track is playing or paused
     */
    int getPosition() {
        // E.g. 61500 ms gives 61; while the service is Preparing or Stopped, the player is not
        // asked at all.
        return isPlaying() || isPaused() ? mediaPlayer.getCurrentPosition() / 1000 : -1;
    }

    boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    boolean isPaused() {
        return state == PlayerState.Paused;
    }

    /**
     * @return true if the current track is read from its URL rather than from the app's assets
     */
    boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    /**
     * @return true if a track is loaded: preparing, playing or paused
     */
    boolean hasTrack() {
        // Preparing counts as having a track even though isActive is still false.
        return currentItem != null && state != PlayerState.Stopped;
    }

    /**
     * @return true if no track is loaded, so a screen may start its own list
     */
    boolean isIdle() {
        return !hasTrack();
    }

    /**
     * @return true if a track is playing or paused; a screen then starts its own list only if this
     * is another list
     */
    boolean isActive() {
        return isPlaying() || isPaused();
    }

    /**
     * Stops the track and frees the player's source, e.g. a file about to be deleted, then reports
     * Stopped. The current track and the list's index stay, so play starts it again.
     */
    void releasePlayer() {
        // The reset comes before the change of state, so by the time Stopped is broadcast the
        // player no longer holds the source.
        resetPlayer();
        handler.removeCallbacks(positionTicker);
        setState(PlayerState.Stopped);
    }

    /**
     * Resumes the paused track if index names it, and otherwise starts the track at index (the
     * first if index is not one of the list).
     */
    private void play(int index) {
        // An empty or missing playlist leaves the player untouched.
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        // The index is set before the comparison, so even a resume leaves the list pointing at the
        // chosen track.
        playlist.setCurrentIndex(index);
        // A paused track resumes where it stopped only if the chosen item matches it by URI and
        // title; any other choice restarts from the beginning through playCurrent.
        if (isPaused() && playlist.getItem(index).matches(currentItem)) {
            mediaPlayer.start();
            startPlaying();
        } else {
            playCurrent();
        }
    }

    private void pause() {
        // Preparing and Stopped are ignored; only a playing track can be paused.
        if (isPlaying()) {
            mediaPlayer.pause();
            handler.removeCallbacks(positionTicker);
            setState(PlayerState.Paused);
        }
    }

    /**
     * Starts the playlist's current track from the beginning; with none (index -1) it stops.
     */
    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            releasePlayer();
            return;
        }
        // MediaPlayer accepts setDataSource only in its Idle state, and reset returns it there.
        resetPlayer();
        handler.removeCallbacks(positionTicker);
        // Set before the broadcasts so that getNowPlayingText already gives the new title.
        currentItem = item;
        setState(PlayerState.Preparing);
        send(new Intent("com.caltavex.roc16.broadcast.TRACK_CHANGED"));
        Intent text = new Intent("com.caltavex.roc16.broadcast.NOW_PLAYING_TEXT_CHANGED");
        send(text.putExtra("com.caltavex.roc16.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
        try {
            if (item.isAsset()) {
                String folder = playlist.getFolder();
                // With folder "tones" and URI "a.wav" the asset opened is "tones/a.wav"; with an
                // empty folder, "a.wav" is opened as is.
                AssetFileDescriptor fd = getAssets().openFd(folder.length() > 0 ? folder + "/" + item.getUri() : item.getUri());
                mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The descriptor belongs to this code and may be closed once setDataSource
                // returns.
                fd.close();
            } else {
                mediaPlayer.setDataSource(item.getUri());
            }
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Returns at once; onPrepared or onError then completes the move out of Preparing.
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            // An IOException from openFd or setDataSource stops playback through fail, with the
            // exception's message as the reason.
            fail(e.getMessage());
        }
    }

    /**
     * Runs StopAndResetRunnable (stop, then reset) on a player that holds a prepared track; a
     * player that is preparing cannot be stopped and is only reset.
     */
    private void resetPlayer() {
        if (isPlaying() || isPaused()) {
            new StopAndResetRunnable(this).run();
        } else {
            mediaPlayer.reset();
        }
    }

    public void onPrepared(MediaPlayer player) {
        // Playing is set only here or on a resume, after the player has really started.
        player.start();
        startPlaying();
    }

    /**
     * Under automatic loading the playlist moves on (ONE_TRACK plays the track again); otherwise,
     * or past the end with repeat off, playback stops.
     */
    public void onCompletion(MediaPlayer player) {
        // Under any load mode other than AUTOMATIC, a finished track stops playback whatever the
        // repeat mode.
        if (playlist != null && playlist.getLoadMode() == PlaylistLoadMode.AUTOMATIC) {
            playlist.next(AdvanceMode.AUTOMATIC);
            autoPlay = true;
            playCurrent();
        } else {
            releasePlayer();
        }
    }

    /**
     * A source that cannot be prepared or played stops playback and is reported with an ERROR.
     */
    public boolean onError(MediaPlayer player, int what, int extra) {
        fail("MediaPlayer error " + what + " (" + extra + ")");
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void fail(String reason) {
        // reset is the way out of MediaPlayer's Error state back to Idle.
        mediaPlayer.reset();
        handler.removeCallbacks(positionTicker);
        setState(PlayerState.Stopped);
        Intent intent = new Intent("com.caltavex.roc16.broadcast.ERROR");
        // fail never clears currentItem, so the message names the track that failed.
        send(intent.putExtra("com.caltavex.roc16.extra.ERROR_MESSAGE", getString(R.string.unable_to_play, getNowPlayingText(), reason)));
    }

    /**
     * Reports Playing, then the position at once and every second until the track pauses or ends.
     */
    private void startPlaying() {
        setState(PlayerState.Playing);
        positionTicker.run();
    }

    private void setState(PlayerState newState) {
        // The playlist gets the new state before the broadcast, so a screen reacting to the
        // broadcast reads a list that is already in step.
        state = newState;
        refreshPlaylist();
        Intent intent = new Intent("com.caltavex.roc16.broadcast.STATE_CHANGED");
        intent.putExtra("com.caltavex.roc16.extra.STATE", newState.name());
        send(intent.putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    /**
     * Broadcasts to this app only, in the DEFAULT category the screens' filters name.
     */
    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent.setPackage(getPackageName()));
    }
}
