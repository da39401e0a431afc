package com.zenrivio.android.util;

import android.util.Log;

/**
 * Logging for Family Protection, over android.util.Log. Debug and verbose messages are written
 * only while debugEnabled is set.
 */
public class Logger {

	public static boolean debugEnabled = false;

	private static final String TAG = "FamilyProtection";

	public static void logDebug(String message) {
		logDebugTag(TAG, message);
	}

	public static void logDebugTag(String tag, String message) {
		if (debugEnabled) Log.d(tag, message);
	}

	public static void logVerbose(String message) {
		if (debugEnabled) Log.v(TAG, message);
	}

	public static void logInfo(String message) {
		Log.i(TAG, message);
	}

	public static void logError(String message) {
		logErrorTag(TAG, message);
	}

	public static void logErrorTag(String tag, String message) {
		Log.e(tag, String.valueOf(message));
	}

	public static void logException(String message, Throwable ex) {
		Log.e(TAG, message, ex);
	}
}
