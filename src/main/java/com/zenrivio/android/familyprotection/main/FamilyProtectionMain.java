package com.zenrivio.android.familyprotection.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;

import com.zenrivio.android.familyprotection.R;
import com.zenrivio.android.familyprotection.policy.PolicyManager;
import com.zenrivio.android.familyprotection.policy.UrlConstants;
import com.zenrivio.android.familyprotection.policy.model.Credentials;
import com.zenrivio.android.familyprotection.policy.model.PreferenceKey;
import com.zenrivio.android.familyprotection.services.FilteringAndMonitoringService;

/**
 * The launcher screen: the activation and account pages in a web view.
 */
public class FamilyProtectionMain extends Activity {

	public static boolean browsingLockEnabled = false;
	public static boolean browsingLocked = false;
	public static boolean eulaPending = true;
	public static boolean eulaClosed = false;

	private MainWebViewClient webViewClient;

	/**
	 * Restores the session's saved credentials into the policy manager.
	 */
	public static void restoreCredentials(Context context) {
		SharedPreferences appData = context.getSharedPreferences(PreferenceKey.KEY_APPLICATION_INFO.toString(), Context.MODE_PRIVATE);
		Credentials session = PolicyManager.getInstance().getUserSession();
		session.setAccountName(appData.getString(PreferenceKey.KEY_USERNAME.toString(), null));
		session.setPassword(appData.getString(PreferenceKey.KEY_PASSWORD.toString(), null));
		session.setAffid(appData.getString(PreferenceKey.KEY_AFFID.toString(), null));
		session.setFlexPkgId(appData.getString(PreferenceKey.KEY_FLEX_PACKAGE_ID.toString(), null));
		session.setEbizClientId(appData.getString(PreferenceKey.KEY_EBIZ_CLIENT_ID.toString(), null));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		restoreCredentials(this);

		WebView webView = (WebView) findViewById(R.id.main_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webViewClient = new MainWebViewClient(this);
		webView.setWebViewClient(webViewClient);

		startService(new Intent(this, FilteringAndMonitoringService.class));

		boolean activated = getSharedPreferences(PreferenceKey.KEY_APPLICATION_INFO.toString(), Context.MODE_PRIVATE)
				.getBoolean(PreferenceKey.KEY_ACTIVATED.toString(), false);
		String url = activated ? UrlConstants.existingUserUrl : UrlConstants.defaultUrl;
		webView.loadUrl(url + PolicyManager.getInstance().buildQueryString(this));
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (eulaClosed) {
			eulaClosed = false;
			webViewClient.setEulaChecked(webViewClient.isEulaAccepted());
		}
	}

	public void refreshPolicy() {
		PolicyManager.getInstance().refreshPolicyAsync(getApplicationContext(), true);
	}

	/**
	 * Keeps the session that the success page gave, marks the device activated and starts
	 * protecting it.
	 */
	public void onActivationSuccess() {
		Credentials session = PolicyManager.getInstance().getUserSession();
		getSharedPreferences(PreferenceKey.KEY_APPLICATION_INFO.toString(), Context.MODE_PRIVATE).edit()
			.putString(PreferenceKey.KEY_USERNAME.toString(), session.getAccountName())
			.putString(PreferenceKey.KEY_PASSWORD.toString(), session.getPassword())
			.putString(PreferenceKey.KEY_AFFID.toString(), session.getAffid())
			.putString(PreferenceKey.KEY_FLEX_PACKAGE_ID.toString(), session.getFlexPkgId())
			.putString(PreferenceKey.KEY_EBIZ_CLIENT_ID.toString(), session.getEbizClientId())
			.putBoolean(PreferenceKey.KEY_ACTIVATED.toString(), true)
			.commit();

		startService(new Intent(this, FilteringAndMonitoringService.class));
		refreshPolicy();
	}
}
