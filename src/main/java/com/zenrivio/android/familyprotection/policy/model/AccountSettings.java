/*
 * A mutable holder for one account's identifiers, ready and pending flags, remaining subscription
 * days, subscription type and an application context; fields are set one by one through setters,
 * with no validation.
 */
package com.zenrivio.android.familyprotection.policy.model;

import android.content.Context;

/**
 * Class which represents the user account settings
 *
 */
public class AccountSettings {	
	private String accountId;	
	private String deviceId;
	private String userId;	
	private String userName;
	private boolean ready;	
	private boolean pending;
	/**
	 * Defaults to 0, which isExpired treats as not expired.
	 */
	private int daysRemaining = 0;
	private Context context;
	/**
	 * Stays STANDALONE until setSubscriptionType is called.
	 */
	private SubscriptionType subscriptionType = SubscriptionType.STANDALONE;
	/**
	 * Null means isExpired decides from daysRemaining; a non-null value is returned by isExpired
	 * as is.
	 */
	private Boolean expiredOverride = null;
		
	public String getAccountId() {
		return accountId;
	}	
			
	public void setDaysRemaining(int daysRemaining) {
		this.daysRemaining = daysRemaining;		
	}		
				
	public void setContext(Context applicationContext) {
		this.context = applicationContext;		
	}	
	
	public void setSubscriptionType(SubscriptionType subscriptionType) {
		this.subscriptionType = subscriptionType;
	}
	
	public void setAccountId(String accountId) {
		this.accountId = accountId;			
	}	
		
	public void setReady(boolean ready) {
		this.ready = ready;		
	}	

	public String getUserId() {
		return userId;
	}
	
	public void setUserId(String defaultUser) {
		this.userId = defaultUser;		
	}		

	public void setPending(boolean pending) {
		this.pending = pending;	
	}

	public String getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}
	
	public void setUserName(String name) {
		this.userName = name;		
	}

	/**
	 * Example with no override: daysRemaining 0 gives false, and -1 gives true.
	 */
	public boolean isExpired() {
		// check if it's overridden
		if (expiredOverride != null) {
			return expiredOverride;
		}
		
		// check if expired remaining days
		if (daysRemaining < 0) {
			return true;
		}

		return false;
	}
	
	public boolean isReady() {
		return ready;
	}

	public int getDaysRemaining() {		
		return daysRemaining;
	}	
	
	public String getUserName() {
		return userName;
	}
	
	public Context getContext() {
		return context;
	}

	public boolean isPending() {
		return pending;
	}	
	
	public SubscriptionType getSubscriptionType() {
		return subscriptionType;
	}
}
