/*
 * Serves as the ServiceConnection for the filtering service's binding: on connect it wraps the
 * received binder in a Messenger stored as replyMessenger, and on disconnect it clears that field
 * and calls unregisterHash with null.
 */
package com.zenrivio.android.familyprotection.services;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

class FilteringServiceConnection implements ServiceConnection {

	final FilteringAndMonitoringService service;
	
	FilteringServiceConnection(FilteringAndMonitoringService service) {
		this.service = service;
	}
	
	@Override
    public void onServiceConnected(ComponentName className,
    		IBinder iservice) {
        this.service.replyMessenger = new Messenger(iservice);
    }

	@Override
    public void onServiceDisconnected(ComponentName componentName) {
		// After this, replyMessenger stays null until the next onServiceConnected call.
		this.service.replyMessenger = null;
        this.service.unregisterHash(null);
    }
}
