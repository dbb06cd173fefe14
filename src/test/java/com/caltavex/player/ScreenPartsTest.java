package com.caltavex.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The shared screen parts, used the way every station screen uses them.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenPartsTest {

    /**
     * A station screen reduced to its use of the shared parts (Radio148082 is the model).
     */
    public static class Screen extends SherlockListActivity implements View.OnClickListener {
        private static final ThemeHelper themeHelper = new ThemeHelper();
        int clickedId;

        @Override
        public void onCreate(Bundle bundle) {
            super.onCreate(bundle);
            setContentView(R.layout.audio_list);
            ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            ((TextView) stub.inflate().findViewById(R.id.track_title)).setTextColor(ColorParser.parse("#bebebe"));
            ActionBar actionBar = getSupportActionBar();
            UiHelper.setupActionBar(actionBar, false, themeHelper.getTheme(this, "classic"));
            UiHelper.applyTheme(this, actionBar, UiHelper.getThemeId(this));
            BackgroundImageHelper.setImage((ImageView) findViewById(R.id.background_image), getResources(), R.drawable.control_play);
            ActivityTracker.onCreate(this, (LinearLayout) findViewById(R.id.contentLayout));
            AppSetup.init(this);
        }

        @Override
        public boolean onCreateOptionsMenu(Menu menu) {
            getSupportMenuInflater().inflate(R.menu.radio_list_options_menu, menu);
            menu.removeItem(R.id.share);
            getSupportMenuInflater().inflate(R.menu.default_options_menu, menu);
            return super.onCreateOptionsMenu(menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            return UiHelper.handleOptionsItem(this, item) || super.onOptionsItemSelected(item);
        }

        @Override
        protected Dialog onCreateDialog(int id) {
            return id == 0 ? DialogFactory.create(this) : super.onCreateDialog(id);
        }

        @Override
        public void onClick(View view) {
            clickedId = view.getId();
        }
    }

    @Test
    public void screenShowsControlsUnderStationTitle() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        TextView title = (TextView) screen.findViewById(R.id.track_title);
        assertEquals(ScrollingTextView.class, title.getClass());
        assertEquals(0xFFBEBEBE, title.getCurrentTextColor());
        assertEquals("Caltavex Player", screen.getSupportActionBar().getTitle());
        assertNotNull(((ImageView) screen.findViewById(R.id.background_image)).getDrawable());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        // prev, next and the indicator boxes reach the screen's onClick from the layout.
        screen.findViewById(R.id.indicator_repeat_box).performClick();
        assertEquals(R.id.indicator_repeat_box, screen.clickedId);
    }

    @Test
    public void aboutItemShowsAppNameAndVersion() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        shadowOf(screen).clickMenuItem(R.id.about);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Caltavex Player", shadowOf(about).getTitle().toString());
        assertEquals("Version 1.0", shadowOf(about).getMessage().toString());
    }

    @Test
    public void adapterRowsFollowPlaylistAndMarkCurrentRow() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        PlaylistAdapter adapter = new PlaylistAdapter(screen, playlist("One"), R.layout.audio_list_row_radio148082);
        screen.setListAdapter(adapter);
        Playlist playlist = playlist("Two", "Three");
        playlist.setCurrentIndex(1);
        playlist.setPlayerState(PlayerState.Paused);
        adapter.setPlaylist(playlist);

        ListView list = screen.getListView();
        assertEquals(2, adapter.getCount());
        View row = adapter.getView(0, null, list);
        assertEquals("Two", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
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
        assertEquals("1:02:05", TimeFormat.format(3725));
    }

    @Test
    public void clockUpdaterTogglesUntilStopped() {
        int[] toggles = new int[1];
        ClockUpdater clock = new ClockUpdater(() -> toggles[0]++);
        clock.startBlinking();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(2, toggles[0]);
        clock.stopBlinking();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(2, toggles[0]);
    }

    @Test
    public void colorParserRejectsBadColour() {
        assertThrows(IllegalArgumentException.class, () -> ColorParser.parse("#bebebg"));
    }

    private static Playlist playlist(String... titles) {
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
