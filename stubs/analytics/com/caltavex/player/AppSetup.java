/*
 * STAND-IN. The station screens call this once at the end of onCreate, right after
 * ActivityTracker.onCreate, where an ad or analytics SDK is set up. That SDK is not part of this
 * project: the call does nothing, and nothing the screens do depends on it.
 */
package com.caltavex.player;

import android.app.Activity;

/**
 * An ad/analytics SDK's one-time set-up, as a no-op.
 */
final class AppSetup {

    static void init(Activity activity) {
    }
}
