/*
 * Builds the reminder shown while the product is not yet activated, using fixed title and text
 * resources and opening FamilyProtectionMain when tapped.
 */
package com.zenrivio.android.familyprotection.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.android.familyprotection.R;
import com.zenrivio.android.familyprotection.main.FamilyProtectionMain;

/**
 * Contains the notification for the activation reminder.
 */
public class ActivationReminderNotification extends Notification {
	
	/** The pending intent. */
	private PendingIntent pendingIntent;
	
	/** The intent. */
	private Intent intent;
	
	/** The title. */
	private CharSequence title;
	
	/** The text. */
	private CharSequence text;
	
	static int iconResource = R.drawable.micon_notification;
	/**
	 * Evaluated once when the class loads, so every instance carries the same timestamp, 500 ms
	 * after that load.
	 */
	static long launchTime = System.currentTimeMillis() + 500;
	
	/**
	 * Constructs a product activation notification with text, icon and title.
	 *
	 * @param context the context
	 * @param ticker the ticker
	 */
	protected ActivationReminderNotification(Context context, CharSequence ticker) {		
		super(iconResource, ticker, launchTime);
		intent = new Intent(context, FamilyProtectionMain.class);
		title = context.getString(R.string.activation_notification_title);
		
		text = context.getString(R.string.activation_notification_text);
		// Uses request code 0 and no flags, and wraps the intent that opens the main activity.
		pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
		setLatestEventInfo(context, title, text, pendingIntent);
	}
}
