package com.zenrivio.android.familyprotection.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.zenrivio.android.familyprotection.R;
import com.zenrivio.android.familyprotection.policy.model.ReminderId;
import com.zenrivio.android.familyprotection.policy.model.RequestParameter;
import com.zenrivio.android.util.Logger;
import com.zenrivio.android.util.SystemInfo;

import java.text.MessageFormat;

/**
 * The Family Protection renewals activity
 * Displays the renewal website in a web view.
 *
 */
public class RenewalActivity extends Activity 
{
    /**
     * The extra key equals the request parameter name, i.e. "flex_pkg_id".
     */
    public static final String FLEX_PACKAGE_EXTRA = 
      RequestParameter.flex_pkg_id.name(); // flex package id of the renewed product  
      
	ProgressBar progressBar;
	
	@Override
    public void onCreate(Bundle bundle) {
    	super.onCreate(bundle);    	

		// cancel the expiration reminder notification that led here
		NotificationManager manager = 
			(NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
		// Uses the same id as the expiration reminder, so only that notification is cleared.
		manager.cancel(ReminderId.EXPIRATION_REMINDER_ID.reminderId);
		
    	setContentView(R.layout.renewal);    	
    	    	
    	// set the web view for the page
        progressBar = (ProgressBar) findViewById(R.id.renewal_progressbar);        
        WebView renewalWebView = (WebView) findViewById(R.id.renewal_webview);        
        renewalWebView.getSettings().setJavaScriptEnabled(true);      
        
       	// listener for when the page is loaded
       	renewalWebView.setWebViewClient(new RenewalWebClient(this));      
        
        // get the passed in parameters 
       	String username = "";
        // Empty defaults apply only when there are no extras at all. A key missing from present
        // extras gives null, which MessageFormat writes as "null" in the URL.
        String accountId = "";        
        // the flex package id of the product that is being renewed
        String flexPackageId = "";
        
        Bundle extras = getIntent().getExtras();
        if (extras != null) {        
          username = extras.getString("com.zenrivio.android.familyprotection.RenewalActivity-user");
          accountId = extras.getString("com.zenrivio.android.familyprotection.RenewalActivity-accountid");
          flexPackageId = extras.getString(RenewalActivity.FLEX_PACKAGE_EXTRA);
        }        
                    
        // open the webpage
        String url = MessageFormat.format(
          "https://secure.kidsafe.example/m/renew/default.php?user={0}&accountid={1}&lang={2}&flex_pkg_id={3}", 
          username, 
          accountId, 
          SystemInfo.getLocaleTag(), 
          flexPackageId
        );
        
        Logger.logDebug("Visiting renewal URL: " + url);
        
        renewalWebView.loadUrl(url);
    }
        
    // on pause finish the activity
    @Override
    protected void onPause() {
        super.onPause();                       
        // Finishing on pause means a return needs a new launch.
        this.finish();
    }      
}
