/*
 * STAND-IN. The station screens call these hooks at each step of their lifecycle, handing over
 * their content layout at create time, the way an ad or analytics SDK's banner container and
 * session tracker are wired in. That SDK is not part of this project: these hooks do nothing,
 * and nothing the screens do depends on them.
 */
package com.caltavex.player;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * An ad/analytics SDK's lifecycle hooks, as no-ops.
 */
final class ActivityTracker {

    /**
     * End of onCreate; contentLayout is the screen's R.id.contentLayout.
     */
    static void onCreate(Activity activity, LinearLayout contentLayout) {
    }

    static void onStart(Activity activity) {
    }

    /**
     * onRestart, on screens whose playlist is expandable.
     */
    static void onRestart() {
    }

    static void onResume(Activity activity) {
    }

    static void onPause(Activity activity) {
    }

    static void onStop(Activity activity) {
    }

    static void onDestroy(Activity activity) {
    }

    static void onBackPressed(Activity activity) {
    }
}
