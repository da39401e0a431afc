/*
 * A runnable that refreshes one user's policy data through PolicyManager. It fetches the policy
 * settings first, then refreshes user preferences and log strings. Only the last two calls receive
 * forceUpdate. It ends by logging the account name.
 */
package com.zenrivio.android.familyprotection.policy;

import android.content.Context;

import com.zenrivio.android.familyprotection.policy.model.Credentials;
import com.zenrivio.android.util.Logger;

/**
 * Runnable task for updating the policy settings
 *
 */
class PolicyUpdateTask implements Runnable {
    final PolicyManager policyManager;
    Context context;
    Credentials user;
    boolean forceUpdate;
    
    public PolicyUpdateTask(PolicyManager parent, Context context, Credentials user, boolean forceUpdate) {
        this.policyManager = parent;
        this.context = context;
        this.user = user;
        this.forceUpdate = forceUpdate;
    }            
    
    @Override
    public void run() {
        policyManager.fetchPolicySettings(context, user);
        policyManager.refreshUserPreferences(context, user, forceUpdate);
        policyManager.refreshLogStrings(context, user, forceUpdate);
        // user must be non-null here, since getAccountName is called on it.
        Logger.logVerbose("Policy and preferences updated for user " + user.getAccountName());               
    }
}
