/*
 * Checks that the Radio148088 screen keeps its own rows when it returns to the front while the
 * service plays a list from Radio148082. On return it shows the play button and an empty track
 * title. The first controller is kept aside while the other station is launched and its main
 * stream tapped. The saved controller is then put back into the host and restarted.
 */
package com.caltavex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.util.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Station 148088's own rule: coming back to the front while the service plays another station's
 * list, the screen keeps its own list and leaves the service the other one (its connection asks
 * Playlist.canReplaceWith, which the first commit spelt differsFrom).
 */
@RunWith(RobolectricTestRunner.class)
public class Radio148088Test {
    private AppHost host;

    @After
    public void close() {
        host.close();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        AppHost.stopServer();
    }

    @Test
    public void anotherStationsPlayingListStaysWithTheService() throws Exception {
        host = new AppHost();
        host.launch(Radio148088.class);
        List<String> rows = host.rows();
        // Stopping rather than closing leaves this activity alive in its controller, so it can be
        // restarted later.
        host.stop();
        ActivityController<? extends Activity> radio148088 = host.controller;
        host.launch(Radio148082.class);
        host.tap(host.row("Stub Radio (main)"));
        host.back();
        // restart() acts on host.controller, so putting back the saved controller makes it restart
        // Radio148088 rather than the screen launched last.
        host.controller = radio148088;
        host.restart();
        assertEquals(rows, host.rows());
        assertTrue(host.shown("play"));
        // An empty title and a visible play button show that the screen's controls do not take on
        // the track the service is playing for the other station.
        assertEquals("", host.text("track_title"));
    }
}
