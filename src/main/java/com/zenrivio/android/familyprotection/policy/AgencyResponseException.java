package com.zenrivio.android.familyprotection.policy;

import java.io.IOException;

class AgencyResponseException extends IOException {

	public AgencyResponseException() {
		super();
	}
	
	public AgencyResponseException(String msg) {
		super(msg);
	}
}
