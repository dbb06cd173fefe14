/*
 * Returns the action bar display flags for a named look. The result is always the home-icon and
 * title flags, whatever the name.
 */
package com.caltavex.player;

import android.content.Context;

import com.actionbarsherlock.app.ActionBar;

/**
 * The looks a screen's action bar can take, by name. The app has one, "classic": the dark
 * Theme.Sherlock of the manifest, with the home icon and the station's name as title.
 */
final class ThemeHelper {

    /**
     * @return the action bar display options of the named look, for UiHelper.setupActionBar.
     * Every screen asks for "classic", the app's one look, and any name gets it.
     */
    int getTheme(Context context, String name) {
        // setDisplayOptions applies this mask whole, so any display flag not in it is switched
        // off.
        return ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE;
    }
}
