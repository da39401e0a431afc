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
 * Activity used to block uninstallation of Family Protection
 *
 */
public class BlockUninstall extends BaseBlockActivity 
{
	/**
	 * Created in setupLayout, so scheduleDeauthorization() works only after onCreate.
	 */
	private Timer timer;
	TimerTask deauthTask;
	final Handler handler = new Handler();
	public static boolean deauthorized = false;    
	ProgressBar progressBar;

	
	/**
	 * Schedules the deauthorization task to run
	 * once, after 300 seconds (5 min)   
	 */
	final void scheduleDeauthorization() {		
		// A fresh TimerTask each call, since one can be scheduled only once. 300000 ms is 5
		// minutes.
		deauthTask = new BlockUninstallTimerTask(this);		
		//fires once, after 5 minutes
		timer.schedule(deauthTask, 300000);
		
		Logger.logDebugTag("TIMER", "Uninstall deauthorization scheduled");
	}			

	@Override
	protected void setupLayout() {
		timer = new Timer();
  
		setContentView(R.layout.blockuninstall);
		progressBar = (ProgressBar) findViewById(R.id.blocked_uninstall_progressbar);
	}

	@Override
	protected String getBlockUrl() {
		return "https://denied.kidsafe.example/m/uninstall.php";
	}

	@Override
	protected void setupWebView() {
		webView = (WebView)findViewById(R.id.blocked_uninstall_webview);      
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSavePassword(false);      
		webView.setWebViewClient(new BlockUninstallWebClient(this));   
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
			Logger.logDebugTag("BlockUninstall", "Back button trapped!");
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
		
		Logger.logDebug("Attempting to kill package installer from onPause");
		// The installer is killed before finishing, so leaving the page always attempts the kill.
		killPackageInstaller();
		
		this.finish();
	}	
	
	// keep page fresh
	@Override
	public void onResume() {
		super.onResume();
		// Reloads first, then kills the installer on every resume.
		reloadPage();
		
		Logger.logDebug("Attempting to kill package installer from onResume");
		killPackageInstaller();
	}	  

	// release the timer, unless a scheduled deauthorization still has to put the block back
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (deauthTask == null)
			timer.cancel();
	}
}
