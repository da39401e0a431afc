package com.zenrivio.android.familyprotection.policy;

import android.content.Context;

import com.zenrivio.android.familyprotection.policy.model.RequestParameter;
import com.zenrivio.android.util.HttpUtils;
import com.zenrivio.android.util.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class AlertManager {

	final HashMap pendingAlerts = new HashMap();
	volatile boolean running = true;

	private final Context context;

	private final int intervalMillis;
	final int threshold;
	final LinkedBlockingQueue alertQueue;
	private final Thread worker;
	private final String mask;

	private long lastSendTime;

	public AlertManager(Context context, String mask, int intervalMinutes, int threshold) {		 
		this.context = context;
		this.mask = mask;
		this.intervalMillis = intervalMinutes * 60 * 1000;
		this.threshold = threshold;

		alertQueue = new LinkedBlockingQueue();
		worker = new Thread(new AlertWorker(this));
		worker.setDaemon(true);
		worker.setName("ALERTER_THREAD");
		worker.start();

	}

	void expireOldAlerts(long now) {
		Iterator i = pendingAlerts.values().iterator();
		long limit = now - intervalMillis;
		while (i.hasNext()) {
			UrlAlert entry = (UrlAlert) i.next();
			if (entry.timestamp < limit 
					|| (entry.lastNotifiedAt > -1 
							&& (now - entry.lastNotifiedAt) > 10000)) {
				i.remove();
			}
		}
	}

	void sendAlerts(List alerts) {
		final PolicyManager mgr = PolicyManager.getInstance();

		final long now = System.currentTimeMillis();
		if(mgr != null && alerts != null && !alerts.isEmpty()) {

			StringBuilder sb = new StringBuilder();
			for(final Iterator i = alerts.iterator(); i.hasNext();) {
				UrlAlert alert = (UrlAlert) i.next();
				if(alert.url == null) {
					continue;
				}
				sb.append(alert.url.getHost()).append("\r\n");

			}
			final Map params = mgr.buildRequestParams(context);
			params.put(RequestParameter.urllist.name(), sb.toString());

			final String alerturl = "https://secure.parentalfilter.example/2_0/commando.php?command=notify";
			try {		
				String response = HttpUtils.postForm(context, alerturl, params, null);	

				if (response.contains("+230 Alert processed.")) {
					for (final Iterator i = alerts.iterator(); i.hasNext();) {
						UrlAlert alert = (UrlAlert) i.next();
						alert.lastNotifiedAt = now;
					}
					this.lastSendTime = now;

					Logger.logDebug("Success on attempt to send alert to :" + alerturl);
				} else {
					Logger.logError("Invalid response while processing alert, reponse recieved: " + response);
				}									
			} catch (Exception e) {
				Logger.logException(
						"Error while attempting to send alert request to: " + alerturl,
						e);
			}		
		}
	}

	public void shutdown() {
		alertQueue.add("poison");
	}

	public void enqueueUrl(String url) {		
		this.alertQueue.add(url);
	}
}
