package com.zenrivio.android.familyprotection;

import static com.zenrivio.android.familyprotection.WithStandIns.join;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenrivio.android.familyprotection.main.FamilyProtectionMain;
import com.zenrivio.android.util.HttpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import stubs.PolicyWebService;

/**
 * Starts the app in its host, Robolectric, with the stand-ins of stubs/, and does the device's
 * part: the launcher's start, the services and screens that the app starts, the web view's calls
 * for each page visited, and the device's log. Prints what the app did. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
public class FamilyProtectionStart {

	private final Application app = RuntimeEnvironment.getApplication();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	private PolicyWebService server;
	private int requestsPrinted = 0;

	@Test
	public void start() throws Exception {
		server = new PolicyWebService(Paths.get(System.getProperty("account", "stubs/account.txt")));
		System.setProperty(HttpUtils.SERVER_PROPERTY, server.baseUrl());
		Path log = Paths.get(System.getenv("LOGCAT_FILE"));
		Files.deleteIfExists(log);

		FamilyProtectionMain main = Robolectric.buildActivity(FamilyProtectionMain.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
		printScreen(main, null);
		runDevice();

		WebView page = findWebView(main.getWindow().getDecorView());
		WebViewClient client = shadowOf(page).getWebViewClient();
		for (String url : System.getProperty("visit", "").trim().split("\\s+")) {
			if (url.isEmpty()) continue;
			System.out.println("visit " + url);
			if (!client.shouldOverrideUrlLoading(page, url)) {
				client.onPageStarted(page, url, null);
				client.onPageFinished(page, url);
			}
			runDevice();
		}

		Path lines = Paths.get(System.getProperty("logcat", "stubs/logcat-sample.txt"));
		Path ready = Paths.get(log + ".part");
		Files.copy(lines, ready, StandardCopyOption.REPLACE_EXISTING);
		Files.move(ready, log, StandardCopyOption.ATOMIC_MOVE);
		join("FilteringAndMonitoringService logcat");
		join("Logcat events");
		runDevice();
		Thread.sleep(1000);
		runDevice();

		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (StatusBarNotification posted : shadowOf(notifications).getActiveNotifications()) {
			printNotification(posted.getId(), posted.getNotification());
		}
		for (String host : server.alertedHosts) {
			System.out.println("alert " + host);
		}
		server.stop();
	}

	/** Creates the services and screens that the app started, until it starts no more. */
	@SuppressWarnings("unchecked")
	private void runDevice() throws Exception {
		boolean busy = true;
		while (busy) {
			shadowOf(Looper.getMainLooper()).idle();
			join("PolicyRefreshThread");
			for (; requestsPrinted < server.requests.size(); requestsPrinted++) {
				System.out.println("web service " + server.commands.get(requestsPrinted) + " user=" + server.requests.get(requestsPrinted).get("user"));
			}
			busy = false;
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				busy = true;
				Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
				ServiceController<? extends Service> service = services.get(type);
				if (service == null) {
					System.out.println("service " + type.getSimpleName());
					service = Robolectric.buildService(type, intent).create();
					services.put(type, service);
				}
				service.withIntent(intent).startCommand(0, 1);
			}
			Deque<Intent> screens = new ArrayDeque<>();
			while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
				screens.push(intent);
			}
			for (Intent started : screens) {
				busy = true;
				if (started.getComponent() == null && started.getData() != null) {
					System.out.println("browser " + started.getData());
					continue;
				}
				String name = started.getComponent() != null ? started.getComponent().getClassName()
						: app.getPackageManager().resolveActivity(started, 0).activityInfo.name;
				printScreen(Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), started).setup().get(), started);
			}
		}
	}

	private static void printScreen(Activity screen, Intent intent) {
		StringBuilder line = new StringBuilder("screen ").append(screen.getClass().getSimpleName());
		if (intent != null && intent.getExtras() != null) {
			for (String key : intent.getExtras().keySet()) {
				line.append(' ').append(key).append('=').append(intent.getExtras().get(key));
			}
		}
		WebView page = findWebView(screen.getWindow().getDecorView());
		if (page != null) line.append(" loaded ").append(shadowOf(page).getLastLoadedUrl());
		System.out.println(line);
	}

	private static void printNotification(int id, Notification notification) {
		System.out.println("notification " + id + " title=" + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
				+ " text=" + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
	}

	private static WebView findWebView(View view) {
		if (view instanceof WebView) return (WebView) view;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				WebView found = findWebView(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}
}
