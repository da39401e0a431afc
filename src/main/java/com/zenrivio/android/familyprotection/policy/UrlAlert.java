package com.zenrivio.android.familyprotection.policy;

import java.net.MalformedURLException;
import java.net.URL;

class UrlAlert {
	final URL url;
	final long timestamp;
	long lastNotifiedAt; 

	UrlAlert(final String u, final long timestamp) throws MalformedURLException {
		lastNotifiedAt = -1;
		if (u == null) {
			throw new MalformedURLException("Invalid url, url cant be null.");
		}
		this.url = new URL(u);
		this.timestamp = timestamp;
	}

	public boolean equals(final Object o) {
		return o != null 
				&& o instanceof UrlAlert 
				&& ((UrlAlert) o).url.getHost().equalsIgnoreCase(this.url.getHost());
	}

	public int hashCode() {
		return this.url.getHost().hashCode();
	} 
}
