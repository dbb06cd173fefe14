/*
 * Registers tags for the chime.wav URL with Robolectric's metadata shadow, then launches the
 * Radio148085 screen and picks Track info on the "Chime" row. It checks that the dialog shows the
 * title, the three tags and the entry's description text. The host is created and closed within
 * the test, and the server is stopped after the class.
 */
package com.caltavex.player;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Station 148085's job beyond StationJobsTest: its file entry, chime.wav on the stub radio
 * server, gets its track info from the file's tags, read by TagTask.
 */
@RunWith(RobolectricTestRunner.class)
public class Radio148085Test {

    @AfterClass
    public static void stopServer() throws Exception {
        AppHost.stopServer();
    }

    @Test
    public void trackInfoOfTheFileEntryShowsItsTags() throws Exception {
        // The host's part: the tags a device's MediaMetadataRetriever reads from chime.wav.
        String chime = "http://localhost:8000/chime.wav";
        ShadowMediaMetadataRetriever.addMetadata(chime, METADATA_KEY_ARTIST, "Stub Radio Band");
        ShadowMediaMetadataRetriever.addMetadata(chime, METADATA_KEY_ALBUM, "Stub Sessions");
        ShadowMediaMetadataRetriever.addMetadata(chime, METADATA_KEY_YEAR, "2025");
        AppHost host = new AppHost();
        // There is no @After in this class, so the finally closes the host even when the assertion
        // fails.
        try {
            host.launch(Radio148085.class);
            host.longPress(host.row("Chime"), host.app.getString(R.string.audio_context_menu_track_info));
            List<String> info = AppHost.texts(host.dialog().getWindow().getDecorView(), new ArrayList<String>());
            assertTrue(info.toString(), info.containsAll(List.of("Chime", "Stub Radio Band", "Stub Sessions", "2025",
                    "A short chime, an audio file on the radio server.")));
        } finally {
            host.close();
        }
    }
}
