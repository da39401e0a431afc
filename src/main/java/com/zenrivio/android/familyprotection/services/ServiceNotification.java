/*
 * Builds the notification shown for the service: a fixed icon, a timestamp shared by all
 * instances, a title and text from string resources, and a tap action that opens the About
 * activity.
 */
package com.zenrivio.android.familyprotection.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.android.familyprotection.R;
import com.zenrivio.android.familyprotection.activities.AboutActivity;

public class ServiceNotification extends Notification {

	static int iconResId = R.drawable.micon_notification;
    /**
     * Computed once when the class loads, 500 ms ahead, so every instance shows the same time.
     */
    static long timestamp = System.currentTimeMillis() + 500l;	// 500ms grace period
	
	private CharSequence title;
	private CharSequence text; 
	private Intent intent;
	private PendingIntent pendingIntent;
	
	protected ServiceNotification(Context context) {
		super(iconResId, null, timestamp);
		
		this.intent = new Intent(context, AboutActivity.class);
        this.title = context.getString(R.string.long_app_name);
        this.text = context.getString(R.string.service_notification_text);
        // FLAG_CANCEL_CURRENT cancels any existing matching PendingIntent with request code 0, so
        // only the newest one is valid.
        this.pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // Fills the notification's standard view with the title, the text and the tap action.
        this.setLatestEventInfo(context, title, text, pendingIntent);
	}
}
