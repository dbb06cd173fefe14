/*
 * Tests the shared screen helpers in isolation. PlaylistAdapter is shown replacing its list and
 * marking the current row with the player state, and TimeFormat turns seconds into clock text.
 * ClockUpdater toggles on the main looper until stopped, and ColorParser rejects a malformed
 * colour. The playlist() helper builds each list through PlaylistExpander as stream entries on the
 * local server's root URL.
 */
package com.caltavex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of the shared screen parts; StationJobsTest runs them on every station's screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenPartsTest {

    @Test
    public void adapterRowsFollowPlaylistAndMarkCurrentRow() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // The adapter starts with a one-row list, so a count of 2 later proves that setPlaylist
        // replaced it.
        PlaylistAdapter adapter = new PlaylistAdapter(screen, playlist("One"), R.layout.audio_list_row_radio148082);
        Playlist playlist = playlist("Two", "Three");
        playlist.setCurrentIndex(1);
        playlist.setPlayerState(PlayerState.Paused);
        adapter.setPlaylist(playlist);

        ListView list = new ListView(screen);
        assertEquals(2, adapter.getCount());
        View row = adapter.getView(0, null, list);
        assertEquals("Two", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        // Row 0 is not the current index, so its state line is gone. Row 1 is current (index 1)
        // and shows the player state as text.
        assertEquals(View.GONE, row.findViewById(android.R.id.text2).getVisibility());
        row = adapter.getView(1, null, list);
        assertEquals("Three", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Paused", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(android.R.id.text2).getVisibility());
    }

    @Test
    public void timeFormatGivesMinutesAndHours() {
        assertEquals("0:00", TimeFormat.format(0));
        assertEquals("0:59", TimeFormat.format(59));
        // 3725 s is 1 h 2 min 5 s. Hours appear only when nonzero, and then minutes are padded to
        // two digits, while 59 alone gives 0:59.
        assertEquals("1:02:05", TimeFormat.format(3725));
    }

    @Test
    public void clockUpdaterTogglesUntilStopped() {
        int[] toggles = new int[1];
        ClockUpdater clock = new ClockUpdater(() -> toggles[0]++);
        clock.startBlinking();
        // idleFor runs the main looper's delayed messages over 1000 ms of looper time, which
        // yields exactly two toggles here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, toggles[0]);
        clock.stopBlinking();
        // A further 2000 ms adds no toggles, so stopBlinking leaves no pending callback that
        // toggles again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(2, toggles[0]);
    }

    @Test
    public void colorParserRejectsBadColour() {
        // "g" is not a hex digit, so the six-character colour is rejected.
        assertThrows(IllegalArgumentException.class, () -> ColorParser.parse("#bebebg"));
    }

    private static Playlist playlist(String... titles) {
        // The arrays are parallel: index i of each array describes one track.
        String[] files = new String[titles.length];
        String[] descriptions = new String[titles.length];
        String[] types = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            files[i] = "http://localhost:8000/";
            descriptions[i] = "";
            types[i] = "stream";
        }
        return new PlaylistExpander("Test/list", "list").addTracks(files, titles, descriptions, types).build();
    }
}
