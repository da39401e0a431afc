package com.zenrivio.android.familyprotection.activities;

import android.graphics.Bitmap;
import android.webkit.WebView;

/**
 * Keeps the EULA's links in the page and shows the screen's progress dialog while a page loads.
 */
class EulaWebClient extends ProgressWebClient {

	final EulaActivity activity;

	EulaWebClient(EulaActivity activity) {
		super(null);
		this.activity = activity;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		activity.progressDialog.show();
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		activity.progressDialog.dismiss();
	}
}
