/*
 * Each test gets a fresh AppHost that launches the station before it and is closed after it, and
 * the server is stopped once the whole class ends. Tests drive the screen through AppHost by
 * view-id name and row title. Results are checked through view texts, toasts, shared preferences,
 * dialog texts and the PlaylistManager actions that AppHost records in served. The small helpers
 * format a string resource, read the open dialog's texts, and match a served action by its name
 * suffix.
 */
package com.caltavex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

/**
 * The jobs of a station screen, each run as a user runs it from the launcher (AppHost does the
 * host's part): one test per job, over every station's activity. The stub radio server's
 * playlist files list the two streams MAIN and BACKUP, which every station's playlist entry
 * expands to.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationJobsTest {
    private static final String MAIN = "Stub Radio (main)";
    private static final String BACKUP = "Stub Radio (backup)";

    /**
     * "{0}" names each run after the activity class it was given.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                {Radio148082.class},
                {Radio148083.class},
                {Radio148084.class},
                {Radio148085.class},
                {Radio148086.class},
                {Radio148087.class},
                {Radio148088.class},
                {Radio148090.class},
                {Radio148091.class}});
    }

    private final Class<? extends Activity> screen;
    private AppHost host;

    public StationJobsTest(Class<? extends Activity> screen) {
        this.screen = screen;
    }

    @Before
    public void open() throws Exception {
        host = new AppHost();
        host.launch(screen);
    }

    @After
    public void close() {
        host.close();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        AppHost.stopServer();
    }

    private String string(int id, Object... args) {
        return host.app.getString(id, args);
    }

    private List<String> dialog() {
        return AppHost.texts(host.dialog().getWindow().getDecorView(), new ArrayList<String>());
    }

    /**
     * Matches only the ".PlaylistManager.action.<name>" suffix, so the package prefix of the
     * action string does not matter.
     */
    private boolean served(String action) {
        return host.served.stream().anyMatch(a -> a.endsWith(".PlaylistManager.action." + action));
    }

    @Test
    public void firstStartExpandsThePlaylistWithTheSpinnerAndALaterStartLoadsIt() throws Exception {
        // The spinner must have shown during the first expand and be gone once it ended.
        assertTrue(host.spinnerShowed);
        assertFalse(host.spinner());
        assertTrue(host.rows().toString(), host.rows().containsAll(List.of(MAIN, BACKUP)));
        assertTrue(served("EXPAND"));
        host.back();
        // Clearing served after backing out leaves only the second launch's actions. LOAD without
        // EXPAND shows that the saved list was used.
        host.served.clear();
        host.launch(screen);
        assertTrue(host.rows().containsAll(List.of(MAIN, BACKUP)));
        assertTrue(host.served.toString(), served("LOAD") && !served("EXPAND"));
    }

    @Test
    public void tappingARowPlaysItAndTheControlsAct() throws Exception {
        host.tap(host.row(MAIN));
        // Two seconds of advanced time must read as "0:02" on the clock.
        host.advance(2000);
        assertEquals(MAIN, host.text("track_title"));
        assertEquals("0:02", host.text("time_current"));
        assertTrue(host.shown("pause") && !host.shown("play"));
        host.click("next");
        assertEquals(BACKUP, host.text("track_title"));
        host.click("prev");
        assertEquals(MAIN, host.text("track_title"));
        // Five clicks give five toasts in order: shuffle turns on, then off; repeat goes from off
        // to the current song, then to all songs, then back off.
        for (String box : List.of("shuffle", "shuffle", "repeat", "repeat", "repeat")) {
            host.click("indicator_" + box + "_box");
        }
        assertEquals(List.of(string(R.string.audio_shuffle_is_on), string(R.string.audio_shuffle_is_off), string(R.string.repeating_current_song),
                string(R.string.repeating_all_songs), string(R.string.repeat_is_off)), host.toasts());
        host.click("pause");
        assertTrue(host.shown("play") && !host.shown("pause"));
        // While paused, the clock's visibility after 500 ms must differ from its visibility after
        // 1000 ms, so it is blinking.
        host.advance(500);
        boolean shown = host.shown("time_current");
        host.advance(500);
        assertNotEquals(shown, host.shown("time_current"));
        host.click("stop");
        assertEquals("0:00", host.text("time_current"));
        assertEquals("", host.text("track_title"));
    }

    @Test
    public void optionsMenuItemsAct() throws Exception {
        host.tap(host.row(MAIN));
        // The preferences file name must match the one the screens write. Each mode item stores
        // its constant name under PLAYLIST_MODE or REPEAT_MODE, as the table pairs them.
        SharedPreferences prefs = host.app.getSharedPreferences("com.caltavex.roc16.AudioActivity", 0);
        String[][] items = {{"shuffle_mode_on", "PLAYLIST_MODE", "SHUFFLE"}, {"shuffle_mode_off", "PLAYLIST_MODE", "SEQUENTIAL"},
                {"repeat_mode_off", "REPEAT_MODE", "OFF"}, {"repeat_mode_single", "REPEAT_MODE", "ONE_TRACK"}, {"repeat_mode_all", "REPEAT_MODE", "ALL_TRACKS"}};
        for (String[] item : items) {
            host.menu(item[0]);
            assertEquals(item[2], prefs.getString(item[1], null));
        }
        host.menu("goto_current_track");
        assertEquals(List.of(string(R.string.no_current_track)), host.toasts());
        host.menu("stop");
        assertTrue(host.shown("play"));
        // Cleared first, so the EXPAND found afterwards comes from refresh alone.
        host.served.clear();
        host.menu("refresh");
        assertTrue(host.spinnerShowed && !host.spinner() && served("EXPAND"));
        assertTrue(host.rows().containsAll(List.of(MAIN, BACKUP)));
        host.menu("about");
        assertTrue(dialog().contains(string(R.string.app_name)));
    }

    @Test
    public void trackInfoShowsTheStreamServersStatusOrWithTheServerDownTheTitleAlone() throws Exception {
        host.longPress(host.row(MAIN), string(R.string.audio_context_menu_track_info));
        String info = String.join("\n", dialog());
        // Joining with newlines makes the title, a blank line and then the server's song title one
        // substring. The maximum-listener line is formatted with 32, the count this server
        // reports.
        assertTrue(info, info.contains(MAIN + "\n\nStub Radio - Test Tone") && info.contains(string(R.string.metadata_status_online))
                && info.contains(string(R.string.metadata_max_listeners, 32)));
        host.back();
        // With the port held down, the dialog must fall back to the title alone, without the song
        // or the online status.
        host.serverDown();
        host.longPress(host.row(MAIN), string(R.string.audio_context_menu_track_info));
        info = String.join("\n", dialog());
        assertTrue(info, info.contains(MAIN) && !info.contains("Stub Radio - Test Tone") && !info.contains(string(R.string.metadata_status_online)));
        host.back();
        host.serverUp();
        host.longPress(host.row(MAIN), string(R.string.audio_context_menu_track_info));
        assertEquals("the URL that failed is not fetched again", info, String.join("\n", dialog()));
    }

    @Test
    public void shareSendsTheListeningToTextOfTheRow() throws Exception {
        host.longPress(host.row(BACKUP), string(R.string.audio_context_menu_share));
        Intent sent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        // The shared text is listening_to filled with the row title and its stream URL, which for
        // BACKUP carries sid=2.
        assertEquals(string(R.string.listening_to, BACKUP + " http://localhost:8000/?sid=2"), sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void thePlaylistIsSavedOnStopAndLoadedOnRestartAndRotationKeepsStatusAndTrackInfo() throws Exception {
        host.served.clear();
        host.stop();
        // Stopping the screen must save the playlist, and restarting it must load that save
        // without expanding again.
        assertTrue(served("SAVE"));
        host.served.clear();
        host.restart();
        assertTrue(host.served.toString(), served("LOAD") && !served("EXPAND"));
        host.tap(host.row(MAIN));
        host.longPress(host.row(MAIN), string(R.string.audio_context_menu_track_info));
        List<String> info = dialog();
        // After rotation the playing title and the open Track info dialog's texts must match those
        // from before it.
        host.rotate();
        assertEquals(MAIN, host.text("track_title"));
        assertEquals(info, dialog());
    }

    @Test
    public void refreshWithTheServerDownHidesTheSpinnerAndKeepsTheList() throws Exception {
        List<String> rows = host.rows();
        host.serverDown();
        host.menu("refresh");
        // Even when the refresh fails, the spinner must have shown and been hidden, and the rows
        // already listed stay as they were.
        assertTrue(host.spinnerShowed && !host.spinner());
        assertEquals(rows, host.rows());
    }
}
