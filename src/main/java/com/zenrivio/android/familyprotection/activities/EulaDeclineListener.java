package com.zenrivio.android.familyprotection.activities;

/**
 * Decline button: shows the progress dialog, then runs the screen's decline task.
 */
class EulaDeclineListener extends EulaAcceptListener {

	EulaDeclineListener(EulaActivity activity) {
		super(activity);
	}

	@Override
	Runnable task() {
		return activity.declineTask;
	}
}
