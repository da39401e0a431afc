/*
 * Feeds device log lines to FilteringAndMonitoringService and MFPWatchDogService and checks which
 * block screens, pages and services they start. Each test writes the lines to the log file, builds
 * the service, waits for its logcat and policy threads and drains the main looper, then reads the
 * started intents back in start order. Static flags on the block screens and the pending intent
 * the service keeps are part of what is checked, so flags set here are reset in finally.
 */
package com.zenrivio.android.familyprotection.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zenrivio.android.familyprotection.WithStandIns;
import com.zenrivio.android.familyprotection.activities.BlockAppManagement;
import com.zenrivio.android.familyprotection.activities.BlockApplication;
import com.zenrivio.android.familyprotection.activities.BlockBrowserSettings;
import com.zenrivio.android.familyprotection.activities.BlockUninstall;
import com.zenrivio.android.familyprotection.activities.BlockWebsite;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilteringAndMonitoringServiceTest extends WithStandIns {

	/**
	 * Log lines in the device log's format: an uninstall of this app, the browser opening
	 * settings, and an incognito tab.
	 */
	private static final String UNINSTALL = "I/ActivityManager(59): Starting activity: Intent { act=android.intent.action.DELETE "
			+ "dat=package:com.zenrivio.android.familyprotection cmp=com.android.packageinstaller/.UninstallerActivity }";
	private static final String BROWSER_SETTINGS = "I/ActivityManager(59): Starting activity: Intent { "
			+ "act=android.settings.SETTINGS cmp=com.android.settings/.Settings } from com.android.browser";
	private static final String INCOGNITO = "D/browser(345): openNewIncognitoTab";

	private FilteringAndMonitoringService service;

	@Before
	public void loadPolicy() throws Exception {
		signIn();
		refreshPolicy();
	}

	private void startService(List<String> logLines) throws Exception {
		// Written before the service is built, so its logcat thread finds the lines when it
		// starts.
		writeLog(logLines.toArray(new String[0]));
		service = Robolectric.buildService(FilteringAndMonitoringService.class).create().get();
		// Waits for the logcat thread and any policy refresh, then runs what they posted to the
		// main looper.
		join("FilteringAndMonitoringService logcat");
		join("PolicyRefreshThread");
		idle();
	}

	/** The screens and pages started, in order. */
	private List<Intent> started() {
		// getNextStartedActivity drains the recorded starts one at a time; pushing each at the
		// front reverses the order they are drained in, so the list comes out oldest first.
		Deque<Intent> intents = new ArrayDeque<>();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) intents.push(intent);
		return new ArrayList<>(intents);
	}

	private static String screenOf(Intent intent) {
		// Screens are named by class; pages opened in the browser have no component and are named
		// by their URL.
		return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getDataString();
	}

	@Test
	public void eachLogEventStartsItsScreen() throws Exception {
		startService(Files.readAllLines(Paths.get("stubs/logcat-sample.txt")));

		List<Intent> screens = started();
		List<String> names = new ArrayList<>();
		for (Intent screen : screens) names.add(screenOf(screen));
		// Two website blocks, an app block, uninstall, app management, browser settings, then the
		// incognito page, in this order.
		assertEquals(Arrays.asList(BlockWebsite.class.getName(), BlockWebsite.class.getName(), BlockApplication.class.getName(),
				BlockUninstall.class.getName(), BlockAppManagement.class.getName(), BlockBrowserSettings.class.getName(),
				HttpServerService.incognitoTabUrl), names);
		// Index 2 is the app block, which names the blocked package from the policy.
		assertEquals("com.example.chat", screens.get(2).getStringExtra("com.zenrivio.android.familyprotection.BlockedAppName"));
		// Index 5, the settings screen, is told to close the browser.
		assertTrue(screens.get(5).getBooleanExtra("com.zenrivio.android.familyprotection.ShouldKillBrowser", false));
		// The service keeps the last screen it started as its pending intent.
		assertEquals(BlockBrowserSettings.class.getName(), screenOf(service.getPendingIntent()));
	}

	@Test
	public void incognitoIsBlockedOnceUntilTheReset() throws Exception {
		startService(Arrays.asList(INCOGNITO, INCOGNITO));
		List<Intent> screens = started();
		// The second incognito line starts nothing until the reset.
		assertEquals(1, screens.size());

		URL page = new URL(screens.get(0).getDataString().replace("incognito.blockpage.example", "127.0.0.1"));
		try (InputStream in = page.openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("Incognito browsing is blocked"));
		}

		// After the reset one more incognito line must start the page again; started() was drained
		// above, so 1 counts only the new start.
		new IncognitoResetTask(service).run();
		idle();
		service.processLine(INCOGNITO);
		assertEquals(1, started().size());
	}

	@Test
	public void deauthorizedScreensStayClosed() throws Exception {
		// Both screens count as approved, so their log events must start nothing; the flags are
		// static and reset in finally so later tests see them cleared.
		BlockUninstall.deauthorized = true;
		BlockBrowserSettings.deauthorized = true;
		try {
			startService(Arrays.asList(UNINSTALL, BROWSER_SETTINGS, "I/ActivityManager(59): Displayed com.example.notes/.Main: +210ms"));
		} finally {
			BlockUninstall.deauthorized = false;
			BlockBrowserSettings.deauthorized = false;
		}
		List<Intent> screens = started();
		assertEquals(1, screens.size());
		// Only the app management screen, from the Displayed line, is started.
		assertEquals(BlockAppManagement.class.getName(), screenOf(screens.get(0)));
	}

	@Test
	public void watchDogBindsTheServiceAgainWhenItIsDestroyed() throws Exception {
		// A log line saying the filtering service was destroyed.
		writeLog("I/am_destroy_service(59): [0,1234,com.zenrivio.android.familyprotection/.services.FilteringAndMonitoringService,412]");
		MFPWatchDogService watchDog = Robolectric.buildService(MFPWatchDogService.class).create().get();
		// The watchdog reads the log on its own thread; joining it means the line has been
		// handled.
		watchDog.watchdogThread.join(30000);
		idle();

		Intent restart = shadowOf(app).getNextStartedService();
		assertEquals(FilteringAndMonitoringService.class.getName(), restart.getComponent().getClassName());
		// The restart is tagged sb=sbwd, and the watchdog is bound to the service.
		assertEquals("sbwd", restart.getStringExtra("sb"));
		assertTrue(watchDog.bound);
	}

	@Test
	public void keepAliveBroadcastStartsTheServiceAndItsPendingScreen() throws Exception {
		startService(Arrays.asList(UNINSTALL));
		// Drains the screens and services of the first start, so only the broadcast's starts are
		// left.
		started();
		while (shadowOf(app).getNextStartedService() != null) { }

		// Boot completed must start the service again and reopen the uninstall screen it had
		// pending.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();

		assertEquals(FilteringAndMonitoringService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(BlockUninstall.class.getName(), screenOf(started().get(0)));
		// Nothing else is started.
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
