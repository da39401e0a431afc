/*
 * Runnable that calls resetIncognitoFlag on the service reached through its task, then logs a
 * debug line under the TIMER tag.
 */
package com.zenrivio.android.familyprotection.services;

import com.zenrivio.android.util.Logger;

class IncognitoResetRunnable implements Runnable {

	final IncognitoResetTask task;
	
	IncognitoResetRunnable(IncognitoResetTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		this.task.service.resetIncognitoFlag();
		Logger.logDebugTag("TIMER", "IncognitoIgnoreReset task timer started");
	}
}
