/*
 * Checks the reminder notifications FilteringAndMonitoringService posts on start (the foreground
 * one, activation, trial or subscription expiration, and All Access products), the screens their
 * content intents open, and that those screens cancel them. The service is built after a full
 * sign-in and refresh, so the 3-day trial and user kid come from stubs/account.txt and signIn;
 * startCommand is then called with rising start ids to play repeated starts on the same day.
 * ExpirationNotification is also built directly from AccountSettings to check each wording.
 */
package com.zenrivio.android.familyprotection.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.zenrivio.android.familyprotection.R;
import com.zenrivio.android.familyprotection.WithStandIns;
import com.zenrivio.android.familyprotection.activities.AboutActivity;
import com.zenrivio.android.familyprotection.activities.AllAccessProductsActivity;
import com.zenrivio.android.familyprotection.activities.RenewalActivity;
import com.zenrivio.android.familyprotection.main.FamilyProtectionMain;
import com.zenrivio.android.familyprotection.policy.model.AccountSettings;
import com.zenrivio.android.familyprotection.policy.model.PreferenceKey;
import com.zenrivio.android.familyprotection.policy.model.ReminderId;
import com.zenrivio.android.familyprotection.policy.model.SubscriptionType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest extends WithStandIns {

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private String shown(ReminderId id) {
		// Notifications are looked up by each ReminderId's id, and null means none is posted under
		// it; title and text are joined as "title | text" to compare both in one assertion.
		Notification notification = shadowOf(notifications()).getNotification(id.reminderId);
		return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TITLE)
				+ " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	private Intent opens(ReminderId id) {
		// The intent saved in the notification's content PendingIntent, which a touch would open.
		return shadowOf(shadowOf(notifications()).getNotification(id.reminderId).contentIntent).getSavedIntent();
	}

	/** The service of a signed-in, not yet activated All Access subscriber on a trial, at its first start. */
	private ServiceController<FilteringAndMonitoringService> startServiceOfTrialSubscriber() throws Exception {
		// Sign-in and refresh give a trial with 3 days left, and no activation flag is set.
		signIn();
		refreshPolicy();
		// Marks the subscription as All Access (MAA), so the products reminder applies.
		app.getSharedPreferences(PreferenceKey.KEY_APPLICATION_INFO.toString(), 0).edit()
				.putString(PreferenceKey.KEY_SUBSCRIPTION_TYPE.toString(), SubscriptionType.MAA.name()).commit();
		ServiceController<FilteringAndMonitoringService> service = Robolectric.buildService(FilteringAndMonitoringService.class).create();
		// Any policy refresh started by create is waited for before the first start command.
		join("PolicyRefreshThread");
		// startId 1 plays the service's first start.
		return service.startCommand(0, 1);
	}

	@Test
	public void remindersArePostedOnceADay() throws Exception {
		ServiceController<FilteringAndMonitoringService> service = startServiceOfTrialSubscriber();

		// Each reminder's title and text, and the screen a touch on it opens.
		assertEquals("Zenrivio Family Protection | Family Protection is filtering this device.", shown(ReminderId.FOREGROUND_SERVICE_REMINDER_ID));
		assertEquals(AboutActivity.class.getName(), opens(ReminderId.FOREGROUND_SERVICE_REMINDER_ID).getComponent().getClassName());
		assertEquals("Family Protection | Touch here to activate Family Protection on this device.", shown(ReminderId.ACTIVATION_REMINDER_ID));
		assertEquals(FamilyProtectionMain.class.getName(), opens(ReminderId.ACTIVATION_REMINDER_ID).getComponent().getClassName());
		assertEquals("Your trial expires in 3 days | Touch here to buy Family Protection.", shown(ReminderId.EXPIRATION_REMINDER_ID));
		assertEquals(RenewalActivity.class.getName(), opens(ReminderId.EXPIRATION_REMINDER_ID).getComponent().getClassName());
		assertEquals("All Access Products | Touch here to see the other products of your subscription.", shown(ReminderId.ALL_ACCESS_PRODUCTS_REMINDER_ID));
		assertEquals(AllAccessProductsActivity.class.getName(), opens(ReminderId.ALL_ACCESS_PRODUCTS_REMINDER_ID).getComponent().getClassName());

		// Cleared so that the next start can be seen to post nothing.
		notifications().cancelAll();
		// A second start on the same day must not post any reminder again, the foreground one
		// included.
		service.startCommand(0, 2);
		assertEquals(0, shadowOf(notifications()).size());
	}

	@Test
	public void renewalAndAllAccessProductsOpenTheirPagesAndCancelTheirReminder() throws Exception {
		startServiceOfTrialSubscriber();

		// Both screens are built from the notifications' own intents, as a touch would open them.
		Activity renewal = Robolectric.buildActivity(RenewalActivity.class, opens(ReminderId.EXPIRATION_REMINDER_ID)).setup().get();
		Activity products = Robolectric.buildActivity(AllAccessProductsActivity.class, opens(ReminderId.ALL_ACCESS_PRODUCTS_REMINDER_ID)).setup().get();

		String url = shadowOf((WebView) renewal.findViewById(R.id.renewal_webview)).getLastLoadedUrl();
		// The renewal page gets user=kid and flex_pkg_id=F1 from the session, with lang=en-US
		// before flex_pkg_id at the end.
		assertTrue(url, url.startsWith("https://secure.kidsafe.example/m/renew/default.php?user=kid&") && url.endsWith("&lang=en-US&flex_pkg_id=F1"));
		assertEquals("https://secure.kidsafe.example/m/maamessage.php", shadowOf((WebView) products.findViewById(R.id.maa_webview)).getLastLoadedUrl());
		// Opening either screen cancels its reminder.
		assertNull(shown(ReminderId.EXPIRATION_REMINDER_ID));
		assertNull(shown(ReminderId.ALL_ACCESS_PRODUCTS_REMINDER_ID));
	}

	@Test
	public void expirationTellsTrialsAndSubscriptionsApart() {
		// Each case is the ready flag, days remaining and the expected "title | text": Y gives the
		// trial wording and N the subscription wording, e.g. Y with -2 reads "expired 2 days ago",
		// 0 "today", 1 "tomorrow", and N with 4 "expires in 4 days".
		String[][] cases = {
			{"Y", "-2", "Your trial expired 2 days ago | Touch here to buy Family Protection."},
			{"Y", "0", "Your trial expires today | Touch here to buy Family Protection."},
			{"Y", "1", "Your trial expires tomorrow | Touch here to buy Family Protection."},
			{"N", "-3", "Family Protection | Your subscription expired 3 days ago. Touch here to renew."},
			{"N", "0", "Family Protection | Your subscription expires today. Touch here to renew."},
			{"N", "4", "Family Protection | Your subscription expires in 4 days. Touch here to renew."},
		};
		for (String[] expected : cases) {
			AccountSettings account = new AccountSettings();
			// The context is set before the notification is built from this account.
			account.setContext(app);
			account.setReady(expected[0].equals("Y"));
			account.setDaysRemaining(Integer.parseInt(expected[1]));
			Notification notification = new ExpirationNotification(account);

			assertEquals(expected[2], notification.extras.getCharSequence(Notification.EXTRA_TITLE)
					+ " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
		}
	}

	@Test
	public void activatedDeviceWithoutRemindersPostsNone() throws Exception {
		// Activated, All Access with the products already seen, and no sign-in, so no account data
		// is loaded.
		app.getSharedPreferences(PreferenceKey.KEY_APPLICATION_INFO.toString(), 0).edit()
				.putBoolean(PreferenceKey.KEY_ACTIVATED.toString(), true)
				.putString(PreferenceKey.KEY_SUBSCRIPTION_TYPE.toString(), SubscriptionType.MAA.name())
				.putBoolean(PreferenceKey.KEY_HAS_SEEN_MAA_PRODUCTS.toString(), true).commit();

		// No refreshPolicy here; any refresh the service starts is joined before the checks.
		Robolectric.buildService(FilteringAndMonitoringService.class).create().startCommand(0, 1);
		join("PolicyRefreshThread");

		// None of the three reminders may be posted; the foreground notification is not checked.
		assertNull(shown(ReminderId.ACTIVATION_REMINDER_ID));
		assertNull(shown(ReminderId.EXPIRATION_REMINDER_ID));
		assertNull(shown(ReminderId.ALL_ACCESS_PRODUCTS_REMINDER_ID));
	}
}
