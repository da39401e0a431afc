/*
 * Constant names double as request parameter names, so name() gives the literal key, for example
 * flex_pkg_id.
 */
package com.zenrivio.android.familyprotection.policy.model;

import android.os.Build;

/***
 * Names of the values that Family Protection sends in HTTP requests to the server
 *
 */
public enum RequestParameter {
	user,
	product_code,
	mfpa,
	os,
	appver,
	osver,
	sid,
	username,
	password,
	affid,
	flex_pkg_id,
	subdate,
	urllist,
	lang,
	loc,
	culture,	
	imsi,
	id,	
	hardware_id,
	software_id,
	device_name,
	device_time,
	device_type,
	ebiz_client_id,
	accountid,	
	unknown;	
	
  /**
   * Built once at class load from the running SDK level, for example android-10.
   */
  public static final String ANDROID_PLATFORM = 
            "android-" + Build.VERSION.SDK_INT;
	
	/**
	 * A case-sensitive scan over all constants; null or unknown text gives false, while the text
	 * unknown gives true.
	 */
	public static boolean isDefined(String value) {	  	
		if (value != null) {
			RequestParameter[] values = RequestParameter.values();
			for (RequestParameter parameter : values) {				
				if (parameter.name().equals(value)) {
					return true;
				}				
			}
		}
		
		return false;
	}
}
