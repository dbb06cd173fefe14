/*
 * Broadcast receiver that keeps a reference to the radio activity and ignores every intent it
 * receives.
 */
package com.caltavex.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio148090$AudioCacheServiceReceiver extends BroadcastReceiver
{
	Radio148090 radio;
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
	}
}
