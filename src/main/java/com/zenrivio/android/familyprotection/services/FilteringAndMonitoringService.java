package com.zenrivio.android.familyprotection.services;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.FileObserver;
import android.os.Handler;
import android.os.IBinder;
import android.os.Messenger;

import com.zenrivio.android.familyprotection.R;
import com.zenrivio.android.familyprotection.activities.BlockAppManagement;
import com.zenrivio.android.familyprotection.activities.BlockApplication;
import com.zenrivio.android.familyprotection.activities.BlockBrowserSettings;
import com.zenrivio.android.familyprotection.activities.BlockUninstall;
import com.zenrivio.android.familyprotection.activities.BlockWebsite;
import com.zenrivio.android.familyprotection.main.FamilyProtectionMain;
import com.zenrivio.android.familyprotection.policy.BlockedAppEntry;
import com.zenrivio.android.familyprotection.policy.BrowserEventStrings;
import com.zenrivio.android.familyprotection.policy.ExpirationTracker;
import com.zenrivio.android.familyprotection.policy.PolicyManager;
import com.zenrivio.android.familyprotection.policy.model.AccountSettings;
import com.zenrivio.android.familyprotection.policy.model.PreferenceKey;
import com.zenrivio.android.familyprotection.policy.model.ReminderId;
import com.zenrivio.android.familyprotection.policy.model.SubscriptionType;
import com.zenrivio.android.util.Logger;
import com.zenrivio.android.util.SystemInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Timer;

/**
 * The filtering service: reads the device log and starts the block screen for each event that
 * the policy forbids.
 */
public class FilteringAndMonitoringService extends Service implements Runnable {

	private static FilteringAndMonitoringService instance = null;

	/** How long an incognito block holds before another incognito event counts. */
	static final long INCOGNITO_RESET_MILLIS = 5000;

	/** Whether sites are blocked; follows the policy's blocking setting. */
	public boolean enabled = true;
	Handler handler;
	FileObserver procObserver;
	Messenger replyMessenger = null;

	private Intent pendingIntent = null;
	/** The device log's reader, destroyed with the service. */
	private volatile Process logcat;
	private boolean incognitoBlocked = false;
	private final Timer incognitoTimer = new Timer("IncognitoReset", true);

	public static FilteringAndMonitoringService getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		handler = new Handler();

		FamilyProtectionMain.restoreCredentials(this);
		PolicyManager.getInstance().refreshPolicyAsync(getApplicationContext(), false);
		HttpServerService.start(getApplicationContext());
		startForeground(ReminderId.FOREGROUND_SERVICE_REMINDER_ID.reminderId, new ServiceNotification(this));

		Intent watchDog = new Intent(this, MFPWatchDogService.class);
		startService(watchDog);
		bindService(watchDog, new FilteringServiceConnection(this), BIND_AUTO_CREATE);

		procObserver = new FileChangeObserver(this, "/proc", FileObserver.CREATE | FileObserver.OPEN);
		handler.post(new FileWatchStarter(this));

