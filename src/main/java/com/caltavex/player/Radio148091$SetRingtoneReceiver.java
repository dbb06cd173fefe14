/*
 * Receiver registered by the activity for the ringtone service's result broadcasts. On each
 * broadcast it reads the action and tests it against the RINGTONE_SET and ERROR actions, and does
 * nothing else.
 */
package com.caltavex.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio148091$SetRingtoneReceiver extends BroadcastReceiver
{
    final Radio148091 activity;

    public Radio148091$SetRingtoneReceiver(Radio148091 activity)
    {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (!"com.caltavex.roc16.SetRingtoneService.RINGTONE_SET".equals(action))
        {
            "com.caltavex.roc16.SetRingtoneService.ERROR".equals(action);
        }
    }
}
