/*
 * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts for the owning activity, which
 * registers it in onStart and unregisters it in onStop; it distinguishes the two actions but
 * changes nothing for either.
 */
package com.caltavex.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio148087$SetRingtoneReceiver extends BroadcastReceiver {

	final Radio148087 activity;
	
	public Radio148087$SetRingtoneReceiver(Radio148087 activity) {
		this.activity = activity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		
		if ("com.caltavex.roc16.SetRingtoneService.RINGTONE_SET".equals(action)) {
		} else {
			if ("com.caltavex.roc16.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
}
