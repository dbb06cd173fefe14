/*
 * Receives the result broadcasts from the set-ringtone service and tells the success action from
 * the error action. Neither result changes the radio activity.
 */
package com.caltavex.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio148090$SetRingtoneReceiver extends BroadcastReceiver
{
	final Radio148090 radio;
	
	public Radio148090$SetRingtoneReceiver(Radio148090 radio)
	{
		super();
		this.radio = radio;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		boolean ringtoneSet = "com.caltavex.roc16.SetRingtoneService.RINGTONE_SET".equals(action);
		if (!ringtoneSet)
		{
			"com.caltavex.roc16.SetRingtoneService.ERROR".equals(action);
		}
	}
}
