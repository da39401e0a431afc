package com.zenrivio.android.familyprotection.activities;

import java.util.TimerTask;

/**
 * Closes the transparent cover.
 */
class TransparentCoverTimerTask extends TimerTask {

	final TransparentCoverActivity activity;

	TransparentCoverTimerTask(TransparentCoverActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.finish();
	}
}
