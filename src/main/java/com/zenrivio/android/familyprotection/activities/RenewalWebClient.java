package com.zenrivio.android.familyprotection.activities;

class RenewalWebClient extends ProgressWebClient {

	final RenewalActivity activity;

	RenewalWebClient(RenewalActivity activity) {
		super(activity.progressBar);
		this.activity = activity;
	}
}
