/*
 * Shows the default website block page and kills the browser. Back opens a fixed site through
 * ACTION_VIEW and finishes this activity instead of returning to the blocked page. Pausing kills
 * the browser and finishes.
 */
package com.zenrivio.android.familyprotection.activities;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.zenrivio.android.familyprotection.R;
import com.zenrivio.android.util.Logger;

/**
 * The Family Protection website blocking activity
 *
 */
public class BlockWebsite extends BaseBlockActivity {
	
	@Override
	protected void setupLayout() {
		setContentView(R.layout.blocked);
	}

	@Override
	protected String getBlockUrl() { 
		return "https://denied.kidsafe.example/m/default.php";
	}

	@Override
	protected void setupWebView() {
		webView = (WebView)findViewById(R.id.blocked_webview);
		webView.getSettings().setJavaScriptEnabled(true);    
	}
	       
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
      	boolean retValue = false;      	
      	
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	Logger.logDebugTag("BlockWebsite", "Back button trapped!");
        	Intent intent = new Intent();
        	intent.setAction(Intent.ACTION_VIEW);
        	intent.setData(Uri.parse("http://www.vendor.example"));
        	startActivity(intent);
        	// Finishing after the view intent is started keeps the block page out of the back
        	// stack.
        	finish();
        	retValue = true;
        }
        else {
        	retValue = super.onKeyDown(keyCode, event);
        }
        
        return retValue;
    }

    // on pause kill the browser and finish the activity
    @Override
    protected void onPause() {
        super.onPause();
        killBrowser();        
        this.finish();      
    }
    
    // keep page fresh
    @Override
    public void onResume() {
        super.onResume();        
        // reload only when the web view does not already have focus
        if (webView == null || getCurrentFocus() != webView) {
            // Runs only when the web view is missing or lacks focus, so resuming while the user is
            // on the page does not reload it; reloadPage builds the web view itself on first use.
            reloadPage();
            killBrowser();
        }        
    }   
}
