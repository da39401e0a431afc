/*
 * Builds a one-time, auto-dismissing notification whose tap opens AllAccessProductsActivity, with
 * fixed title and text resources.
 */
package com.zenrivio.android.familyprotection.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.android.familyprotection.R;
import com.zenrivio.android.familyprotection.activities.AllAccessProductsActivity;

public class AllAccessProductsNotification extends Notification {
	/**
	 * Computed once at class load and shared by all instances.
	 */
	private static final long launchTime = System.currentTimeMillis() + 500;
	
	protected AllAccessProductsNotification(Context context, CharSequence ticker) {
		super(R.drawable.micon_notification, ticker, launchTime);
		
		// Alerts only the first time it is posted under the same id and is removed when the user
		// taps it.
		flags |= Notification.FLAG_ONLY_ALERT_ONCE | Notification.FLAG_AUTO_CANCEL;
		
		Intent intent = new Intent(context, AllAccessProductsActivity.class);
		CharSequence contentTitle = context.getString(R.string.maa_notification_title);
		CharSequence text = context.getString(R.string.maa_notification_text);

		setLatestEventInfo(context, contentTitle, text, PendingIntent.getActivity(context, 0, intent, 0));
	}
}
