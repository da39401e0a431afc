package com.zenrivio.android.familyprotection.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.Service;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.zenrivio.android.familyprotection.R;
import com.zenrivio.android.familyprotection.policy.model.ReminderId;

/***
 * Activity which displays a webpage for users to learn about other products 
 * Invoked from the All Access Products reminder notification.
 *
 */
public class AllAccessProductsActivity extends Activity {    
	
	ProgressBar progressBar;
	
	@Override
    public void onCreate(Bundle bundle) {
    	super.onCreate(bundle);    	
    	
		// cancel the reminder notification that led here
		NotificationManager manager = 
			(NotificationManager) getSystemService(Service.NOTIFICATION_SERVICE);
		// The id must match the one the reminder was posted with, so it stays tied to ReminderId.
		manager.cancel(ReminderId.ALL_ACCESS_PRODUCTS_REMINDER_ID.reminderId);
    	
		setContentView(R.layout.maa);    	
    	    	
    	// set the webview for the page
        progressBar = (ProgressBar) findViewById(R.id.maa_progressbar);        
        WebView maaWebView = (WebView) findViewById(R.id.maa_webview);        
        maaWebView.getSettings().setJavaScriptEnabled(true);        
        maaWebView.setWebViewClient(new AllAccessWebClient(this));    

        // open the webpage
        maaWebView.loadUrl("https://secure.kidsafe.example/m/maamessage.php");        
    }
    
    // on pause finish the activity
    @Override
    protected void onPause() {
        // Finishing on pause means leaving always closes the page. A return needs a new launch,
        // which runs the cancel above again.
        super.onPause();                        
        this.finish();
    }          
}
