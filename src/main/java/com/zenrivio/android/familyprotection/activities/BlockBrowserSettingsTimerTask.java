package com.zenrivio.android.familyprotection.activities;

import java.util.TimerTask;

/**
 * Puts the block back: posts to the screen's handler to clear its deauthorization.
 */
class BlockBrowserSettingsTimerTask extends TimerTask {

	final BlockBrowserSettings activity;

	BlockBrowserSettingsTimerTask(BlockBrowserSettings activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.handler.post(new Runnable() {
			@Override
			public void run() {
				BlockBrowserSettings.deauthorized = false;
			}
		});
	}
}
