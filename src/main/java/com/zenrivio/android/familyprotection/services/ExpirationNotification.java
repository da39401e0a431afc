/*
 * Builds an expiry notification from AccountSettings, with the user name as ticker. Title and text
 * are chosen by isReady, isExpired and getDaysRemaining. Every variant opens RenewalActivity with
 * user id, account id and device id extras.
 */
package com.zenrivio.android.familyprotection.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.zenrivio.android.familyprotection.R;
import com.zenrivio.android.familyprotection.activities.RenewalActivity;
import com.zenrivio.android.familyprotection.policy.model.AccountSettings;

/**
 * Notification about an expiring or expired trial or subscription.
 */
public class ExpirationNotification extends Notification {
	static int iconResource = R.drawable.micon_notification;
	/**
	 * Evaluated once at class load, so all instances share this timestamp.
	 */
	static long launchTime = System.currentTimeMillis() + 500;
	
	protected ExpirationNotification (AccountSettings accountSettings) {
		super(iconResource, accountSettings.getUserName(), launchTime);
		
		String title = "";
		String text = "";
		Context context = accountSettings.getContext();
		boolean isExpired = accountSettings.isExpired();
		// When isReady is true the trial strings are used, and otherwise the subscription strings.
		boolean isSubscription = accountSettings.isReady();

		//same intent used by all notification types
		Intent intent = new Intent(context, RenewalActivity.class);
		intent.putExtra("com.zenrivio.android.familyprotection.RenewalActivity-user", accountSettings.getUserId());

		// Extra for SetUserIntent in RenewalActivity
		intent.putExtra("com.zenrivio.android.familyprotection.RenewalActivity-accountid", accountSettings.getAccountId());
		
		// FLEX_PACKAGE_EXTRA is filled from getDeviceId.
		intent.putExtra(RenewalActivity.FLEX_PACKAGE_EXTRA, accountSettings.getDeviceId());

		// A trial is one notification type.
		//   Subscription is another then.
		//       Trial expired
		//       Trial expiring
		if (isSubscription) {
			// Math.abs turns a negative day count into a positive one for the title; for example,
			// -3 becomes 3.
			if (isExpired) {
				// trial is expired
				title = context.getString(R.string.expiration_notification_trial_expired_title, Math.abs(accountSettings.getDaysRemaining()));
				text = context.getString(R.string.expiration_notification_trial_expired_text);
			}
			// trial is not expired, check days left
			else {
				// 0 selects the today strings and 1 the tomorrow strings; any other value is
				// formatted into the title as its absolute value.
				switch(accountSettings.getDaysRemaining()) {
					// Trial expiration day	
					case 0:
						title = context.getString(R.string.expiration_notification_trial_expires_today_title);
						text = context.getString(R.string.expiration_notification_trial_expires_today_text);
						break;
						
					// trial is expiring in one day
					case 1:
						title = context.getString(R.string.expiration_notification_trial_expires_tomorrow_title);
						text = context.getString(R.string.expiration_notification_trial_expires_tomorrow_text);
						break;
					
					// Trial expires in several days
					default:
						title = context.getString(R.string.expiration_notification_trial_expires_days_title, Math.abs(accountSettings.getDaysRemaining()));
						text = context.getString(R.string.expiration_notification_trial_expires_days_text);
						break;					
				}			
			}			
		}
		
		// handles the subscription
		else {
			// In this branch the title is always the activation title and only the text varies;
			// one day remaining falls to the default case with a count of 1.
			title = context.getString(R.string.activation_notification_title);

			// Subscription is expired
			if (isExpired) {
				text = context.getString(R.string.expiration_notification_sub_expired_title, Math.abs(accountSettings.getDaysRemaining()));
			}

			// Subscription is NOT expired
			else {
				switch(accountSettings.getDaysRemaining()) {
				// Subscription expiration day	
					case 0:
						text = context.getString(R.string.expiration_notification_sub_expires_today_title);
						break;
					// Subscription expires in several days
					default:
						text = context.getString(R.string.expiration_notification_sub_expires_days_title, Math.abs(accountSettings.getDaysRemaining()));
						break;					
				}			
			}
		}
		
		// The chosen strings fill the standard notification layout, and a tap launches the
		// RenewalActivity intent built above.
		setLatestEventInfo(context, title, text, PendingIntent.getActivity(context, 0, intent, 0));
	}
}
