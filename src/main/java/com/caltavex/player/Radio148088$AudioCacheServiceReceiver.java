/*
 * Broadcast receiver tied to a Radio148088 activity through a package-visible field, which
 * onReceive reads into a local variable when a broadcast arrives.
 */
package com.caltavex.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio148088$AudioCacheServiceReceiver extends BroadcastReceiver
{
    Radio148088 activity;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final Radio148088 activity = this.activity;
    }
}
