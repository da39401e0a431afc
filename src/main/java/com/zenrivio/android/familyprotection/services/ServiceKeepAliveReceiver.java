package com.zenrivio.android.familyprotection.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.android.util.Logger;

/**
 * A BroadcastReceiver implementation capable of re-starting the main service if
 * it is killed. On each broadcast it starts the main Family Protection service
 * and, if the running service has a pending intent, starts that activity.
 */
public class ServiceKeepAliveReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		Logger.logDebugTag("FamilyProtectionService", "^^^^^^^^^ Received broadcast intent ^^^^^^^^^");
		
		Intent serviceIntent = new Intent(context, FilteringAndMonitoringService.class);
		// startService is asynchronous, so the instance below may still be null on the first
		// broadcast.
		context.startService(serviceIntent);
		
		FilteringAndMonitoringService instance = FilteringAndMonitoringService.getInstance();
		if (instance != null) {
			Intent pendingIntent = instance.getPendingIntent();
			// Only a pending intent that is already set gets launched.
			if (pendingIntent != null) {
				context.startActivity(pendingIntent);
			}
		}
	}
}
