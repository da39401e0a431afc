/*
 * Reacts to page loads in the app's main WebView by showing and hiding a progress bar, copying
 * activation parameters from success URLs into the PolicyManager user session, asking the activity
 * to refresh policy, and opening the browser and closing the activity on the begin-browsing page.
 * EULA links are not loaded in place; they start a separate activity. onPageStarted records the
 * WebView that the JavaScript helpers acceptEula and setEulaChecked later drive, so those helpers
 * need a page to have started first. EULA acceptance comes from the "eula" flag in the
 * "AnalyticsInfo" preferences, and when it is set the default page's checkbox is ticked once
 * loading finishes.
 */
package com.zenrivio.android.familyprotection.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.zenrivio.android.util.Logger;
import com.zenrivio.android.util.SystemInfo;
import com.zenrivio.android.familyprotection.R;
import com.zenrivio.android.familyprotection.policy.model.RequestParameter;
import com.zenrivio.android.familyprotection.policy.UrlConstants;
import com.zenrivio.android.familyprotection.policy.PolicyManager;

import java.net.URI;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * The Class MainWebViewClient.
 * Overrides the WebViewClient to handle events that are specific to FamilyProtection.
 */
public class MainWebViewClient extends WebViewClient {
	private static String logTag = "MainWebViewClient";
	
	/** The web view of the last started page. */
	private WebView webView;
	/**
	 * Typed as FamilyProtectionMain because refreshPolicy, onActivationSuccess and finish are
	 * called on it; the constructor casts, so any other Activity fails with ClassCastException.
	 */
	private final FamilyProtectionMain activity;
	/**
	 * Reset to true at every page start and set false only when the activation success page
	 * starts.
	 */
	private boolean pageAllowed = true;
	private ProgressBar progressBar;
	
	/**
	 * Instantiates a new main web view client.
	 *
	 * @param activity the activity
	 */
	public MainWebViewClient(Activity activity) {
		this.activity = (FamilyProtectionMain)activity;
		// May be null if the activity's layout has no such view, which is why both page callbacks
		// check it before use.
		this.progressBar = (ProgressBar) activity.findViewById(R.id.progressbar_default);
	}
	
	/**
	 * Accept eula.
	 */
	private void acceptEula() {
		// Ticks the form checkbox first, then hides the block; both calls go through webView,
		// which stays null until onPageStarted has run once.
		setEulaChecked(true);
        webView
			.loadUrl("javascript:document.getElementById('eulablock').style.display='none'");
	}
	
	/**
	 * Checks if is eula accepted.
	 *
	 * @return true, if is eula accepted
	 */
	boolean isEulaAccepted() {
	    // Reads the same preferences file and key that the install referrer receiver writes; when
	    // nothing was ever written the default false is returned.
	    SharedPreferences sharedPref = activity.getSharedPreferences("AnalyticsInfo", Context.MODE_PRIVATE);
	    return sharedPref.getBoolean("eula", false);
	}
	
