package com.zenrivio.android.familyprotection.activities;

class BlockUninstallWebClient extends ProgressWebClient {

	final BlockUninstall activity;

	BlockUninstallWebClient(BlockUninstall activity) {
		super(activity.progressBar);
		this.activity = activity;
	}

	@Override
	void onDeauthorized() {
		BlockUninstall.deauthorized = true;
		activity.scheduleDeauthorization();
		activity.finish();
	}
}
