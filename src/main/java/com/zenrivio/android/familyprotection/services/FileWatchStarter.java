/*
 * Runnable whose only job is to call startWatching on the service's procObserver, so the start can
 * be handed to whichever thread runs it.
 */
package com.zenrivio.android.familyprotection.services;

class FileWatchStarter implements Runnable {
	
	final FilteringAndMonitoringService service;
	
	FileWatchStarter(FilteringAndMonitoringService service) {
		this.service = service;
	}
	
	@Override
	public void run() {
		this.service.procObserver.startWatching();
 	}
}
