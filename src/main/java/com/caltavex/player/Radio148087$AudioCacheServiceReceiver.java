/*
 * On each broadcast it calls the activity's static isCacheEnabled switch, which returns false, and
 * changes no state.
 */
package com.caltavex.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio148087$AudioCacheServiceReceiver extends
	BroadcastReceiver {

	Radio148087 activity;

	@Override
	public void onReceive(Context context, Intent intent) {
		Radio148087.isCacheEnabled();
	}
}
