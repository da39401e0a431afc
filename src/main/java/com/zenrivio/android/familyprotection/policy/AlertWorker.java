package com.zenrivio.android.familyprotection.policy;

import com.zenrivio.android.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

class AlertWorker implements Runnable {
	final AlertManager manager;

	AlertWorker(final AlertManager manager) {
		this.manager = manager;
	}

	public void run() {
		while (manager.running) {
			try {
				final String url = (String) manager.alertQueue.take();
				Logger.logDebug("Recieved alert for url: " + url);
				if (url == null) {
					continue;
				}
				if (url.equals("poison")) {
					manager.running = false;
					continue;
				}
				final long now = System.currentTimeMillis();
				manager.expireOldAlerts(now);
				try {
					UrlAlert alert = new UrlAlert(url, now);
					final String key = alert.url.getHost().toLowerCase();
					UrlAlert pending = (UrlAlert) manager.pendingAlerts.get(key);
					if (pending == null 
							|| pending.lastNotifiedAt == -1 
							|| ((alert.timestamp - pending.lastNotifiedAt) > 10000)) {
						manager.pendingAlerts.put(key, alert);
					} 

				} catch (Exception e) {
					Logger.logException(
							"Error while attempting to add/process alerts", e);
				}
				if (manager.pendingAlerts.size() >= manager.threshold) {
					final ArrayList alerts = new ArrayList(
							manager.pendingAlerts.size());
					final Collection c = manager.pendingAlerts.values();
					for (final Iterator i = c.iterator(); i.hasNext();) {
						UrlAlert alert = (UrlAlert) i.next();
						if (alert.lastNotifiedAt == -1)
							alerts.add(alert);
					}
					if (alerts.size() >= manager.threshold) {
						manager.sendAlerts(alerts);
					}
				}
			} catch (InterruptedException e) {
				Logger.logException(
						"Blocking queue in alert manager interupted, shuttding down alerting thread",
						e);
				manager.running = false;
			}
		}
	}

}
