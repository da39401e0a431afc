package com.zenrivio.android.familyprotection.policy;

import java.io.IOException;

class AgencyUnavailableException extends IOException {

	public AgencyUnavailableException() {
		super();
	}
}
