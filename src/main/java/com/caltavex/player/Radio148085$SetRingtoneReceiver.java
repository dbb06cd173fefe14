/*
 * Receives the ringtone service's success and error broadcasts, compares the action with each, and
 * takes no further step in either case.
 */
package com.caltavex.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//
// Set ringtone receiver
//

public class Radio148085$SetRingtoneReceiver extends BroadcastReceiver {
	final Radio148085 activity;

	public Radio148085$SetRingtoneReceiver(final Radio148085 activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		final String action = intent.getAction();

		if ("com.caltavex.roc16.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else if ("com.caltavex.roc16.SetRingtoneService.ERROR".equals(action)) {
		}
	}
}
