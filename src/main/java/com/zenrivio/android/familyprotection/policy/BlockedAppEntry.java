package com.zenrivio.android.familyprotection.policy;

/**
 * One application that the policy blocks, from a "package,name" line of [androidapps].
 */
public class BlockedAppEntry {

	public final String packageName;
	public final String name;

	public BlockedAppEntry(String packageName, String name) {
		this.packageName = packageName;
		this.name = name;
	}
}