	/**
	 * Parses the url parameters and stores them in the session.
	 *
	 * @param url the url
	 */
	public void parseUrlParameters(String url)	{
		if(url == null) 
			throw new IllegalArgumentException("Url cannot be null.");
		
		PolicyManager policyManager = PolicyManager.getInstance();
		
		try {
		   // The URI is built before the loop, so a malformed URL throws into the catch below and
		   // no session field is changed.
		   List<NameValuePair> urlParameters = URLEncodedUtils.parse(new URI(url), "UTF-8");	
		   for(NameValuePair nameValuePair : urlParameters) {
			String key = nameValuePair.getName(); 
			String value = nameValuePair.getValue();
			
			// Keys that RequestParameter does not define map to unknown, so valueOf is only called
			// with a defined name and cannot throw here.
			RequestParameter requestParameter = RequestParameter.unknown;
			if(RequestParameter.isDefined(key)){
				requestParameter = RequestParameter.valueOf(key);
			}
			
			// Each recognised key overwrites its session field, so if a key repeats, the last
			// value wins.
			switch(requestParameter) {
			case username: 
				policyManager.getUserSession().setAccountName(value);
				Logger.logDebug("Username: " + policyManager.getUserSession().getAccountName());
				break;
			case password:
				policyManager.getUserSession().setPassword(value);
				Logger.logDebug("Password received.");
				break;
			case affid: 
				policyManager.getUserSession().setAffid(value);
				Logger.logDebug("Affid: " + policyManager.getUserSession().getAffid());
				break;
			case unknown:
				Logger.logErrorTag(logTag, String.format("Unknown url parameter: %s", key));				
				break;
			case flex_pkg_id:
				policyManager.getUserSession().setFlexPkgId(value);
				Logger.logDebug("FlexPkgId: " + policyManager.getUserSession().getFlexPkgId());
				break;
			case ebiz_client_id:
				policyManager.getUserSession().setEbizClientId(value);
				Logger.logDebug("EbizClientId: " + policyManager.getUserSession().getEbizClientId());
				break;
			// Catches enum constants that are defined but have no case above.
			default:
				Logger.logErrorTag(logTag, String.format("Unhandled parameter: %s", key));				
				break;				
			}	   
		   }// for
		   
		} catch (Exception e) {
			Logger.logErrorTag(logTag, e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Sets the eula checkbox through javascript.
	 *
	 * @param value whether the checkbox is checked
	 */
	public void setEulaChecked(boolean value) {
		// The boolean becomes the literal true or false in the script, which targets the first
		// form on the page.
		webView.loadUrl("javascript:document.forms[0].eula.checked=" + value);
	}
	
	public boolean getPageAllowed() {
		return pageAllowed;
	}

	/* (non-Javadoc)
	 * @see android.webkit.WebViewClient#onPageFinished(android.webkit.WebView, java.lang.String)
	 */
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		if(null != progressBar)
			progressBar.setVisibility(View.GONE);
		
		// Runs only on the default page and only when the stored flag is true; the checkbox is
		// ticked after loading because the form must exist first.
		if (url.contains(UrlConstants.defaultUrl)
				&& isEulaAccepted())
			acceptEula();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.webkit.WebViewClient#onPageStarted(android.webkit.WebView,
	 * java.lang.String, android.graphics.Bitmap)
	 */
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {	
		super.onPageStarted(view, url, favicon);
		// Kept so the JavaScript helpers act on the view that most recently began a load.
		this.webView = view;
		if(null != progressBar)	
			progressBar.setVisibility(View.VISIBLE);	
		
		Logger.logDebugTag(logTag, "onPageStarted - " + url);
		pageAllowed = true;
		if(url.contains("/m/myaccount/main.php") || url.contains("/m/myaccount/selectuser.php")) {
			Logger.logVerbose("Policy for user needs updating.");
			activity.refreshPolicy();
		}

		// For a URL ending in success.php?username=a&affid=b, both values are stored in the
		// session before onActivationSuccess runs, and the page is then marked not allowed.
		if(url.contains("/m/activate/success.php?username")) {
			parseUrlParameters(url);
			activity.onActivationSuccess();
			pageAllowed = false;
		}
		
		if(url.contains("/m/beginbrowsing.php?")) {
			// The lock is cleared only when locking is enabled at all.
			if(FamilyProtectionMain.browsingLockEnabled)
				FamilyProtectionMain.browsingLocked = false;
 
			//Open the browser
		    Intent i = new Intent();
		    i.setAction(Intent.ACTION_VIEW);
		    
		    i.setData(Uri.parse("http://www.google.com"));
		    SystemInfo.openInBrowser(activity.getApplicationContext(), i);
		    
			// The activity finishes after handing the browser intent off.
			activity.finish();
		}
				
		// Only logs; loading continues normally.
		if(url.contains(UrlConstants.defaultUrl)) {
			Logger.logDebugTag(logTag, "Activation URL found - returning null.");
		}		
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		
		// Returning true stops the WebView from loading the EULA page; NEW_TASK is set because the
		// activity is started from the application context.
		if(url.contains("/m/eula.php")) {			
			FamilyProtectionMain.eulaPending = false;
			Intent myIntent = new Intent(android.content.Intent.ACTION_VIEW);
			myIntent.addCategory("com.zenrivio.android.familyprotection.activities.eulaactivity");
			myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.getApplicationContext().startActivity(myIntent);
			return true;
		}
		else {
			return super.shouldOverrideUrlLoading(view,url);
		}
		
	}
}
