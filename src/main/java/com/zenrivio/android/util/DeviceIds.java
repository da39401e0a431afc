package com.zenrivio.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import com.zenrivio.android.familyprotection.policy.model.PreferenceKey;

import java.util.UUID;

public class DeviceIds {

	public static char toHexDigit(int value) {
		return Character.forDigit(value & 0x0F, 16);
	}

	/**
	 * A stable id for this installation: made once and kept in the application preferences.
	 */
	public static synchronized String getDeviceId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PreferenceKey.KEY_APPLICATION_INFO.toString(), Context.MODE_PRIVATE);
		String id = prefs.getString(PreferenceKey.KEY_UNIQUE_DEVICE_ID.toString(), null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString(PreferenceKey.KEY_UNIQUE_DEVICE_ID.toString(), id).commit();
		}
		return id;
	}

	public static boolean isTablet(Context context) {
		int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
