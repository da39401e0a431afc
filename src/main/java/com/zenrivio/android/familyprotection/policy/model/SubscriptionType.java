package com.zenrivio.android.familyprotection.policy.model;

/**
 * Type of Family Protection flex package the user has
 *
 */
public enum SubscriptionType {
	/**
	 * STANDALONE is the default for a new AccountSettings.
	 */
	STANDALONE,	
	MAA
}
