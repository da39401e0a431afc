package com.zenrivio.android.familyprotection.policy;

import android.content.SharedPreferences;

import com.zenrivio.android.util.Logger;

import java.util.Calendar;

public class ExpirationTracker {

	private int lastMonth, lastDay;
	private Integer day;
	private Integer month;
	private SharedPreferences prefs = null;
	private String key;
	
	public ExpirationTracker(SharedPreferences prefs, String key) {
		this.prefs = prefs;
		this.key = key;
		final Calendar cal = Calendar.getInstance();
		this.month = (cal.get(Calendar.MONTH) + 1);
		this.day = cal.get(Calendar.DAY_OF_MONTH);
		String lastNagTime = prefs.getString(key, formatDate(month, day-1));
		try {
			Logger.logDebug("Expiration LastNagTime = " + lastNagTime);
			String[] nagtime = lastNagTime.split("-");
			this.lastMonth = Integer.parseInt(nagtime[0]);
			this.lastDay = Integer.parseInt(nagtime[1]);
		} catch (Exception e) {
			this.lastMonth = month;
			this.lastDay = day;
		}
	}

	private String formatDate(Integer month, Integer day) {
		return month.toString()+"-"+day.toString();
	}

	public void saveString(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	public void saveBoolean(String key, boolean b) {
		prefs.edit().putBoolean(key, b).commit();
	}
	
	
	public boolean isExpired() {
		
		if (this.month > this.lastMonth) {
			return true;
			}
			if (this.month == this.lastMonth && this.day > this.lastDay) {
				return true;
			}
			return false;
		
	}
	
	public void save() {
		this.saveString(this.key, formatDate(this.month, this.day));
	}
}
