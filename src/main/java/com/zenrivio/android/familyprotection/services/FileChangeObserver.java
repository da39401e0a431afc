/*
 * A FileObserver that keeps a reference to the filtering service and, for each reported event,
 * logs an info message, taking one branch for create and open events and another for all other
 * events.
 */
package com.zenrivio.android.familyprotection.services;

import android.os.FileObserver;

import com.zenrivio.android.util.Logger;

/** 
 * File system watcher used by the filtering service.
 */
class FileChangeObserver extends FileObserver {

	final FilteringAndMonitoringService service;
	
	FileChangeObserver(FilteringAndMonitoringService service, String path, int mask) {
		super(path, mask);
		this.service = service;
	}
	
	@Override
	public void onEvent(int event, String path)  {
		// The event code is compared for exact equality, so a create or open event whose value
		// carries any extra flag bits takes the first branch.
		if (event != FileObserver.CREATE && event != FileObserver.OPEN) {
			Logger.logInfo("");
		} else {
			Logger.logInfo("");
		}
	}
}
