package com.zenrivio.android.familyprotection.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.zenrivio.android.familyprotection.R;
import com.zenrivio.android.util.Logger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity used to block browser settings according to the policy settings
 *
 */
public class BlockBrowserSettings extends BaseBlockActivity 
{
	private Timer timer;
	TimerTask deauthTask;	
	final Handler handler = new Handler();
	public static boolean deauthorized = false;
	ProgressBar progressBar;
	/**
	 * True by default. If extras exist but lack the flag, getBoolean returns false, so any launch
	 * with extras disables killing unless it sets the flag to true.
	 */
	boolean shouldKillBrowser = true;	
	
	/**
	 * Schedules the deauthorization task to run
	 * once, after 300 seconds (5 min)   
	 */
	final void scheduleDeauthorization() {		
		// A fresh TimerTask each call, because one can be scheduled only once. 300000 ms is 5
		// minutes.
		deauthTask = new BlockBrowserSettingsTimerTask(this);		
		// fires once, after 5 minutes (300 seconds)
		timer.schedule(deauthTask, 300000);
		
		Logger.logDebugTag("TIMER", "Browser Settings deauthorization scheduled");
	}			

	@Override
	protected void setupLayout() {
		// Timer is created here, from onCreate, before scheduleDeauthorization() can use it.
		timer = new Timer();
  
		setContentView(R.layout.blockbrowsersettings);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();		
        if (extras != null) {
          shouldKillBrowser = extras.getBoolean("com.zenrivio.android.familyprotection.ShouldKillBrowser");	 
        }
		progressBar = (ProgressBar) findViewById(R.id.blocked_browser_settings_progressbar);
	}

	@Override
	protected String getBlockUrl() {
		return "https://denied.kidsafe.example/m/blockbrowsersettings.php";
	}

	@Override
	protected void setupWebView() {
		webView = (WebView)findViewById(R.id.blocked_browser_settings_webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSavePassword(false);      
		webView.setWebViewClient(new BlockBrowserSettingsWebClient(this));   
	}
	
	@Override 
	public void onConfigurationChanged(Configuration newConfig) 
	{
			super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retValue = false;
		// Back is consumed so it cannot close the block page.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Logger.logDebugTag("BlockBrowserSettings", "Back button trapped!");		
			retValue = true;
		}
		else {
			retValue = super.onKeyDown(keyCode, event);
		}

		return retValue;
	}	
      	
	// on pause finish the activity
	@Override
	protected void onPause() {
		super.onPause();
		// The browser is killed on pause only when the launch flag allows it; the page is finished
		// either way.
		if(shouldKillBrowser)
			killBrowser();
		this.finish();
	}	
	
	// keep page fresh
	@Override
	public void onResume() {
		super.onResume();
		// Same flag check on resume, followed by a reload.
		if(shouldKillBrowser)
			killBrowser();
		reloadPage();
	}

	// release the timer, unless a scheduled deauthorization still has to put the block back
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (deauthTask == null)
			timer.cancel();
	}
}
