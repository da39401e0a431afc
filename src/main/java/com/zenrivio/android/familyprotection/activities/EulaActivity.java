/*
 * Shows the licence agreement in a web view with accept and decline buttons. Field initializers
 * build the click listeners and the accept and decline runnables, each given this activity.
 * onCreate first loads an inline please-wait page, then requests the remote agreement page for the
 * device locale, which replaces it once loaded. Destroying the activity sets
 * FamilyProtectionMain.eulaClosed, and pausing finishes it, so leaving the screen ends the
 * agreement step.
 */
package com.zenrivio.android.familyprotection.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.zenrivio.android.familyprotection.R;
import com.zenrivio.android.familyprotection.main.FamilyProtectionMain;
import com.zenrivio.android.util.SystemInfo;

import java.text.MessageFormat;

public class EulaActivity extends Activity 
{        
  ProgressDialog progressDialog;
	    
  private View.OnClickListener acceptListener = new EulaAcceptListener(this);  
  private View.OnClickListener declineListener = new EulaDeclineListener(this);  
  final Runnable acceptTask = new EulaAcceptTask(this);  
  final Runnable declineTask = new EulaDeclineTask(this);
  
  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);       
    
    progressDialog = new ProgressDialog(this);
    
    setContentView(R.layout.eula);         
    
    // add listeners to the buttons
    Button accept = (Button)findViewById(R.id.eula_accept);
    accept.setOnClickListener(acceptListener);
    
    Button decline = (Button)findViewById(R.id.eula_decline);
    decline.setOnClickListener(declineListener);
          
    // set the webview for the page     
    WebView eulaView = (WebView)findViewById(R.id.eula_webview);      
    eulaView.getSettings().setJavaScriptEnabled(true);      
    
    CharSequence wait = getApplicationContext().getString(R.string.please_wait);
    // {0} is the MessageFormat placeholder that the next line fills with the localized wait text.
    String html = "<html><body><p style=\"height:400;vertical-align:top;text-align:center;padding-top:25px;\">{0}</p></body></html>";        
    html = MessageFormat.format(html, wait);
    eulaView.loadData(html, "text/html", "utf-8");   
    
    eulaView.setWebViewClient(new EulaWebClient(this));
    
    // open the webpage
    eulaView.loadUrl("https://secure.kidsafe.example/m/eula.php?lang=" + SystemInfo.getLocaleTag());           
  }
     
  @Override
  protected void onDestroy() {
    // Set before super.onDestroy, so the flag is raised whenever this activity is destroyed,
    // including right after onPause finishes it.
    FamilyProtectionMain.eulaClosed = true;
    super.onDestroy();
  }
    
  @Override
  protected void onPause() {
    super.onPause(); 
    this.finish();
  }
}
