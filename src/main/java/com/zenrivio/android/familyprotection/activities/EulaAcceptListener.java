package com.zenrivio.android.familyprotection.activities;

import android.view.View;

/**
 * Accept button: shows the progress dialog, then runs the screen's accept task.
 */
class EulaAcceptListener implements View.OnClickListener {

	final EulaActivity activity;

	EulaAcceptListener(EulaActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		activity.progressDialog.show();
		view.post(task());
	}

	Runnable task() {
		return activity.acceptTask;
	}
}
