/*
 * Holds a package-visible reference to the screen, which no code shown here reads or sets.
 */
package com.caltavex.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Radio148083 never registers this receiver; onReceive ignores every intent.
 */
public class Radio148083$AudioCacheServiceReceiver extends BroadcastReceiver {
    Radio148083 activity;

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
