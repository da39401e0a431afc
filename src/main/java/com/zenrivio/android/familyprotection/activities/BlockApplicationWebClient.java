package com.zenrivio.android.familyprotection.activities;

class BlockApplicationWebClient extends ProgressWebClient {

	final BlockApplication activity;

	BlockApplicationWebClient(BlockApplication activity) {
		super(null);
		this.activity = activity;
	}
}
