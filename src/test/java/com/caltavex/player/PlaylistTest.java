/*
 * Checks the Playlist rules directly, without the service. It covers how next and previous move
 * the current index under each repeat and playlist mode, how two playlists compare by id and by
 * tracks, and when a station's track arrays count as expandable.
 */
package com.caltavex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Builds a playlist of stream tracks, one per index. Each track's address is also used as its
     * title and its description, so two playlists built with the same id and size have equal
     * tracks.
     */
    private static Playlist playlist(String id, int size) {
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "http://localhost:8000/?sid=" + i;
            types[i] = "stream";
        }
        return new PlaylistExpander(id, "name").addTracks(files, files, files, types).build();
    }

    @Test
    public void nextAndPreviousAtTheEndsFollowTheRepeatMode() {
        Playlist p = playlist("Radio/a", 3);
        p.setCurrentIndex(2);
        p.next(AdvanceMode.MANUAL);
        // With repeat OFF, both ends lead to no track: next from the last index and previous from
        // index 0 both give -1.
        assertEquals("off: past the last track there is none", -1, p.getCurrentIndex());
        p.setCurrentIndex(0);
        p.previous();
        assertEquals(-1, p.getCurrentIndex());

        p.setRepeatMode(RepeatMode.ALL_TRACKS);
        p.setCurrentIndex(2);
        p.next(AdvanceMode.AUTOMATIC);
        assertEquals("all: wraps to the first", 0, p.getCurrentIndex());
        p.previous();
        assertEquals("all: wraps to the last", 2, p.getCurrentIndex());

        p.setRepeatMode(RepeatMode.ONE_TRACK);
        p.next(AdvanceMode.AUTOMATIC);
        assertEquals("one: an ended track plays again", 2, p.getCurrentIndex());
        // ONE_TRACK repeats only the track that ended. A MANUAL next from the last track still
        // moves on, and that leaves no track.
        p.next(AdvanceMode.MANUAL);
        assertEquals("one: the user still moves on", -1, p.getCurrentIndex());

        p.setRepeatMode(RepeatMode.OFF);
        p.setPlaylistMode(PlaylistMode.SHUFFLE);
        p.setCurrentIndex(1);
        p.next(AdvanceMode.MANUAL);
        // In shuffle with three tracks, the next track from 1 must be a valid index other than 1.
        assertTrue(p.isValidIndex(p.getCurrentIndex()) && !p.isCurrentIndex(1));
    }

    @Test
    public void samePlaylistIsTheSameIdAndEqualNeedsTheSameTracks() {
        Playlist a = playlist("Radio/a", 2);
        Playlist copy = playlist("Radio/a", 2);
        Playlist longer = playlist("Radio/a", 3);
        Playlist other = playlist("Radio/b", 2);
        // isSameAs compares only the id, so the longer playlist counts as the same. matches and
        // canReplaceWith also need equal tracks, and canReplaceWith is false for the playlist
        // itself and for another id.
        assertTrue(a.isSameAs(longer) && a.matches(copy) && a.canReplaceWith(copy));
        assertFalse(a.matches(longer) || a.isSameAs(other) || a.isSameAs(null) || a.canReplaceWith(a) || a.canReplaceWith(other));
    }

    @Test
    public void onlyAPlaylistEntryMakesTheTracksExpandable() {
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(Playlist.isExpandable(app, R.array.Radio148082_track_types, R.array.Radio148082_track_files));
        // These resources return the same three types for every array id, so the type array has no
        // playlist entry in it and isExpandable has to answer false.
        Resources plain = new Resources(app.getAssets(), app.getResources().getDisplayMetrics(), app.getResources().getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                return new String[] {"stream", "file", "asset"};
            }
        };
        assertFalse(Playlist.isExpandable(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return plain;
            }
        }, R.array.Radio148082_track_types, R.array.Radio148082_track_files));
    }
}
