/*
 * On any broadcast it only queries the station's fixed cache-status option, which returns false,
 * and it changes no state.
 */
package com.caltavex.player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Radio148084$AudioCacheServiceReceiver extends BroadcastReceiver{
	Radio148084 owner;

	@Override
	public void onReceive(Context aContext, Intent anIntent){
		Radio148084.isCacheStatusShown();
	}
}
