/*
 * Drives the audio service the way a station screen does: it builds the service, takes it through
 * its binder, gives it a two-track playlist of a live stream and a chime, and collects what the
 * service broadcasts. Each test sends start intents through send, which then moves the main looper
 * on by 0.5 s. Robolectric's MediaPlayer makes every source last 3 s and take 0.1 s to prepare, so
 * a track that is started within a step is already playing when the step ends. broadcasts drains
 * the shared list that the receiver fills, so each assertion sees only what one step caused.
 */
package com.caltavex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * AudioService bound and started as the station screens do it. The test is the host: it tells
 * Robolectric's MediaPlayer that every source lasts 3 s and takes 0.1 s to prepare.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String LIVE = "http://localhost:8000/";
    private static final String CHIME = "http://localhost:8000/chime.wav";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    private int startId;
    private final List<String> seen = new ArrayList<String>();

    @Before
    public void bind() throws Exception {
        // Every data source gets a 3000 ms duration and a 100 ms preparation delay, and the
        // timings asserted below are worked out from these two values.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 100));
        Intent intent = new Intent("com.caltavex.roc16.audio.action.START", null, app, AudioService.class);
        intent.putExtra("com.caltavex.roc16.extra.PLAYER_TYPE", 3);
        controller = Robolectric.buildService(AudioService.class, intent).create();
        // The test uses the instance handed out by the service's binder, which is the same path a
        // bound screen takes.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(intent)).getService();
        app.getPackageManager().getServiceInfo(new ComponentName(app, AudioService.class), 0);
        playlist = new PlaylistExpander(app).setPath("Test/test").addTracks(new String[] {LIVE, CHIME},
                new String[] {"Live", "Chime"}, new String[] {"", ""}, new String[] {"stream", "file"}).build();
        // The playlist is built with index 0 as the live stream and index 1 as the chime. The
        // tests below refer to the tracks by these indices.
        service.setPlaylist(playlist);
        service.refreshPlaylist();
        IntentFilter filter = new IntentFilter("com.caltavex.roc16.broadcast.STATE_CHANGED");
        filter.addAction("com.caltavex.roc16.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.caltavex.roc16.broadcast.ERROR");
        filter.addCategory("android.intent.category.DEFAULT");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String state = intent.getStringExtra("com.caltavex.roc16.extra.STATE");
                String text = intent.getStringExtra("com.caltavex.roc16.extra.NOW_PLAYING_TEXT");
                // Each broadcast adds exactly one entry: the state if there is one, otherwise the
                // now-playing text, otherwise the error message. A broadcast that carries none of
                // the three adds null.
                seen.add(state != null ? state : text != null ? text : intent.getStringExtra("com.caltavex.roc16.extra.ERROR_MESSAGE"));
            }
        }, filter);
    }

    /** Sends a start intent as a screen does, then lets 0.5 s of playback pass. */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, service.getClass());
        if (index >= 0) {
            intent.putExtra("com.caltavex.roc16.extra.TRACK_INDEX", index);
        }
        // startId goes up on every call, so each start command gets an id of its own, as separate
        // commands from the system would.
        controller.withIntent(intent).startCommand(0, ++startId);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The states, now-playing texts and error messages received since the last call. */
    private List<String> broadcasts() {
        // The list is copied and then cleared, so the next call returns only what later steps
        // produce.
        List<String> received = new ArrayList<String>(seen);
        seen.clear();
        return received;
    }

    @Test
    public void playOfIndexOneReportsPreparingThenPlayingWithItsText() {
        send(service.getPlayAction(), 1);
        // The 0.5 s idle covers the 0.1 s preparation, so all three broadcasts arrive within one
        // step, in this order.
        assertEquals(List.of("Preparing", "Chime", "Playing"), broadcasts());
        assertEquals("Chime", service.getNowPlayingText());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void pauseThenPlayResumes() {
        send(service.getPlayAction(), 0);
        // Together with the idle in send, 1.5 s of track 0 has now played.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        send(service.getPauseAction(), -1);
        // This call only drains the queue, dropping the broadcasts of the start and the pause.
        broadcasts();
        send(service.getPlayAction(), 0);
        // Resuming from pause reports only "Playing", with no "Preparing" and no text, because the
        // player is not prepared again.
        assertEquals(List.of("Playing"), broadcasts());
        assertEquals(1, service.getPosition());
    }

    @Test
    public void stopReportsStopped() {
        send(service.getPlayAction(), 0);
        broadcasts();
        send(service.getStopAction(), -1);
        assertEquals(List.of("Stopped"), broadcasts());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 1);
        // ALL_TRACKS with two tracks wraps in both directions: next from 1 goes to 0, and previous
        // from 0 goes back to 1.
        send(service.getNextAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getPreviousAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        service.setRepeatMode(RepeatMode.ONE_TRACK);
        // In ONE_TRACK mode, next and previous given by the user still change track, so 1 goes to
        // 0 and back to 1.
        send(service.getPreviousAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        send(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        service.setRepeatMode(RepeatMode.OFF);
        // With repeat OFF, next from the last track has nowhere to go, so the service stops and
        // the index becomes -1.
        send(service.getNextAction(), -1);
        assertEquals(PlayerState.Stopped, service.getState());
        assertEquals(-1, playlist.getCurrentIndex());
    }

    @Test
    public void aCompletedTrackAdvancesByItself() {
        send(service.getPlayAction(), 0);
        broadcasts();
        // Track 0 starts at 0.1 s and ends at 3.1 s. Track 1 is prepared by 3.2 s, and that falls
        // inside the 3.5 s that has passed by this point.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(List.of("Preparing", "Chime", "Playing"), broadcasts());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void aSourceThatFailsReportsAnErrorAndStops() {
        // Only the chime's source throws, so the live stream at index 0 still starts normally.
        ShadowMediaPlayer.addException(DataSource.toDataSource(CHIME), new IOException("HTTP 404"));
        send(service.getPlayAction(), 0);
        broadcasts();
        send(service.getNextAction(), -1);
        // After preparing starts and the text is shown, the failure stops playback first, and only
        // then is the error message broadcast.
        assertEquals(List.of("Preparing", "Chime", "Stopped", "Unable to play Chime: HTTP 404"), broadcasts());
        assertEquals(PlayerState.Stopped, service.getState());
    }
}
