package com.zenrivio.android.familyprotection.policy;

import com.zenrivio.android.util.Logger;

import java.util.TimerTask;

public class IdleCheckTask extends TimerTask 
{ 
	final AgencyConnection owner; 
	public IdleCheckTask(AgencyConnection owner){ 		
		this.owner = owner;
	} 
	@Override public void run() 
	{ 
			synchronized (AgencyConnection.lock) {
				if (AgencyConnection.instance != null) {
					Logger.logDebugTag(AgencyConnection.TAG, "Checking for an idle connection.");
					long now = System.currentTimeMillis();
					if (owner.lastActivity + (owner.idleTimeoutMinutes * 60 * 1000) < now) {
						AgencyConnection.instance.disconnect();
						Logger.logDebugTag(AgencyConnection.TAG, "Agency connection closed due to idle timeout.");
					}
				}
			}
	} 
}
