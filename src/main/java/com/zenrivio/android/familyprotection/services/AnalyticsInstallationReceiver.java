/*
 * Handles an install referrer broadcast by reading the "referrer" extra and collapsing several
 * percent-encoded characters. It then splits the referrer into key/value pairs and, if utm_content
 * holds JSON, stores its "iid" and "eula" values in the "AnalyticsInfo" preferences that the main
 * web view client reads. onReceive sets the context and referrer fields before calling
 * processReferrer, which depends on both.
 */
package com.zenrivio.android.familyprotection.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zenrivio.android.util.Logger;

import java.net.URLDecoder;
import java.util.HashMap;

import org.json.JSONObject;

public class AnalyticsInstallationReceiver extends BroadcastReceiver {
	
	private Context context;
	private String referrer;

	/**
	 * Splits on expressionDelimiter, then each expression on pairDelimiter. Expressions that yield
	 * an odd number of parts, such as a bare key, are skipped. Example:
	 * "utm_source=x&utm_medium=y" gives {utm_source=x, utm_medium=y}.
	 */
	private static HashMap parseQuery(String inQuery,String pairDelimiter, String expressionDelimiter)
	{
		HashMap map = new HashMap();  

	   String[] pairs = inQuery.split(expressionDelimiter);
	   for (String expression : pairs)
	   {
	      String[] kvpair = expression.split(pairDelimiter);
	      if (kvpair.length%2 == 0)
	      {
	    	  for(int i = 0; i<kvpair.length/2;i+=2) {	    	  		    
				map.put(kvpair[i], kvpair[i+1]);
	    	  }
	      }
	   }
	   return(map);
	}

	/**
	 * Proccesses the referrer string if found. This takes any relevant EULA accept information at this time.
	 */
	private void processReferrer() {
		boolean eulaAccepted = false;
		String iid = null;

		//handle multiple levels of encoding on these special characters.
		referrer = referrer.replace("%253A", ":");
		referrer = referrer.replace("%252F", "/");
		referrer = referrer.replace("%253B", ";");
		// The encoded '=' and '&' are restored before parseQuery runs, so pairs that arrive
		// encoded can still be split.
		referrer = referrer.replace("%3D", "=");
		referrer = referrer.replace("%26", "&");
		referrer = referrer.replace("%252C", ",");

		HashMap<String, String> dataFromReferrer = parseQuery(referrer, "=", "&");
		// With no usable pairs, the method returns before the preferences are cleared, so earlier
		// values survive.
		if (dataFromReferrer.size() < 1) {
			Logger.logErrorTag("AnalyticsInstallationReceiver", "Analytics data did not contain valid values.");
			return;
		}

		Logger.logDebugTag("AnalyticsInstallationReceiver", "Extracted utm_source:" + (dataFromReferrer.get("utm_source") != null ? dataFromReferrer.get("utm_source") : "null"));
		Logger.logDebugTag("AnalyticsInstallationReceiver", "Extracted utm_medium:" + (dataFromReferrer.get("utm_medium") != null ? dataFromReferrer.get("utm_medium") : "null"));
		Logger.logDebugTag("AnalyticsInstallationReceiver", "Extracted utm_content:" + (dataFromReferrer.get("utm_content") != null ? dataFromReferrer.get("utm_content") : "null"));
		Logger.logDebugTag("AnalyticsInstallationReceiver", "Extracted utm_campaign:" + (dataFromReferrer.get("utm_campaign") != null ? dataFromReferrer.get("utm_campaign") : "null"));

		SharedPreferences.Editor sharedPrefsEditor = this.context.getSharedPreferences("AnalyticsInfo", Context.MODE_PRIVATE).edit();
		// Clears every stored value, including a previous eula flag, so a referrer without valid
		// JSON content leaves eula unset, which reads as false.
		sharedPrefsEditor.clear().commit();

		String campaignContent = dataFromReferrer.get("utm_content");

		if (campaignContent != null) {
			
			//First handle the special case characters specific to our JSON data, then URL decode
			campaignContent = campaignContent.replace("%257B", "{");
			campaignContent = campaignContent.replace("%2522", "\"");
			campaignContent = campaignContent.replace("%257D", "}");

			//Having replaced some specific characters, run a URL Decode

			try {
					// If decoding fails, the partly replaced string is kept and JSON parsing is
					// still attempted.
					campaignContent = URLDecoder.decode(campaignContent,"UTF-8");
			} catch (Exception e) {
				Logger.logErrorTag("AnalyticsInstallationReceiver", "Unable to URL DECODE campaign content: " + campaignContent);
			}

			Logger.logDebugTag("AnalyticsInstallationReceiver", "Extracted content: " + campaignContent);

			try {
				JSONObject jsonObject = new JSONObject(campaignContent);
				// A missing iid stores an empty string. It is committed before eula is read, so
				// content such as {"iid":"7"} keeps iid "7" while the getInt failure leaves eula
				// unset.
				iid = jsonObject.optString("iid","");
				sharedPrefsEditor.putString("iid", iid).commit();
				eulaAccepted = (jsonObject.getInt("eula") == 1);
				sharedPrefsEditor.putBoolean("eula", eulaAccepted).commit();
				Logger.logDebugTag("AnalyticsInstallationReceiver", "Extracted json campaign content: " + jsonObject.toString());
			} catch (Exception ex) {
				Logger.logException("Invalid campain content json string, auto EULA acceptance not permitted; JSON string: " + campaignContent, ex);
			}
		}
	}
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
		this.context = context;
		
		Logger.logDebugTag("AnalyticsInstallationReceiver", "Recieved intent for analytics --> AUTO EULA ACCEPTANCE");

		Logger.logDebugTag("AnalyticsInstallationReceiver", "intent" + intent.toString());		
		Logger.logDebugTag("AnalyticsInstallationReceiver", "intent action: " + intent.getAction());
		Logger.logDebugTag("AnalyticsInstallationReceiver", "intent data string" + intent.getDataString());
		referrer = intent.getStringExtra("referrer");

		// Without a referrer extra, nothing is read or changed.
		if (referrer == null) {
			Logger.logDebug("Unable to find referrer in intent, auto EULA acceptance not permitted");
			return;
		}

		Logger.logDebugTag("AnalyticsInstallationReceiver", "intent referrer: " + intent.getStringExtra("referrer"));
        
		processReferrer();
	}
}
