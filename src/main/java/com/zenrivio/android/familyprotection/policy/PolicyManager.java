/*
 * Holds the app's filtering policy as one shared instance. It downloads login settings, per-user
 * site lists and device event strings from a web service into local files, then reads those files
 * back and parses the pipe-delimited responses into its fields. Each download falls back to the
 * last stored file when the network is missing or the download throws, so parsing always runs on
 * whatever the file holds. filterUrl checks the allow and block lists built by parseUserSiteLists
 * before deferring to the website filter. getPolicy returns the event strings that parseAppPolicy
 * swaps in whole. fetchPolicySettings fills the credentials and version numbers that the refresh
 * methods send and compare, so it should run first.
 */
package com.zenrivio.android.familyprotection.policy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.zenrivio.android.familyprotection.policy.model.Credentials;
import com.zenrivio.android.familyprotection.policy.model.PreferenceKey;
import com.zenrivio.android.familyprotection.policy.model.RequestParameter;
import com.zenrivio.android.util.HttpUtils;
import com.zenrivio.android.util.Logger;
import com.zenrivio.android.util.StringUtils;
import com.zenrivio.android.util.SystemInfo;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class PolicyManager {
	
	/**
	 * Created lazily by getInstance and then shared by every caller.
	 */
	private static PolicyManager instance = null;

	/**
	 * Server, port and backup come from the policy settings response; swapAgencyBackup exchanges
	 * the server and backup values in place.
	 */
	private String agencyServer = "";
	private String agencyPort = "443";
	private String agencyBackup = "";
	/**
	 * True while agencyServer holds the value that was the backup before the last swap.
	 */
	private boolean usingBackupServer = false;
	/**
	 * Credentials sent by buildRequestParams on every request; parsePolicySettings fills the
	 * account name, password and session id.
	 */
	private Credentials userSession = new Credentials();
	/**
	 * Allow and block lists that parseUserSiteLists replaces and matchUrl reads.
	 */
	private PatternList siteLists;
	/**
	 * Kept in reversed order, as parsePolicySettings stores it; getCatmask returns it unchanged.
	 */
	private String catmask = "";
	
	
	/**
	 * Versions reported by the server; 0 means none was reported, which forces a download in
	 * refreshUserPreferences and refreshLogStrings.
	 */
	private int localOverridesVersion = 0;
	private int androidStringsVersion = 0;

	private boolean blockingEnabled = true;
	private boolean programControlEnabled = true;
	private String adminUser = "";
	
	private boolean isTrial = false;
	private boolean subscriptionExpireShow = false;
	/**
	 * Stays -1 until a response carries subscriptiondays.
	 */
	private int subscriptionDays = -1;
	private String subscriptionRenewalUrl = "";
	
	//site filter consulted when the user's own site lists give no match
	private WebsiteFilter websiteFilter = new WebsiteFilter();
	
	/**
	 * Holds the current BrowserEventStrings; parseAppPolicy replaces the whole object, so a reader
	 * on another thread sees either the old policy or the new one, never a half-filled one.
	 */
	private AtomicReference policyRef = new AtomicReference();
	/**
	 * Holds the AlertManager built when a policy response sets alertflag to Y; it stays empty
	 * until then, and addAlertSite ignores URLs while it is empty.
	 */
	private AtomicReference alertManagerRef = new AtomicReference();
	
	
	/**
	 * Seeds a default policy using the browser activity from SystemInfo, so getPolicy never
	 * returns null before any event strings are downloaded.
	 */
	private PolicyManager(){
		policyRef.set(new BrowserEventStrings());
		((BrowserEventStrings)policyRef.get()).setBrowserActivity(SystemInfo.getBrowserActivity());
			
		siteLists = new PatternList("*.vendor.example");
	}
	
	/**
	 * singleton instance getter for PolicyManager
	 * not thread safe
	 * @return PolicyManager instance
	 */
	public static PolicyManager getInstance(){
		if(instance == null){
			instance = new PolicyManager();
		}
		
		return instance;
	}
	
	
	/**
	 * Returns a salted MD5 hex digest of the account ID, trimmed to 29 characters. The ID bytes
	 * and a fixed salt string are hashed together, the hex is padded to 32 characters, and
	 * substring(1, 30) then drops the first character and the last two. If the digest fails, the
	 * result stays empty and is returned as is. A null ID throws IllegalArgumentException.
	 */
	public static String hashAccountId(String accountId) {
		if(accountId == null){
			throw new IllegalArgumentException("AccountID cannot be null.");
		}
		
		String result = "";
		
		try{		
			MessageDigest mdEnc = MessageDigest.getInstance("MD5");
			mdEnc.reset();
			mdEnc.update(accountId.getBytes());
			mdEnc.update("HASH_SALT_PLACEHOLDER".getBytes());
			// Signum 1 keeps the digest positive, so toString(16) never yields a minus sign.
			// Leading zero nibbles are lost, though: a digest starting with byte 0x0a gives only
			// 31 characters.
			result = new BigInteger(1, mdEnc.digest()).toString(16);

			// Restores the dropped leading zeros so that the trim below always cuts a 32-character
			// string.
			while(result.length() < 32){
				result = "0" + result;
			}
		}catch(Exception ex){
			Logger.logDebug("Unsupported encoding when building hash.");
		}
		
		
		// The length guard keeps substring from throwing on the empty result of a failed digest.
		if((result != null) && (result.length() > 4)){
			result = result.substring(1, result.length()-2);
		}
		
		return result;
	}
	
	//data has the form |key|value|key|value...; the first split entry is skipped
	private boolean parsePolicySettings(String data, Context context){
		boolean result = true;	
		// A leading pipe yields an empty first element, which is why pairing starts at index 1.
		String[] properties = data.split("\\|");
		
		
		// An empty string splits into one empty element, so an empty or missing settings file
		// passes this check, adds no pairs and leaves result true with every field unchanged.
		if((properties == null) || (properties.length == 0)){
			result = false;
		}else{

			HashMap dataPairs = new HashMap();

			// Odd indexes are keys and the following even indexes are values. For example,
			// "|user|u1|sid|42" splits into ["", "user", "u1", "sid", "42"], giving user→u1 and
			// sid→42. A later duplicate key overwrites an earlier one.
			for(int i = 1; i < properties.length; i+=2){
				//split drops a last value that is empty
				dataPairs.put(properties[i], (i + 1 < properties.length) ? properties[i+1] : "");
			}


			if(dataPairs.containsKey("agencyserver")){
				this.agencyServer = (String) dataPairs.get("agencyserver");
				// The port and backup are read only when agencyserver is present; if either key is
				// then absent, get returns null and the field becomes null.
				this.agencyPort = (String) dataPairs.get("agencyport");
				this.agencyBackup = (String) dataPairs.get("agencybackup");
			}

			if(dataPairs.containsKey("user")){
				this.userSession.setAccountName((String) dataPairs.get("user"));
				this.userSession.setPassword((String) dataPairs.get("password"));
			}
			
			String tempCatmask = (String) dataPairs.get("catmask");
			if(tempCatmask != null){
				// The mask is stored reversed; for example, "abc" is stored as "cba".
				StringBuilder sb = new StringBuilder(tempCatmask);
				sb.reverse();
				this.catmask = sb.toString();
			}
			
			if(dataPairs.containsKey("localoverridesver")){
				// A non-numeric value makes parseInt throw NumberFormatException, which is not
				// caught here and leaves the method part way through, with earlier fields already
				// updated.
				this.localOverridesVersion = Integer.parseInt((String) dataPairs.get("localoverridesver"));
			}
			
			if(dataPairs.containsKey("androidstringsver")){
				this.androidStringsVersion = Integer.parseInt((String) dataPairs.get("androidstringsver"));
			}

			if(dataPairs.containsKey("sid")){
				this.userSession.setSessionId((String) dataPairs.get("sid"));
			}
			
			if(dataPairs.containsKey("adminuser")){
				this.adminUser = (String) dataPairs.get("adminuser");
			}
			
			if(dataPairs.containsKey("blocking")){
				// Blocking turns off only for "N" in either case; any other value, including an
				// empty one, turns it on.
				this.blockingEnabled = (("N".compareToIgnoreCase((String) dataPairs.get("blocking"))) != 0);
			}
			
			if(dataPairs.containsKey("programcontrol")){
				this.programControlEnabled = (("N".compareToIgnoreCase((String) dataPairs.get("programcontrol"))) != 0);
			}
			
			
			if(dataPairs.containsKey("istrial")){
				// The opposite default from blocking: the trial flag is set only for "Y" in either
				// case, and every other value clears it.
				this.isTrial = (("Y".compareToIgnoreCase((String) dataPairs.get("istrial"))) == 0);
			}
			
			if(dataPairs.containsKey("subscriptionexpireshow")){
				this.subscriptionExpireShow = (("Y".compareToIgnoreCase((String) dataPairs.get("subscriptionexpireshow"))) == 0);
			}
			
			if(dataPairs.containsKey("subscriptiondays")){
				String temp = (String) dataPairs.get("subscriptiondays");
				if(temp != null){
					this.subscriptionDays = Integer.parseInt(temp);
				}
				
				
			}

			if(dataPairs.containsKey("subscriptionrenewalurl")){
				this.subscriptionRenewalUrl = (String) dataPairs.get("subscriptionrenewalurl");
			}
			
			// The alert manager is rebuilt only when alertflag is Y, all three alert keys are
			// present, and alertmin and alertsites are non-empty. In every other case the existing
			// manager stays in place.
			if(dataPairs.containsKey("alertflag")){
				if(((String) dataPairs.get("alertflag")).compareToIgnoreCase("Y") == 0){
					if(dataPairs.containsKey("alertmin") && dataPairs.containsKey("alertsites") && dataPairs.containsKey("alertmask")){

						String timeVal = (String) dataPairs.get("alertmin");
						String urlCount = (String) dataPairs.get("alertsites");

						if((timeVal.length() > 0) && (urlCount.length() > 0)){
							String mask = (String) dataPairs.get("alertmask");
							if(mask != null){
								try{
									// Both numbers are parsed before the old manager is shut down,
									// so a bad value such as "ten" is caught below and leaves the
									// previous manager running.
									int timeMinutes = Integer.parseInt(timeVal);
									int maxUrlCount = Integer.parseInt(urlCount);
									AlertManager alertManager = ((AlertManager)alertManagerRef.get());
									if(alertManager != null){ alertManager.shutdown(); }
									alertManagerRef.set(new AlertManager(context, mask, timeMinutes, maxUrlCount));
								}catch(Exception ex){
									Logger.logError("Unable to set alert manager, policy values invalid/corrupt [alertmin;alertsites;alertmask] :[");
								}
							}
						}  
					}
				}
			}
		}

		return result;
	}

	
	/**
	 * Reads the contents of the file specified and converts it to a string
	 * @param context - Activity context represents the application environment.
	 * @param filespec - Name of the file to read.
	 * @return String representing the contents of the supplied filename or an empty String if the file does not exist.
	 */
	private String readFileContents(Context context, String filespec){
		// Lines are appended without separators, so line breaks in the file are lost. A missing
		// file makes openFileInput throw FileNotFoundException, an IOException, which is caught,
		// and the method then returns an empty string.
		StringBuilder result = new StringBuilder();
		FileInputStream fstr = null;
		BufferedReader reader = null;
		String data = null;
		
		try{
			fstr = context.openFileInput(filespec);		
			reader = new BufferedReader(new InputStreamReader(fstr));	 
	
			while ((data = reader.readLine()) != null) {
				result.append(data);
			}
			
		}catch(IOException ioex){
			ioex.printStackTrace();
		}finally{
    		
            if (reader != null) try { reader.close(); } catch (Exception ex) {}
            if (fstr != null) try { fstr.close(); } catch (IOException io) {}
            
        }
		
		
		return result.toString();
	}
	
	
	/**
	 * Returns the preferences version saved by refreshUserPreferences after its last successful
	 * download, or 0 if none was ever saved.
	 */
	private int getPreferencesVersion(Context context){
		int prefsVersion = 0;
		
		
		
		SharedPreferences appData = context.getSharedPreferences(PreferenceKey.KEY_APPLICATION_INFO.toString(), Context.MODE_PRIVATE);
		if(appData != null){
			prefsVersion = appData.getInt(PreferenceKey.KEY_PREFERENCES_VERSION.toString(), 0);
		}
		
		return prefsVersion;
	}
	
	
	/**
	 * Returns the log strings version saved by refreshLogStrings, or 0 if none was saved; it uses
	 * the same application info preferences as getPreferencesVersion.
	 */
	private int getLogStringsVersion(Context context){
		int prefsVersion = 0;
		
		
		
		SharedPreferences appData = context.getSharedPreferences(PreferenceKey.KEY_APPLICATION_INFO.toString(), Context.MODE_PRIVATE);
		if(appData != null){
			prefsVersion = appData.getInt(PreferenceKey.KEY_LOG_STRINGS_VERSION.toString(), 0);
		}
		
		return prefsVersion;
	}
	
	
	/**
	 * Utility method for filtering urls. The user's site lists are checked first; when they give no match,
	 * the site filter decides which page should be returned.
	 * @param context - Activity context represents the application environment.
	 * @param url - URL string to check.
	 * @return java.lang.String representing which web page should be returned
	 */
	public String filterUrl(Context context, String url){
		
		
		// URLs already on the block page host are returned unchanged, so the block page itself is
		// never filtered again. A null url throws NullPointerException here.
		if(!url.startsWith("http://blocked.kidsafe.example")){
			long start = SystemClock.uptimeMillis();		
			String match = matchUrl(url);
			Logger.logDebug("matchUserPreferenceList result: " + match);


			// An empty match means that neither user list matched, or that matchUrl failed, so the
			// website filter decides.
			if (StringUtils.isNullOrEmpty(match)){
				match = websiteFilter.filterUrl(context, url);
			}

			long end = SystemClock.uptimeMillis() - start;
			Logger.logVerbose("Filter URL - " + end + " ms.");

			// The result replaces url: the original URL when an allow entry matched, the block
			// page when a deny entry matched, and otherwise whatever the website filter returned.
			url = match;
		}
	    
	    
	    return url;
	}
	
	
	/**
	 * Retrieves all of the app specific and device specific data.
	 * @param context - Activity context represents the application environment.
	 * @return Map representing RequestParameter name string as key and specific identifying data as a String. 
	 */
	public HashMap buildRequestParams(Context context){
		
		// Keys are RequestParameter names, and buildQueryString turns every value into a string
		// with String.valueOf.
		HashMap params = new HashMap();
		
		params.put(RequestParameter.user.name(), userSession.getAccountName());
	    params.put(RequestParameter.password.name(), userSession.getPassword());
	    
	    params.put(RequestParameter.product_code.name(), "MFPA");
	    params.put(RequestParameter.os.name(), "android");
	    params.put(RequestParameter.osver.name(), RequestParameter.ANDROID_PLATFORM);
	    
	    params.put(RequestParameter.appver.name(), "1.0.0");
	    params.put(RequestParameter.loc.name(), Locale.getDefault().toString());
	    
	    params.put(RequestParameter.affid.name(), userSession.getAffid());
	    params.put(RequestParameter.culture.name(), SystemInfo.getLocaleTag());
	    params.put(RequestParameter.lang.name(), SystemInfo.getLocaleTag());
	    
	    // Whole seconds since the epoch; for example, 1234567890123 ms becomes "1234567890".
	    Long timeStamp = System.currentTimeMillis() / 1000;            
	    params.put(RequestParameter.device_time.name(), Long.toString(timeStamp));

	    // Optional session fields are added only when non-empty, so the request leaves them out
	    // rather than sending blank values.
	    if (!StringUtils.isNullOrEmpty(userSession.getSessionId())){
	    	params.put(RequestParameter.sid.name(), userSession.getSessionId()); 
	    }
	    
	    
	    if(!StringUtils.isNullOrEmpty(userSession.getEbizClientId())){
	    	params.put(RequestParameter.ebiz_client_id.name(), userSession.getEbizClientId());
	    }
	    
	    if(!StringUtils.isNullOrEmpty(userSession.getFlexPkgId())){
	    	params.put(RequestParameter.flex_pkg_id.name(), userSession.getFlexPkgId());
	    }
		
	    
	    // If DeviceInfo fails, the error is logged and the map is returned without the four device
	    // keys, so callers still get the account and app fields.
	    try{
	    	DeviceInfo ident = DeviceInfo.getInstance(context);
	    	params.put(RequestParameter.hardware_id.name(), ident.deviceKey);
	    	params.put(RequestParameter.software_id.name(), ident.hashedId);
	    	params.put(RequestParameter.device_name.name(), ident.deviceName);
	    	params.put(RequestParameter.device_type.name(), Integer.toString(ident.deviceType));
	    }catch(Exception ex){
	    	Logger.logException("Unable to instantiate DeviceInfo, device params not added", ex);
	    }
	    
	    return params;
	}
	
	
	/**
	 * The login response is written to PolicySettings.txt and then read back from that file. With
	 * no network, or when the download throws, the previously stored file is parsed instead. If no
	 * file exists, parsing an empty string returns true and changes nothing.
	 */
	public boolean fetchPolicySettings(Context context, Credentials userSession){
		String filespec = "PolicySettings.txt";
		
		if(HttpUtils.isNetworkAvailable(context)){ //only try to download PolicySettings if the network is available
			HashMap params = buildRequestParams(context);
			String webservice = "https://api.kidsafe.example/1_0/commando.php?command=login";

			try{
				Logger.logDebug("Attempting to download and store policy settings.");
				HttpUtils.writeFormToFile(context, webservice, params, filespec, null);
			}catch(Exception ioex){
				Logger.logException("Error while attempting to download/write policy settings from: " + webservice, ioex);
			}
		}else{
			Logger.logDebug("Network not available while attempting to download policy settings, defaultung to file: " + filespec);
		}
		
		String data = readFileContents(context, filespec);

		return parsePolicySettings(data, context);
	}
	
	

	
	public boolean refreshUserPreferences(Context context, Credentials session, boolean forceDownload){
		if(session == null){
			throw new IllegalArgumentException("UserSession object cannot be null.");
		}
		
		String userName = session.getAccountName();
		// Each account has its own file; for example, account "kid1" uses
		// "kid1PreferencesList.txt".
		String filespec = userName + "PreferencesList.txt";
		
		// A download happens when it is forced, when the server reported no version, or when the
		// server version is newer than the one last stored. For example, stored 3 and reported 5
		// downloads, while stored 5 and reported 5 reuses the file.
		if(forceDownload || (localOverridesVersion == 0) ||
				(localOverridesVersion > getPreferencesVersion(context))){ 
			
			Logger.logDebug("Local overrides need refreshed...");
			
			if(HttpUtils.isNetworkAvailable(context)){ //only try to download the preferences if the network is available
				HashMap params = buildRequestParams(context);
				String webservice = "https://api.kidsafe.example/1_0/commando.php?command=getuserprefs";

				try{
					Logger.logDebug("Attempting to download and store user preferences.");
					HttpUtils.writeFormToFile(context, webservice, params, filespec, "&%#");
					
					// The stored version advances only after writeFormToFile returns without
					// throwing, so a failed download is tried again on the next refresh.
					if(localOverridesVersion > 0){
						
						SharedPreferences.Editor editAppData = context.getSharedPreferences(PreferenceKey.KEY_APPLICATION_INFO.toString(), Context.MODE_PRIVATE).edit();
						editAppData.putInt(PreferenceKey.KEY_PREFERENCES_VERSION.toString(), localOverridesVersion);
						editAppData.commit();
						
						Logger.logDebug("Updating last known good preferences version: " + localOverridesVersion);
					}
				}catch(Exception ioex){
					Logger.logException("Error while attempting to download/write preferences from: " + webservice, ioex);
				}
			}else{
				Logger.logDebug("Network not available while attempting to download user preferences, " +
						"defaultung to file: PreferencesList.txt");
			}
		}
		
		String data = readFileContents(context, filespec);
		Logger.logDebug(data);
		
		return parseUserSiteLists(data);
	}

	
	/**
	 * Each call starts a new thread that works on the shared userSession object. The return value
	 * is always true and says nothing about whether the refresh succeeded.
	 */
	public boolean refreshPolicyAsync(Context context, boolean forceDownload) {
		Logger.logVerbose("Updating policy and preferences for user.");

		Runnable refreshTask = new PolicyUpdateTask(this, context, userSession, forceDownload);
		Thread t = new Thread(refreshTask, "PolicyRefreshThread");
		t.start();

		return true;
	}
	
	public String getAgencyServer(){
		return this.agencyServer;
	}
	
	/**
	 * The count ensures that "&" goes only between entries; for example, three entries give
	 * "a=1&b=2&c=3". The order of the parameters follows the HashMap's iteration order, which is
	 * not fixed.
	 */
	public String buildQueryString(Context context){
		HashMap params = buildRequestParams(context);
		StringBuilder result = new StringBuilder();
		
		Set s = params.entrySet();
		int count = s.size();
		
		for(Object obj : s){
			Map.Entry singleEntry = (Map.Entry) obj;
			count--;
			try{
				result.append((String)singleEntry.getKey()).append("=").append(URLEncoder.encode(String.valueOf(singleEntry.getValue()), "UTF-8"));
			}catch(UnsupportedEncodingException ex){
				Logger.logException("Unable to encode query parameter: " + singleEntry.getKey(), ex);
			}
			
			if(count > 0){
				result.append("&");
			}
		}
		
		return result.toString();
	}
	
	/**
	 * Uses the same version check as refreshUserPreferences, but against the stored log strings
	 * version. The downloaded strings are passed to parseAppPolicy.
	 */
	public boolean refreshLogStrings(Context context, Credentials session, boolean forceDownload){
		String filespec = "StringSettings.txt";
		
		if(forceDownload || (androidStringsVersion == 0) || 
				(androidStringsVersion > getLogStringsVersion(context))){ 
			
			Logger.logDebug("Log parsing strings need refreshed...");
			
			// The parameters are built before the network check, so DeviceInfo is queried even
			// when no download follows.
			HashMap params = buildRequestParams(context);
			String webservice = "https://api.kidsafe.example/1_0/commando.php?command=getandroidstrings";

			if(HttpUtils.isNetworkAvailable(context)){ //only try to download the parsing strings if the network is available
				try{
					Logger.logDebug("Attempting to download and store parsing strings.");
					HttpUtils.writeFormToFile(context, webservice, params, filespec, "&%#");
					
					if(androidStringsVersion > 0){
						
						SharedPreferences.Editor editAppData = context.getSharedPreferences(PreferenceKey.KEY_APPLICATION_INFO.toString(), Context.MODE_PRIVATE).edit();
						editAppData.putInt(PreferenceKey.KEY_LOG_STRINGS_VERSION.toString(), androidStringsVersion);
						editAppData.commit();
						
						Logger.logDebug("Updating last known good log parsing strings version: " + androidStringsVersion);
					}
				}catch(Exception ioex){
					Logger.logException("Error while attempting to download parsing strings from: " + webservice, ioex);
				}
			}else{
				Logger.logDebug("Network not available while attempting to download parsing strings," +
						" defaultung to file: " + filespec);
			}
		}
		
		String data = readFileContents(context, filespec);
		Logger.logDebug(data);
		
		return parseAppPolicy(data);
	}

	
	
	/**
	 * Expects a "response" component whose value starts with "+" and a "data" component whose
	 * value holds "[soallows]", "[sodenies]" and "[emailaccounts]" markers in that order. If the
	 * failed response comes before the data, the loop stops and returns false without touching the
	 * lists.
	 */
	public boolean parseUserSiteLists(String data){
		
		boolean processedOk = true;
		
		String[] components = data.split("\\|");
		ArrayList allowed = new ArrayList();
		ArrayList blocked = new ArrayList();
		String userName = userSession.getAccountName();
		
		for(int i=1; i<components.length; i++){
			
			if(components[i].equals("response")){
				if(!components[i+1].startsWith("+")){
					processedOk = false;
					break;
				}
			}else if(components[i].equals("data")){
                String dataSet = components[i+1];
                
				// The offset 10 is the length of both "[soallows]" and "[sodenies]", so each set
				// starts just after its marker and ends at the next marker.
				String allowSet = dataSet.substring((dataSet.indexOf( "[soallows]" ) + 10), dataSet.indexOf( "[sodenies]" ));
                String denySet = dataSet.substring(dataSet.indexOf( "[sodenies]" ) + 10, dataSet.indexOf( "[emailaccounts]" ));
				

                if(!StringUtils.isNullOrEmpty(allowSet)){
                	// Entries are separated by "&%#", and the empty piece before the first
                	// separator is skipped by starting at x=1. Each entry is "account,pattern" and
                	// is kept when its account matches the current user, ignoring case, or is "*".
                	// For example, "&%#kid1,p1&%#*,p2&%#kid2,p3" gives [p1, p2] for user KID1.
                	String[] allowed_items = allowSet.split("&%#");
                	
                	for (int x=1; x<allowed_items.length; x++){
                		if(allowed_items[x].toLowerCase().startsWith(userName.toLowerCase() + ",") || allowed_items[x].startsWith("*,")){
                			String[] person_data = allowed_items[x].split("\\,");
                			allowed.add(person_data[1]);
                		}
                	}
                }
                // setAllowed runs even when no entries were kept, so an empty set clears the allow
                // list; the same holds for the block list below.
                siteLists.setAllowed(allowed);
                

                if(!StringUtils.isNullOrEmpty(denySet)){
                	String[] denied_items = denySet.split("&%#");
                	
                	for (int x=1; x<denied_items.length; x++){
                		if(denied_items[x].toLowerCase().startsWith(userName.toLowerCase() + ",") || denied_items[x].startsWith("*,")){
                			String[] person_data = denied_items[x].split("\\,");
                			blocked.add(person_data[1]);
                		}
                	}
                }
                siteLists.setBlocked(blocked);

			}
		}
		
		return processedOk;
		
	}


	public String getAgencyPort() {
		return this.agencyPort;
	}
	
	/**
	 * Starts from a fresh BrowserEventStrings seeded with the SystemInfo browser activity and
	 * overrides it from the response. The object is published only at the end, so readers never
	 * see it half filled.
	 */
	public boolean parseAppPolicy(String data) {
		boolean processedOk = true;

		String[] components = data.split("\\|");
		ArrayList applicationList = new ArrayList();
		BrowserEventStrings eventStrings = new BrowserEventStrings();
		
		eventStrings.setBrowserActivity(SystemInfo.getBrowserActivity());	
		
		for (int i = 1; i < components.length; i++) {

			if (components[i].equals("response")) {
				// Returning here skips the policyRef.set at the end.
				if (!components[i + 1].startsWith("+")) {
					//a failed response leaves the current policy in place
					processedOk = false;
					return processedOk;
				}
			}else if(components[i].equals("data")) {
                 String dataSet = components[i+1];

                 // The offset 9 is the length of "[android]" and 13 is the length of
                 // "[androidapps]"; the app set runs to the end of the data.
                 String androidSet = dataSet.substring((dataSet.indexOf("[android]") + 9), dataSet.indexOf("[androidapps]"));
                 String androidAppSet = dataSet.substring(dataSet.indexOf("[androidapps]") + 13);

                 if(!androidSet.equals("")){
                	 String[] all_items = androidSet.split("&%#");
                 
					 for (int x=1; x<all_items.length; x++){
               
						 // Each item is "key^value", and the value is everything after the first
						 // '^'. Keys not listed below are ignored.
						 String keyString =  all_items[x].substring(0, all_items[x].indexOf('^'));
						 String data_items = all_items[x].substring(all_items[x].indexOf('^')+ 1);
               
						 if ("browser".equals(keyString)){
							 eventStrings.setBrowserActivity(data_items);
						 }else if("packageinstaller".equals(keyString)){
							 eventStrings.setUninstallerActivity(data_items);
						 }else if("browseablecategory".equals(keyString)){
							 eventStrings.setBrowsableCategory(data_items);
						 }else if("viewintent".equals(keyString)){
							 eventStrings.setViewAction(data_items);
						 }else if("urlparse".equals(keyString)){
							 eventStrings.setDataPrefix(data_items);
						 }else if("deleteintent".equals(keyString)){
							 eventStrings.setDeleteAction(data_items);
						 }else if("searchidentifier".equals(keyString)){
							 eventStrings.setSearchIntent(data_items);
						 }else if("searchquery".equals(keyString)){
							 eventStrings.setQueryPrefix(data_items);
						 }else if ("launchercategory".equals(keyString)){
							 eventStrings.setLauncherCategory(data_items);
						 }else if ("mainaction".equals(keyString)){ 
							 eventStrings.setMainAction(data_items);
						 }else if("startprocess".equals(keyString)){
							 eventStrings.setStartProcess(data_items);
						 }else if("startingactivity".equals(keyString)){
							 eventStrings.setStartingActivity(data_items);
						 }else if ("settingsidentifier".equals(keyString)){
							 eventStrings.setSettingsActivity(data_items);
						 }else if ("settingsaction".equals(keyString)){
							 eventStrings.setSettingsAction(data_items);
						 }else if ("unknownpermission".equals(keyString)){
							 eventStrings.setIgnorePermission(data_items);
						 }else if("settingsappdetails".equals(keyString)){
							 eventStrings.setAppDetailsAction(data_items);
						 }
					 }
                 }

                if(!androidAppSet.equals("")){
                	String[] all_items = androidAppSet.split("&%#");
              
                	for (int x=1; x<all_items.length; x++){
                		// Each item is split on commas, and the first two fields are passed to
                		// BlockedAppEntry in order.
                		String[] data_items = all_items[x].split("\\,");
                		BlockedAppEntry application = new BlockedAppEntry(data_items[0], data_items[1]);
                		applicationList.add(application);
                	}
                	// The list is set only when the app set is non-empty; otherwise the new object
                	// keeps whatever BrowserEventStrings holds by default.
                	eventStrings.setItems(applicationList);
                }
			}
		}

		// A response with no data component still replaces the policy with a fresh object whose
		// only value set here is the browser activity.
		policyRef.set(eventStrings);

		return processedOk;

	}
	
	/**
	 * Checks the user's allowed and blocked site lists for the supplied URL.
	 * @param url
	 * @return the URL when an allowed entry matches, the block page when a blocked entry matches,
	 * or an empty String otherwise
	 */
	public String matchUrl(String url){
		// The allow list is checked before the block list, and any allow match returns at once, so
		// an allowed entry wins over a matching block entry. A block match sets the block page and
		// stops the loop.
		String filteredUrl = "";
		String host = "";
		String urlSplitByDots = "";
		String domainName = "";
		String sub1 = "";
		String sub2 = "";
		String sub3 = "";
		
		Logger.logVerbose("Checking user site lists for match.");
		Logger.logDebug("Checking user site lists for match - " + url);
		
		if (!StringUtils.isNullOrEmpty(url)) {
			
			//take the iterators once so the whole match runs over the same lists
			ListIterator allowIterator = siteLists.allowedIterator();
			ListIterator denyIterator = siteLists.blockedIterator();
            
			try {
              
              //Check to see if host is an IP Address or URL//
              if(url.matches("^[\\d].*")){
                // A URL starting with a digit is compared as dotted numbers as it stands, and
                // host, domain and subdomain stay empty.
                urlSplitByDots = url;
              }else{
              //strip out the host from the URL//
            	  URL urlObject = new URL(url);
            	  host = urlObject.getHost();

            	  //remove www from the front of the URL//
            	  if(host.startsWith("www.")){
            		  host = host.replaceFirst("www.", "");
            	  }
            	  
            	  urlSplitByDots = host;

            	  String[] urlStringArray = urlSplitByDots.split("\\."); //host name labels

            	  //Extract domain and subdomain information of a host name (IP addresses leave them empty)//
            	  if (urlStringArray.length < 3){
            		  domainName = urlStringArray[0];
            	  }else if (urlStringArray.length == 3){
            		  domainName = urlStringArray[1];
            		  sub1 = urlStringArray[0];
            	  }else if (urlStringArray.length == 4){
            		  domainName = urlStringArray[2];
            		  sub1 = urlStringArray[1];
            		  sub2 = urlStringArray[0];
            	  }else if (urlStringArray.length == 5){
            		  domainName = urlStringArray[3];
            		  sub1 = urlStringArray[2];
            		  sub2 = urlStringArray[1];
            		  sub3 = urlStringArray[0];
            	  }
              }

              if(allowIterator != null){
            	  while(allowIterator.hasNext()){
                  //first check wildcard host entries
	                  String allowEntry = (String)allowIterator.next();
	                  // A wildcard entry such as "*.x.y" compares only its second label with
	                  // domainName. It therefore matches x at any subdomain depth and under any
	                  // top label, for example "p.q.x.y".
	                  if (allowEntry.startsWith("*") && allowEntry.matches("^[^\\d].*")){      //checks that the start of the URL is *  AND that it's not an ip  //
	                      //split the string into an array
	                      String[] entryStringArray = allowEntry.split("\\.");	                      
	                      String entryDomainName = entryStringArray[1];     //extract just the domain //

	                      if (domainName.compareTo(entryDomainName) == 0 ){
	                          filteredUrl = url;
	                          return filteredUrl;
	                      }
	                    //second check plain host names
	                  } else if (!allowEntry.startsWith("*") &&
	                             allowEntry.matches("^[^\\d].*")){    //make sure url does not start with *  -- cos we would have caught that already
	                      // Plain entries must match the domain and every subdomain label exactly,
	                      // so "m.x.y" allows "m.x.y" but not "n.x.y". Entries with two labels, or
	                      // with more than five, fall through without matching.
	                      String[] entryStringArray = allowEntry.split("\\.");
	                      if (entryStringArray.length == 3){
	                          String entryDomainName = entryStringArray[1];
	                          String entrysub1 = entryStringArray[0];             

	                          if (domainName.compareTo(entryDomainName) == 0 && sub1.equals(entrysub1)){
	                              filteredUrl = url;
	                              return filteredUrl;
	                          }
	                      } else if(entryStringArray.length == 4){
	                          String entryDomainName =  entryStringArray[2];
	                          String entrysub1 = entryStringArray[1];
	                          String entrysub2 = entryStringArray[0];

	                          if (domainName.compareTo(entryDomainName) == 0 && sub1.compareTo(entrysub1) == 0 && sub2.compareTo(entrysub2) == 0){
	                              filteredUrl = url;
	                              return filteredUrl;
	                          }
	                      } else if(entryStringArray.length == 5){
	                          String entryDomainName =  entryStringArray[3];
	                          String entrysub1 = entryStringArray[2];
	                          String entrysub2 = entryStringArray[1];
	                          String entrysub3 = entryStringArray[0];
	                          
	                          if (domainName.compareTo(entryDomainName) == 0 && sub1.compareTo(entrysub1) == 0 && sub2.compareTo(entrysub2) == 0 && sub3.compareTo(entrysub3) == 0){
	                              filteredUrl = url;
	                              return filteredUrl;
	                          }
	                      }
	                      //third check IP ranges ending in *
	                      //fourth check exact IP addresses
	                  } else if (allowEntry.endsWith("*") && allowEntry.matches("^[\\d].*")){
	                      String[] entryStringArray = allowEntry.split("\\.");
	                      String esub1 = entryStringArray[0];
	                      String esub2 = entryStringArray[1];
	                      String esub3 = entryStringArray[2];

	                      String[] urlStringArray2 = urlSplitByDots.split("\\.");

	                      if (esub1.equals(urlStringArray2[0]) && esub2.equals(urlStringArray2[1]) &&  esub3.equals(urlStringArray2[2])){
	                          filteredUrl = url;
	                          return filteredUrl;
	                      }
	                  } else if (allowEntry.matches("^[\\d].*") && allowEntry.contains("*")){
	
	                      String[] entryStringArray = allowEntry.split("\\.");   
	                      String[] urlStringArray2 = urlSplitByDots.split("\\.");

	                      //xxx.*.xxx.xxx
	                      if(entryStringArray[1].equals("*")){
	                          if ((entryStringArray[0].equals(urlStringArray2[0])) && (entryStringArray[2].equals(urlStringArray2[2])) && entryStringArray[3].equals(urlStringArray2[3])){
	                              filteredUrl = url;
	                              return filteredUrl;
	                          }
	                      }//xxx.xxx.*.xxx
	                       else if (entryStringArray[2].equals("*")){
	                          if ((entryStringArray[0].equals(urlStringArray2[0])) && (entryStringArray[1].equals(urlStringArray2[1])) && entryStringArray[3].equals(urlStringArray2[3])){
	                              filteredUrl = url;
	                              return filteredUrl;
	                          }
	                      }
	                  } else if(allowEntry.matches("^[\\d].*")){
	                	  	// Exact IP entries must match all four octets.
	                	  	String[] entryStringArray = allowEntry.split("\\.");
	                	  	String[] urlStringArray2 = urlSplitByDots.split("\\.");
	                	  	
	                	  	if(  (entryStringArray[0].equals(urlStringArray2[0]) ) &&
	                        	(entryStringArray[1].equals(urlStringArray2[1]))   &&
	                        	(entryStringArray[2].equals(urlStringArray2[2])   )&&
	                        	(entryStringArray[3].equals(urlStringArray2[3]))){
	                        	filteredUrl = url;
	                        	return filteredUrl;
	                        }
	                  }
            	  }
              }
              
			  if(denyIterator != null){
	            while(denyIterator.hasNext()){
	                  String denyEntry = (String)denyIterator.next();
	              
	                  //first check *.*.* (blocks everything)
                      if (denyEntry.equals("*.*.*")) {
                          filteredUrl = "http://blocked.kidsafe.example/m/default.php";
                          break;
	                  //Second check the domain name
                      } else if (denyEntry.startsWith("*") && denyEntry.matches("^[^\\d].*")){     //make sure you don't get addresses   
                          String [] entryStringArray = denyEntry.split("\\.");
                          String entryDomainName = entryStringArray[1];
	
                          if (domainName.compareTo(entryDomainName) == 0){
                              filteredUrl = "http://blocked.kidsafe.example/m/default.php";
                              break;
                          }
                      //third check IP ranges ending in *
                      //fourth check exact IP addresses
                      } else if(denyEntry.endsWith("*") && denyEntry.matches("^[\\d].*")){
                          String[] entryStringArray = denyEntry.split("\\.");
                          String esub1 = entryStringArray[0];
                          String esub2 = entryStringArray[1];
                          String esub3 = entryStringArray[2];

                          String[] urlStringArray2 = urlSplitByDots.split("\\.");

                          if (esub1.equals(urlStringArray2[0]) &&
                        		  esub2.equals(urlStringArray2[1]) &&
                        		  			  esub3.equals(urlStringArray2[2])){
                              filteredUrl = "http://blocked.kidsafe.example/m/default.php";
                              break;
                          }
                      } else if (denyEntry.matches("^[\\d].*") && denyEntry.contains("*")){
                    	  String[] entryStringArray = denyEntry.split("\\.");
                    	  String[] urlStringArray2 = urlSplitByDots.split("\\.");

                    	  //xxx.*.xxx.xxx
                    	  if (entryStringArray[1].equals("*")){
                    		  if (
                        		  (entryStringArray[0].equals(urlStringArray2[0])) &&
                        		  (entryStringArray[2].equals(urlStringArray2[2])) &&
                        		  				entryStringArray[3].equals(urlStringArray2[3]))
                        		  {
                        		  filteredUrl = "http://blocked.kidsafe.example/m/default.php";
                        		  break;
                        	  }
                    	  }
                    	  //xxx.xxx.*.xxx
                    	  else if (entryStringArray[2].equals("*")){
                    		  if (
                        		  (entryStringArray[0].equals(urlStringArray2[0])) &&
                        		  (entryStringArray[1].equals(urlStringArray2[1])) &&
                        		  							entryStringArray[3].equals(urlStringArray2[3]))
                        		  {
                        		  filteredUrl = "http://blocked.kidsafe.example/m/default.php";
                        		  break;
                        	  }
                    	  }
                      } else if (denyEntry.matches("^[\\d].*")){
                    	  String[] entryStringArray = denyEntry.split("\\.");
                    	  String[] urlStringArray2 = urlSplitByDots.split("\\.");

                    	  if(   
                        		  (entryStringArray[0].equals(urlStringArray2[0])) &&
                        		  (entryStringArray[1].equals(urlStringArray2[1])) &&
                        		  (entryStringArray[2].equals(urlStringArray2[2])) &&
                        		  (entryStringArray[3].equals(urlStringArray2[3])) )
                        		  {
                        		  filteredUrl = "http://blocked.kidsafe.example/m/default.php";
                        		  break;
                        	  }
                      } else if(domainName.compareTo(denyEntry.split("\\.")[1]) == 0){
                    	  filteredUrl = "http://blocked.kidsafe.example/m/default.php";
                          break;
                      }
                   }
			  }
			} catch (Exception e) {
				// Any exception, such as a MalformedURLException or an entry with too few labels,
				// ends the match with an empty result, so filterUrl hands the URL to the website
				// filter.
				e.printStackTrace();
			}

		}
		
		return filteredUrl;

	}
	
	
	
	/**
	 * Calls alternate. With server A and backup B, the first call makes the server B and the
	 * backup A and returns true. The second call returns false and moves nothing. The third call
	 * swaps back to server A and returns true.
	 */
	public boolean swapAgencyBackup(){
		
		if(usingBackupServer == false && agencyBackup != null && agencyBackup.length() > 0 ){
			usingBackupServer = true; 
			String tempAgencyServer = agencyServer;
			this.agencyServer = agencyBackup;
			this.agencyBackup = tempAgencyServer;
		}else{
			usingBackupServer = false;
		}
		
		return usingBackupServer;
	}
	

	public String getCatmask(){
		return catmask;
	}
	
	
	/**
	 * The URL is dropped when it is null or when no alert manager has been configured by a policy
	 * response.
	 */
	public void addAlertSite(String url){
		
		if(url != null){
			AlertManager manager = (AlertManager) alertManagerRef.get();
			if(manager != null){ manager.enqueueUrl(url); }
		}
	}
		
	
	/**
	 * Returns the live object, so later updates by parsePolicySettings are visible through it.
	 */
	public Credentials getUserSession(){
		return userSession;
	}
	
	
	public String getAdminUser(){
		return adminUser;
	}
	
	public boolean isBlocking(){
		return this.blockingEnabled;
	}
	
	public boolean isProgramControl(){
		return this.programControlEnabled;
	}

	public boolean isTrial() {
		return isTrial;
	}

	public boolean isSubscriptionExpireShow() {
		return subscriptionExpireShow;
	}

	public int getSubscriptionDays() {
		return subscriptionDays;
	}

	/**
	 * Returns the current snapshot, which a refresh thread may replace at any time through
	 * parseAppPolicy.
	 */
	public BrowserEventStrings getPolicy() {
		return (BrowserEventStrings) policyRef.get();
	}

}
