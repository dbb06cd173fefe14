/*
 * Broadcast receiver tied to the radio activity class. On each broadcast it calls the static
 * Radio148091.isCacheEnabled check and changes no state.
 */
package com.caltavex.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio148091$AudioCacheServiceReceiver extends BroadcastReceiver
{
    Radio148091 activity;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Radio148091.isCacheEnabled();
    }
}
