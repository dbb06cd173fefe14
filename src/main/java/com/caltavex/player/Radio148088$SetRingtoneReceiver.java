/*
 * Receiver for the SetRingtoneService result broadcasts, RINGTONE_SET and ERROR, created for one
 * Radio148088 activity; that activity registers it in onStart and unregisters it in onStop, and
 * onReceive tests the action against both names.
 */
package com.caltavex.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio148088$SetRingtoneReceiver extends BroadcastReceiver
{
    final Radio148088 activity;

    public Radio148088$SetRingtoneReceiver(final Radio148088 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if (!"com.caltavex.roc16.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.caltavex.roc16.SetRingtoneService.ERROR".equals(action);
        }
    }
}
