package com.zenrivio.android.familyprotection.activities;

import android.content.res.Configuration;
import android.os.Handler;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.zenrivio.android.familyprotection.R;
import com.zenrivio.android.util.Logger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The Family Protection block app management device deauthorization activity
 *
 */
public class BlockAppManagement extends BaseBlockActivity 
{ 	
	/**
	 * Created in setupLayout, so scheduleDeauthorization() works only after onCreate.
	 */
	private Timer timer;
	TimerTask deauthTask;	
	final Handler handler = new Handler();
	/**
	 * Static, so every instance shares the value and it outlives the activity.
	 */
	public static boolean deauthorized = false;    
	ProgressBar progressBar;
	
	
	/**
	 * Schedules the deauthorization task to run
	 * once, after 300 seconds (5 min)   
	 */
	final void scheduleDeauthorization() {		
		// A TimerTask can be scheduled only once, so each call builds a new one. The delay is in
		// milliseconds: 300000 ms is 5 minutes.
		deauthTask = new BlockAppManagementTimerTask(this);		
		// fires once, after 5 minutes (300 seconds)
		timer.schedule(deauthTask, 300000);
		
		Logger.logDebugTag("TIMER", "Uninstall deauthorization scheduled");
	}			

	@Override
	protected void setupLayout() {
		timer = new Timer();
  
		setContentView(R.layout.blockappmanagement);
		progressBar = (ProgressBar) findViewById(R.id.blocked_app_management_progressbar);
	}

	@Override
	protected String getBlockUrl() {
		return "https://denied.kidsafe.example/m/appmanagement.php";
	}

	@Override
	protected void setupWebView() {
		webView = (WebView)findViewById(R.id.blocked_app_management_webview);      
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSavePassword(false);      
		webView.setWebViewClient(new BlockAppManagementWebClient(this));   
	}
	
	@Override 
	public void onConfigurationChanged(Configuration newConfig) 
	{
			super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean retValue = false;
		
		// Back is consumed so it cannot close the block page; every other key gets the default
		// handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Logger.logDebugTag("BlockAppManagement", "Back button trapped!");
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
        // Installer and Settings are killed before finishing, so both kills happen whenever the
        // page is left.
        super.onPause();
        killPackageInstaller();
        killSettings();
        this.finish();
    }
    
	// keep page fresh
	@Override
	public void onResume() {
		// Every resume kills again and reloads with a freshly built query string.
		super.onResume();        
        killPackageInstaller();
        killSettings();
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
