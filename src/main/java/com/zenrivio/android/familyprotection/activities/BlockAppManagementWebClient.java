package com.zenrivio.android.familyprotection.activities;

class BlockAppManagementWebClient extends ProgressWebClient {

	final BlockAppManagement activity;

	BlockAppManagementWebClient(BlockAppManagement activity) {
		super(activity.progressBar);
		this.activity = activity;
	}

	@Override
	void onDeauthorized() {
		BlockAppManagement.deauthorized = true;
		activity.scheduleDeauthorization();
		activity.finish();
	}
}
