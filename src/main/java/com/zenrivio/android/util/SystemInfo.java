package com.zenrivio.android.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.util.Locale;

/**
 * Facts about the device that the app's parts share.
 */
public class SystemInfo {

	/** The stock browser, whose log lines the policy's strings describe. */
	private static final String BROWSER_ACTIVITY = "com.android.browser/.BrowserActivity";

	public static String getBrowserActivity() {
		return BROWSER_ACTIVITY;
	}

	/**
	 * @return the browser's package, or null when the browser activity names none
	 */
	public static String getBrowserPackage() {
		ComponentName browser = ComponentName.unflattenFromString(getBrowserActivity());
		return browser == null ? null : browser.getPackageName();
	}

	/**
	 * @return the default locale as a language tag, e.g. "en-US"
	 */
	public static String getLocaleTag() {
		Locale locale = Locale.getDefault();
		return StringUtils.isNullOrEmpty(locale.getCountry()) ? locale.getLanguage() : locale.getLanguage() + "-" + locale.getCountry();
	}

	/**
	 * Opens the intent's page in a browser of its own task.
	 */
	public static void openInBrowser(Context context, Intent intent) {
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * Reading other apps' log lines is what the filtering rests on; Android 2.2 is the oldest
	 * version the app is built for.
	 */
	public static boolean isSupportedOs() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}
}
