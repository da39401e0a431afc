package com.zenrivio.android.familyprotection.services;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

/**
 * The watchdog's connection to the filtering service.
 */
class WatchDogConnection implements ServiceConnection {

	final MFPWatchDogService watchDogService;

	WatchDogConnection(MFPWatchDogService watchDogService) {
		this.watchDogService = watchDogService;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder iservice) {
		this.watchDogService.serviceMessenger = new Messenger(iservice);
		this.watchDogService.bound = true;
	}

	@Override
	public void onServiceDisconnected(ComponentName componentName) {
		this.watchDogService.serviceMessenger = null;
		this.watchDogService.bound = false;
	}
}
