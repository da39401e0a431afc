package com.zenrivio.android.familyprotection.activities;

import android.app.Activity;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Short-lived transparent cover activity.
 *
 */
public class TransparentCoverActivity extends Activity 
{		
	/**
	 * One timer per instance. Its task runs on the timer's own thread, not the UI thread.
	 */
	private final Timer timer = new Timer();	
	final TimerTask coverTask = new TransparentCoverTimerTask(this);
		
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
				
		// run the cover task a couple of seconds after launch
		timer.schedule(coverTask, 2000);
	}			
	
    // on pause finish the activity
    @Override
    protected void onPause() {
        super.onPause();
        this.finish();
    }

    // release the timer's thread with the cover
    @Override
    protected void onDestroy() {
        super.onDestroy();
        timer.cancel();
    }
}
