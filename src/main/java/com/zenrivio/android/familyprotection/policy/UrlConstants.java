package com.zenrivio.android.familyprotection.policy;

public class UrlConstants {
	public static String defaultUrl = "https://secure.parentalfilter.example/m/default.php?";
	public static String existingUserUrl = "https://secure.parentalfilter.example/m/activate/existinguser.php?";	
}
