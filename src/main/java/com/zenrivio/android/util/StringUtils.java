package com.zenrivio.android.util;

public class StringUtils {

	public static boolean isNullOrEmpty(String value) {
		return value == null || value.length() == 0;
	}

	public static String nullToEmpty(String value) {
		return value == null ? "" : value;
	}
}
