package com.zenrivio.android.familyprotection.activities;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

/**
 * The screens' page client: links stay in the page, and the progress bar, where the screen has
 * one, shows while a page loads.
 */
class ProgressWebClient extends WebViewClient {

	final ProgressBar progressBar;

	ProgressWebClient(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
		if (url.contains("deauthorized")) onDeauthorized();
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if (progressBar != null) progressBar.setVisibility(View.GONE);
	}

	/**
	 * Called on the parent's approval page; the block screens that take it lift their block here.
	 */
	void onDeauthorized() {
	}
}
