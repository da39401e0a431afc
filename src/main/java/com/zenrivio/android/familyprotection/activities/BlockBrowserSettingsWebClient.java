package com.zenrivio.android.familyprotection.activities;

class BlockBrowserSettingsWebClient extends ProgressWebClient {

	final BlockBrowserSettings activity;

	BlockBrowserSettingsWebClient(BlockBrowserSettings activity) {
		super(activity.progressBar);
		this.activity = activity;
	}

	@Override
	void onDeauthorized() {
		BlockBrowserSettings.deauthorized = true;
		activity.scheduleDeauthorization();
		activity.finish();
	}
}
