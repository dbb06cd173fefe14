/*
 * Keeps a reference to the screen passed in by onStart. onReceive only tests the action string; it
 * writes no field and calls nothing on the activity.
 */
package com.caltavex.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService. Both
 * actions are received without changing the screen.
 */
public class Radio148083$SetRingtoneReceiver extends BroadcastReceiver {
    final Radio148083 activity;

    public Radio148083$SetRingtoneReceiver(Radio148083 activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!"com.caltavex.roc16.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.caltavex.roc16.SetRingtoneService.ERROR".equals(action);
        }
    }
}
