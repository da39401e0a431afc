package com.zenrivio.android.familyprotection.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

import com.zenrivio.android.familyprotection.policy.PolicyManager;
import com.zenrivio.android.util.Logger;
import com.zenrivio.android.util.SystemInfo;

/**
 * Base activity for all block activities
 *
 */
public abstract class BaseBlockActivity extends Activity {
  /**
   * Each subclass assigns this in setupWebView(); reloadPage() creates it on demand if still null.
   */
  protected WebView webView;
  protected ActivityManager activityManager;

  /**
   * Builds and returns the URL used by Family Protection to block apps/pages
   * in the device's browser.     
   * 
   * @return  the url used for block scenarios in Family Protection
   */
  protected String buildUrl() {
    // Result has the form getBlockUrl() + "?" + query string from the policy manager singleton.
    PolicyManager manager = PolicyManager.getInstance();   
    return new StringBuilder(getBlockUrl()).append("?").append(
      manager.buildQueryString(this)).toString();     
  }      
  
  /**
   * Kill the specified package name
   * 
   * @param packageName - the package name to kill
   */
  protected void killPackage(String packageName) {
      // activityManager is set in onCreate, so this must not run earlier.
      Logger.logDebug("Attempting to Kill the package (" + packageName + ") from: " +
        getClass().getName());

      // Below API 11 restartPackage is used; from API 11, killBackgroundProcesses, which needs the
      // KILL_BACKGROUND_PROCESSES permission and only affects background processes.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        activityManager.restartPackage(packageName);
      else
        activityManager.killBackgroundProcesses(packageName);
    }
    
  /**
   * Reloads the current page
   */
  protected void reloadPage() {
    // set up the web view if it is missing
    if (webView == null) {
      // setupWebView() looks views up with findViewById, so it relies on setupLayout having set
      // the content. If webView is still null, the reload is skipped silently.
      setupWebView();
      if (webView == null)
        return;
    } 

    // The URL is rebuilt on every call, so each reload sends a new query string.
    String url = buildUrl();       
    webView.loadUrl(url);     
  }
  
  /**
   * Called from onCreate before anything else; it must call setContentView.
   */
  protected abstract void setupLayout();   
  
  /**
   * Returns the url used by Family Protection for block pages
   * 
   * @return  the url used for block scenarios in Family Protection
   */  
  protected abstract String getBlockUrl();
   
  /**
   * Setup the web view for the block page
   */
  protected abstract void setupWebView();

  /**
   * Kills Settings application
   */
  protected void killSettings() {
    Logger.logDebug("Attempting to Kill the settings from: " +
      getClass().getName());
    killPackage("com.android.settings");
  }
  
  /**
   * Kills Package Installer application
   */
  protected void killPackageInstaller() {
    Logger.logDebug("Attempting to Kill the package installer from: " +
      getClass().getName());
      killPackage("com.android.packageinstaller");
  }
  
  /**
   * Gets default web browser application information and then kills it.
   */
  protected void killBrowser()
  {    
    String browserPackageName = SystemInfo.getBrowserPackage();
    // When no browser package is found, both stock browser package names are killed instead.
    if(browserPackageName != null)
    {
      Logger.logDebug("Attempting to Kill the browser package ("  + browserPackageName + ") from: " +
        getClass().getName());
      killPackage(browserPackageName);
    } else {
      // as a precaution here we will try to kill com.android.browser and com.google.android.browser      
      Logger.logDebug("Attempting to Kill the browser packages(com.android.browser and com.google.android.browser) from: " +
          getClass().getName());
      killPackage("com.android.browser");    
      killPackage("com.google.android.browser");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Set before setupLayout, so subclass setup and any kill call can use it.
    activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
    setupLayout();
  }
}
