/*
 * Static helpers that the station screens call around their action bar. They give a fixed theme
 * index, display options passed in from ThemeHelper, a title taken from the activity's label, and
 * handling of the About menu item. They hold no state of their own and act only on the activity
 * and action bar passed in.
 */
package com.caltavex.player;

import android.app.Activity;
import android.content.Context;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * What the station screens share around their action bar: the theme index, the bar's set-up and
 * title, the station name and the items of default_options_menu.
 */
final class UiHelper {

    /**
     * @return the theme index a screen shows: always 0, the app's one look (the dark
     * Theme.Sherlock of the manifest). The screens keep -1 until they have asked.
     */
    static int getThemeId(Context context) {
        return 0;
    }

    /**
     * Sets the bar's display options, which ThemeHelper.getTheme gives for the look. The bar is
     * the same on a tablet, so isTablet (false on every screen) changes nothing.
     */
    static void setupActionBar(ActionBar actionBar, boolean isTablet, int displayOptions) {
        actionBar.setDisplayOptions(displayOptions);
    }

    /**
     * Titles the bar with the station's name.
     */
    static void applyTheme(Activity activity, ActionBar actionBar, int themeId) {
        // The title goes through getStationName, so how the station is named is decided in that
        // one method.
        actionBar.setTitle(getStationName(activity, themeId));
    }

    /**
     * Called from onStart so the bar matches the theme should it have changed while the screen
     * was away. The app's one look never changes, so there is nothing to redo.
     */
    static void updateActionBar(ActionBar actionBar, int themeId) {
    }

    /**
     * @return the station's name: the label the manifest gives the screen's activity, or the
     * app's name when it has none. Every look names the station alike.
     */
    static String getStationName(Activity activity, int themeId) {
        // getTitle gives a CharSequence, and the bar title here is built from its String form.
        return activity.getTitle().toString();
    }

    /**
     * Handles the items of default_options_menu that the screen leaves alone: About shows
     * dialog 0, which the screen's onCreateDialog gets from DialogFactory.
     *
     * @return true if the item was handled here
     */
    static boolean handleOptionsItem(Activity activity, MenuItem item) {
        // Any other id returns false, so the calling screen can go on to its own or its
        // superclass's handling.
        if (item.getItemId() == R.id.about) {
            // This uses the Activity's managed dialogs. The first call has the screen's
            // onCreateDialog build dialog 0, and later calls reuse that dialog until it is
            // removed.
            activity.showDialog(0);
            return true;
        }
        return false;
    }
}
