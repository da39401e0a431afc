package com.zenrivio.android.familyprotection.activities;

import android.content.Context;

/**
 * Records the answer to the EULA where the main screen reads it ("AnalyticsInfo"/"eula") and
 * closes the EULA screen.
 */
class EulaAcceptTask implements Runnable {

	final EulaActivity activity;
	final boolean accepted;

	EulaAcceptTask(EulaActivity activity) {
		this(activity, true);
	}

	EulaAcceptTask(EulaActivity activity, boolean accepted) {
		this.activity = activity;
		this.accepted = accepted;
	}

	@Override
	public void run() {
		activity.getSharedPreferences("AnalyticsInfo", Context.MODE_PRIVATE).edit().putBoolean("eula", accepted).commit();
		activity.progressDialog.dismiss();
		activity.finish();
	}
}
