/*
 * Answers whether the device is online, and whether it is on Wi-Fi, from the ConnectivityManager's
 * active network; init must run first, since both checks read the static context it stores.
 */
package com.caltavex.player;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for the cache. Its callers pass no Context, so AudioCacheService gives it the
 * application's in onCreate; every caller runs while that service exists.
 */
final class ConnectivityUtil {
    /**
     * Null until init runs, so every check depends on init having been called.
     */
    private static Context context;

    private ConnectivityUtil() {
    }

    static void init(Context context) {
        // The application context is kept rather than the caller's, so the static field holds on
        // to no service or screen.
        ConnectivityUtil.context = context.getApplicationContext();
    }

    /**
     * @return true if a network is connected
     */
    static boolean isOnline() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /**
     * @return true if the connected network is Wi-Fi, where queued downloads may start
     */
    static boolean isOnWifi() {
        NetworkInfo info = activeNetwork();
        // A connected mobile or other network returns false here although isOnline returns true.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }
}
