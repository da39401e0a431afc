package com.zenrivio.android.familyprotection.activities;

/**
 * Records that the EULA was declined and closes the EULA screen.
 */
class EulaDeclineTask extends EulaAcceptTask {

	EulaDeclineTask(EulaActivity activity) {
		super(activity, false);
	}
}
