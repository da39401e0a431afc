/*
 * Blocks a single application by showing a block web page and killing that app's package. Each
 * onResume reloads the page built from buildUrl. It then reads the blocked package name from the
 * intent extras and kills that package. onPause kills the package again and finishes, so leaving
 * the screen ends this activity instead of keeping it in the back stack. The back key is consumed,
 * so it cannot dismiss the page.
 */
package com.zenrivio.android.familyprotection.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.zenrivio.android.familyprotection.R;
import com.zenrivio.android.util.Logger;

/**
 * Activity used to block applications listed as blocked in the policy settings 
 *
 */
public class BlockApplication extends BaseBlockActivity 
{
  /**
   * Stays null until onResume finds intent extras; while it is null, killBlockedApp does nothing.
   */
  private String blockedAppName = null;
  
  final void killBlockedApp()
  {
    if (blockedAppName != null) {
      Logger.logDebug("Attempting to Killprocess (from block app management) - " + blockedAppName);
      killPackage(blockedAppName);
    }
  }

  @Override
  protected void setupLayout() {
    setContentView(R.layout.blocked);
  }

  @Override
  protected String getBlockUrl() {
    return "https://denied.kidsafe.example/m/blockapp.php";
  }

  @Override
  protected void setupWebView() {
    webView = (WebView) findViewById(R.id.blocked_webview);
    webView.getSettings().setJavaScriptEnabled(true);
    webView.setWebViewClient(new BlockApplicationWebClient(this));
  }

  @Override 
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    boolean retValue = false;
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      Logger.logDebugTag("BlockApp", "Back button trapped!");
      // Returning true marks the back key as handled, so the activity does not close.
      retValue = true;
    } else {
      retValue = super.onKeyDown(keyCode, event);
    }    
    return retValue;
  }
  
  // on pause kill the blocked app and finish the activity
  @Override
  protected void onPause() {
    super.onPause();
    killBlockedApp();
    this.finish();
  }

  // keep page fresh if onResume is re-entered
  @Override
  public void onResume() {
    super.onResume();      
    reloadPage();
    // set the package name of the app thats blocked here
    Intent intent = getIntent();
    Bundle extras = intent.getExtras();
    if (extras != null) {
      blockedAppName = extras.getString("com.zenrivio.android.familyprotection.BlockedAppName");
      killBlockedApp();
    }
  }  
}
