package com.zenrivio.android.familyprotection.services;

import java.util.TimerTask;

/**
 * A timer task that posts the incognito reset to the service's handler.
 */
class IncognitoResetTask extends TimerTask {
	final FilteringAndMonitoringService service;
	
	IncognitoResetTask(FilteringAndMonitoringService service) {
		this.service = service;
	}

    @Override
    public void run() {
    	// A TimerTask runs on the Timer's thread; posting moves the reset onto the service's
    	// handler thread.
    	this.service.handler.post(new IncognitoResetRunnable(this));
    }
}
