/*
 * Broadcast receiver whose onReceive, for any intent it gets, calls the activity class's static
 * hasPodcast method.
 */
package com.caltavex.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

//
// Cache Service Receiver
//

public class Radio148085$AudioCacheServiceReceiver extends BroadcastReceiver {
	Radio148085 activity;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		Radio148085.hasPodcast();
	}
}
