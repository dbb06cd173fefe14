/*
 * Runs the same tests once for each station's playlist manager service. The class and its static
 * playlist methods are found by name through reflection. run starts the manager with the given
 * intent and then polls the app's broadcasts until the reply arrives, and callStatic reads and
 * writes the playlist the manager holds. The tests cover expanding with saving, loading within and
 * past an age limit, a missing file, a server that is down, and a cancel that comes before the
 * work.
 */
package com.caltavex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

import radioserver.RadioServer;

/**
 * Each playlist manager, started with the intents its screen sends: EXPAND fetches the station's
 * playlist file from the stub radio server and saves the result, LOAD reads it back within the
 * age limit, and the failures end in the broadcasts the screens act on.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String EXTRA = "com.caltavex.roc16.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> stations() {
        // Each pair is a station and the station whose track arrays it uses. Station 89 reads the
        // arrays of 88, and every other station reads its own.
        return Arrays.asList(new Object[][] {{"82", "82"}, {"83", "83"}, {"84", "84"}, {"85", "85"}, {"86", "86"},
                {"87", "87"}, {"88", "88"}, {"89", "88"}, {"90", "90"}, {"91", "91"}});
    }

    private final String station;
    private final String arrays;
    private final Application app = RuntimeEnvironment.getApplication();
    private RadioServer server;
    /** The manager that run starts, or null for a new one each run. */
    private ServiceController<? extends Service> instance;

    public PlaylistManagerTest(String station, String arrays) {
        this.station = station;
        this.arrays = arrays;
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private Class<?> manager() throws Exception {
        return Class.forName("com.caltavex.player.Radio1480" + station + "_PlaylistManager");
    }

    /**
     * Calls the first declared method whose name starts with the prefix, ends in "Playlist" and
     * takes as many arguments as are given. "set" with one argument is the setter and "get" with
     * none is the getter. An argument count that no method has throws NoSuchMethodException.
     */
    private Object callStatic(String prefix, Object... args) throws Exception {
        for (Method m : manager().getDeclaredMethods()) {
            if (m.getName().startsWith(prefix) && m.getName().endsWith("Playlist") && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(prefix + "…Playlist");
    }

    private int array(String name) {
        // getIdentifier returns 0 when the station has no array with that name.
        return app.getResources().getIdentifier("Radio1480" + arrays + "_track_" + name, "array", app.getPackageName());
    }

    /**
     * Starts the manager as the screen does and waits for its reply broadcast.
     */
    private Intent run(String action, Intent extras) throws Exception {
        // new Intent(extras) copies the extras of the given intent, and only then are the action,
        // the target class and the file name set on top.
        Intent intent = new Intent(extras).setAction(prefix() + "action." + action).setClass(app, manager());
        intent.putExtra(EXTRA + "FILENAME", "Radio1480" + station + "_playlist.json");
        // The count taken before the start is the index that the reply broadcast will get.
        int before = shadowOf(app).getBroadcastIntents().size();
        @SuppressWarnings("unchecked")
        Class<? extends Service> cls = (Class<? extends Service>) manager();
        (instance != null ? instance.withIntent(intent) : Robolectric.buildService(cls, intent).create()).startCommand(0, 1);
        return reply(before);
    }

    private String prefix() {
        return "com.caltavex.roc16.Radio1480" + station + ".PlaylistManager.";
    }

    /**
     * Waits for the manager's broadcast number index (counting all that the app has sent).
     */
    private Intent reply(int index) throws Exception {
        // The loop polls every 50 ms, 300 times, which gives up after about 15 s. The reply may
        // arrive after startCommand has returned.
        for (int i = 0; i < 300; i++) {
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            if (sent.size() > index) {
                Intent reply = sent.get(index);
                assertTrue(reply.getAction(), reply.getAction().startsWith(prefix() + "broadcast."));
                return reply;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no reply");
    }

    private Intent expand() throws Exception {
        // The playlist has to be set on the manager before EXPAND is sent, and the saved file and
        // the playlist read back later are checked against it.
        callStatic("set", new PlaylistExpander(app).setPath("Radio1480" + station + "/radio_playlist_541300_554039_1480" + station)
                .setLoadMode(PlaylistLoadMode.AUTOMATIC).setPlaylistMode(PlaylistMode.SEQUENTIAL).setRepeatMode(RepeatMode.OFF)
                .setOwner("com.caltavex.player.Radio1480" + station).build());
        Intent extras = new Intent().putExtra(EXTRA + "FILES_RES_ID", array("files")).putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions")).putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return run("EXPAND", extras);
    }

    private Intent load(long maxAge) throws Exception {
        return run("LOAD", new Intent().putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
    }

    @Test
    public void expandsSavesAndLoadsThePlaylist() throws Exception {
        server = StubRadio.start();
        assertTrue(expand().getAction().endsWith("PLAYLIST_EXPANDED"));
        Playlist expanded = (Playlist) callStatic("get");
        assertEquals("http://localhost:8000/", expanded.getItemUri(0));
        assertEquals("Stub Radio (main)", expanded.getItem(1).getTitle());
        assertEquals("http://localhost:8000/?sid=2", expanded.getItemUri(2));
        assertTrue(expanded.getItem(2).getTrackType().isLiveStream());

        File json = new File(app.getFilesDir(), "Radio1480" + station + "_playlist.json");
        // reply(1) is the app's second broadcast: the first was PLAYLIST_EXPANDED, and the save is
        // reported separately afterwards.
        assertTrue(reply(1).getAction().endsWith("PLAYLIST_SAVED"));
        assertTrue(json.isFile());

        // The held playlist is cleared, so a successful LOAD has to restore it from the saved
        // file.
        callStatic("set", (Playlist) null);
        assertTrue(load(86400000L).getAction().endsWith("PLAYLIST_LOADED"));
        assertTrue(expanded.matches(callStatic("get")));

        // After the 20 ms pause the saved file is older than the 10 ms limit passed to load, so it
        // is reported as STALE and not loaded.
        Thread.sleep(20);
        Intent stale = load(10L);
        assertTrue(stale.getAction().endsWith("PLAYLIST_NOT_LOADED"));
        assertEquals("STALE", stale.getStringExtra(EXTRA + "STATUS"));

        assertTrue(json.delete());
        Intent missing = load(86400000L);
        assertTrue(missing.getAction().endsWith("PLAYLIST_NOT_LOADED"));
        assertEquals("NOT_FOUND", missing.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void expandWithTheServerDownIsAnError() throws Exception {
        ServerSocket down = StubRadio.down();
        Intent error;
        try {
            error = expand();
        } finally {
            down.close();
        }
        assertTrue(error.getAction().endsWith(".broadcast.ERROR"));
        assertEquals("ERROR_EXPANDING", error.getStringExtra(EXTRA + "STATUS"));
        // A failed expand must leave no playlist file behind, even though SAVE_AFTER_EXPANDING was
        // requested.
        assertFalse(new File(app.getFilesDir(), "Radio1480" + station + "_playlist.json").exists());
    }

    @Test
    public void anExpandAfterACancelEndsCancelledWithOneBroadcast() throws Exception {
        Intent cancel = new Intent(prefix() + "action.CANCEL").setClass(app, manager());
        // The service stored here receives every later command, including the EXPAND sent by
        // expand() through run.
        instance = Robolectric.buildService(manager().asSubclass(Service.class), cancel).create();
        instance.startCommand(0, 1);
        int sent = shadowOf(app).getBroadcastIntents().size();
        assertEquals("CANCELLED_EXPANDING", expand().getStringExtra(EXTRA + "STATUS"));
        instance.withIntent(new Intent(prefix() + "action.LOAD").setClass(app, manager())
                .putExtra(EXTRA + "FILENAME", "Radio1480" + station + "_playlist.json")).startCommand(0, 2);
        // The count is taken after the cancel, so index sent is the expand's reply and sent + 1 is
        // the next one. This shows that the cancelled expand sent exactly one broadcast.
        assertEquals("the next broadcast answers the LOAD", "CANCELLED_LOADING", reply(sent + 1).getStringExtra(EXTRA + "STATUS"));
    }
}
