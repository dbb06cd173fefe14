/*
 * Listens for the ringtone service's success and error broadcasts while the activity is started;
 * both actions are matched but neither changes the activity.
 */
package com.caltavex.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio148084$SetRingtoneReceiver extends BroadcastReceiver{
	final Radio148084 owner;
	public Radio148084$SetRingtoneReceiver(Radio148084 aOwner){owner = aOwner;}

	@Override
	public void onReceive(Context aContext, Intent anIntent){
		String action = anIntent.getAction();

		if ("com.caltavex.roc16.SetRingtoneService.RINGTONE_SET".equals(action) ) {
			// Nothing to do
		} else if ("com.caltavex.roc16.SetRingtoneService.ERROR".equals(action) ) {
			// Nothing to do
		}
	}
}
