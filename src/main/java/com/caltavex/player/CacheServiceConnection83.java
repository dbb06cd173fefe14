/*
 * Binds the audio cache service to the Radio148083 activity. On connect it stores the service,
 * marks it bound and switches it to the activity's own cache file. On disconnect it clears the
 * bound flag and the activity's cache state.
 */
package com.caltavex.player;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class CacheServiceConnection83 implements ServiceConnection {

	final Radio148083 radio;

	CacheServiceConnection83(Radio148083 radio) {
		this.radio = radio;
	}

	@Override
	public final void onServiceConnected(ComponentName className, IBinder binder) {
		radio.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).getService();
		radio.cacheServiceBound = true;
		radio.audioCacheService.switchFile("Radio148083_cache.dat");
		Radio148083.getRepeatMode();
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		radio.cacheServiceBound = false;
		radio.clearAudioCacheState();
		Radio148083.getRepeatMode();
	}

}
