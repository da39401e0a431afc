/*
 * Shows the about layout; pressing back finishes the activity and then runs the dismiss callback
 * when one is set.
 */
package com.zenrivio.android.familyprotection.activities;

import android.app.Activity;
import android.os.Bundle;

import com.zenrivio.android.familyprotection.R;

public class AboutActivity extends Activity 
{
  private static Runnable onDismiss = null;
  
  @Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
		if (onDismiss != null) onDismiss.run();		
	}
  
  @Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);		
		setContentView(R.layout.about);
	}	
}
