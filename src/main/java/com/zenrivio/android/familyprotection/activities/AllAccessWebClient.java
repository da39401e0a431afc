package com.zenrivio.android.familyprotection.activities;

class AllAccessWebClient extends ProgressWebClient {

	final AllAccessProductsActivity activity;

	AllAccessWebClient(AllAccessProductsActivity activity) {
		super(activity.progressBar);
		this.activity = activity;
	}
}
