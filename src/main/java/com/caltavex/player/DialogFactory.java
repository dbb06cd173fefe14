/*
 * Builds the About dialog from the app's name and the version the package manager gives for the
 * activity's own package.
 */
package com.caltavex.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;

/**
 * Creates the screens' dialog 0, the About dialog, which the About item of the options menu
 * shows (UiHelper.handleOptionsItem).
 */
final class DialogFactory {

    /**
     * @return a dialog titled with the app's name that tells the app's version, with an OK
     * button that closes it
     */
    static Dialog create(Activity activity) {
        String version;
        try {
            // versionName is the manifest's version name; the 0 flags ask for no extra package
            // details.
            version = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The app always finds its own package.
            version = "";
        }
        // A null listener on OK lets that button just close the dialog; about_version is formatted
        // with the version as its argument.
        return new AlertDialog.Builder(activity).setTitle(R.string.app_name)
                .setMessage(activity.getString(R.string.about_version, version))
                .setPositiveButton(android.R.string.ok, null).create();
    }
}