		Thread logReader = new Thread(this, "FilteringAndMonitoringService logcat");
		logReader.setDaemon(true);
		logReader.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		checkReminders();
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new Messenger(handler).getBinder();
	}

	/**
	 * Reads the device log until it closes.
	 */
	@Override
	public void run() {
		try {
			logcat = Runtime.getRuntime().exec(new String[] {"logcat", "-v", "time", "-b", "main", "-b", "events"});
			BufferedReader reader = new BufferedReader(new InputStreamReader(logcat.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				try {
					processLine(line);
				} catch (Exception e) {
					Logger.logException("Error handling log line: " + line, e);
				}
			}
		} catch (IOException e) {
			Logger.logException("Unable to read the device log.", e);
		} finally {
			if (logcat != null) logcat.destroy();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (logcat != null) logcat.destroy();
	}

	void processLine(String line) {
		PolicyManager manager = PolicyManager.getInstance();
		BrowserEventStrings strings = manager.getPolicy();
		enabled = manager.isBlocking();

		if (line.contains(strings.getIncognitoWebFrame()) || line.contains(strings.getOpenNewIncognitoTab())
				|| line.contains(strings.getCreateIncognitoNewTab()) || line.contains(strings.getIncognitoLoading())) {
			if (!incognitoBlocked) {
				incognitoBlocked = true;
				HttpServerService.showIncognitoBlock();
				incognitoTimer.schedule(new IncognitoResetTask(this), INCOGNITO_RESET_MILLIS);
			}
			return;
		}

		String url = null;
		if (line.contains(strings.getStartingActivity()) && line.contains(strings.getDataPrefix())) {
			url = line.substring(line.indexOf(strings.getDataPrefix()) + strings.getDataPrefix().length()).split("[\\s}]")[0];
		} else if (line.contains(strings.getBrowserPageLoaded()) && line.contains("[")) {
			url = line.substring(line.indexOf('[') + 1).split("[,\\]]")[0];
		}
		if (enabled && url != null && url.startsWith("http") && !url.equals(manager.filterUrl(this, url))) {
			startScreen(new Intent(this, BlockWebsite.class));
			manager.addAlertSite(url);
		}

		if (manager.isProgramControl() && (line.contains(strings.getStartProcess()) || line.contains(strings.getAmProcStart()))) {
			for (Object item : strings.getItems()) {
				BlockedAppEntry app = (BlockedAppEntry) item;
				if (line.contains(app.packageName)) {
					startScreen(new Intent(this, BlockApplication.class)
							.putExtra("com.zenrivio.android.familyprotection.BlockedAppName", app.packageName));
					break;
				}
			}
		}

		if ((line.contains(strings.getDeleteAction()) || line.contains(strings.getUninstallerActivity()))
				&& line.contains(getPackageName()) && !BlockUninstall.deauthorized) {
			startScreen(new Intent(this, BlockUninstall.class));
		}

		if (line.contains(strings.getStartingActivity())
				&& (line.contains(strings.getSettingsActivity()) || line.contains(strings.getSettingsAction()))) {
			String browserPackage = strings.getBrowserActivity().split("/")[0];
			if (line.contains(browserPackage) && !BlockBrowserSettings.deauthorized) {
				startScreen(new Intent(this, BlockBrowserSettings.class)
						.putExtra("com.zenrivio.android.familyprotection.ShouldKillBrowser", true));
			} else if (!BlockAppManagement.deauthorized) {
				startScreen(new Intent(this, BlockAppManagement.class));
			}
		}
	}

	private void startScreen(Intent screen) {
		screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		pendingIntent = screen;
		startActivity(screen);
	}

	/**
	 * @return the block screen last started, or null
	 */
	public Intent getPendingIntent() {
		return pendingIntent;
	}

	/**
	 * Opens the url in the browser while blocking is enabled.
	 */
	public void blockSite(Context context, String url) {
		if (enabled) {
			SystemInfo.openInBrowser(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		}
	}

	void resetIncognitoFlag() {
		incognitoBlocked = false;
	}

	/**
	 * Forgets the client known by the hash; the watchdog's connection passes null when the
	 * watchdog goes away.
	 */
	void unregisterHash(String hash) {
		Logger.logDebug("Unregistered client: " + hash);
	}

	/**
	 * Posts each reminder that is due, at most once a day each.
	 */
	private void checkReminders() {
		SharedPreferences appData = getSharedPreferences(PreferenceKey.KEY_APPLICATION_INFO.toString(), Context.MODE_PRIVATE);
		NotificationManager notifications = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		PolicyManager manager = PolicyManager.getInstance();

		if (!appData.getBoolean(PreferenceKey.KEY_ACTIVATED.toString(), false)
				&& isNagDue(appData, PreferenceKey.KEY_ACTIVATION_LAST_NAG_TIME)) {
			notifications.notify(ReminderId.ACTIVATION_REMINDER_ID.reminderId,
					new ActivationReminderNotification(this, getString(R.string.activation_notification_title)));
		}

		if (manager.isSubscriptionExpireShow() && isNagDue(appData, PreferenceKey.KEY_EXPIRATION_LAST_NAG_TIME)) {
			AccountSettings account = new AccountSettings();
			account.setContext(getApplicationContext());
			account.setDaysRemaining(manager.getSubscriptionDays());
			account.setReady(manager.isTrial());
			account.setDeviceId(manager.getUserSession().getFlexPkgId());
			account.setUserId(manager.getUserSession().getAccountName());
			account.setUserName(manager.getUserSession().getAccountName());
			notifications.notify(ReminderId.EXPIRATION_REMINDER_ID.reminderId, new ExpirationNotification(account));
		}

		if (SubscriptionType.MAA.name().equals(appData.getString(PreferenceKey.KEY_SUBSCRIPTION_TYPE.toString(), ""))
				&& !appData.getBoolean(PreferenceKey.KEY_HAS_SEEN_MAA_PRODUCTS.toString(), false)
				&& isNagDue(appData, PreferenceKey.KEY_MAA_PRODUCTS_LAST_NAG_TIME)) {
			notifications.notify(ReminderId.ALL_ACCESS_PRODUCTS_REMINDER_ID.reminderId,
					new AllAccessProductsNotification(this, getString(R.string.maa_notification_title)));
		}
	}

	private static boolean isNagDue(SharedPreferences appData, PreferenceKey key) {
		ExpirationTracker tracker = new ExpirationTracker(appData, key.toString());
		if (!tracker.isExpired()) {
			return false;
		}
		tracker.save();
		return true;
	}
}
