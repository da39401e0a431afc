/*
 * Gives every Robolectric test that extends it a running PolicyWebService loaded from
 * stubs/account.txt, with HttpUtils pointed at it through a system property, an empty device log
 * file and a fresh PolicyManager. Subclass tests then call signIn, refreshPolicy, idle and join to
 * drive the app's background threads and main looper to a settled state before they assert. The
 * policy and agency singletons are static, so newPolicyManager is what keeps one test's session
 * from carrying into the next.
 */
package com.zenrivio.android.familyprotection;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.zenrivio.android.familyprotection.main.FamilyProtectionMain;
import com.zenrivio.android.familyprotection.policy.AgencyConnection;
import com.zenrivio.android.familyprotection.policy.PolicyManager;
import com.zenrivio.android.familyprotection.policy.model.PreferenceKey;
import com.zenrivio.android.util.HttpUtils;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import stubs.PolicyWebService;

/**
 * Starts the stand-ins of stubs/ with the sample account for each test, points the app at them,
 * and gives each test a new policy manager and an empty device log.
 */
public abstract class WithStandIns {

	protected final Application app = RuntimeEnvironment.getApplication();
	protected PolicyWebService server;
	protected PolicyManager policy;

	@Before
	public void startStandIns() throws Exception {
		server = new PolicyWebService(Paths.get("stubs/account.txt"));
		// HttpUtils reads this property to send the app's requests to the local server;
		// requestsGoToTheUrlAsWrittenWhenTheSettingIsUnset clears it to test the other path.
		System.setProperty(HttpUtils.SERVER_PROPERTY, server.baseUrl());
		// With no lines this empties the file named by LOGCAT_FILE, so no log event from an
		// earlier test is read again.
		writeLog();
		newPolicyManager();
	}

	@After
	public void stopStandIns() throws Exception {
		// The connection is closed before the server stops, so it is not left open to a server
		// that is gone.
		AgencyConnection.terminate();
		server.stop();
	}

	/** Drops the app's policy manager and agency connection, as a new process would. */
	protected void newPolicyManager() throws Exception {
		// The old connection is closed first, because clearing the field below only forgets it.
		AgencyConnection.terminate();
		for (Class<?> type : new Class<?>[] {PolicyManager.class, AgencyConnection.class}) {
			// Both classes keep their singleton in a static field named instance; setting it to
			// null makes the next getInstance build a new object, as a new process would start
			// with none.
			Field instance = type.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		policy = PolicyManager.getInstance();
	}

	/** The sample account's session, saved as the activation page leaves it, and restored. */
	protected void signIn() {
		app.getSharedPreferences(PreferenceKey.KEY_APPLICATION_INFO.toString(), 0).edit()
				.putString(PreferenceKey.KEY_USERNAME.toString(), "kid")
				.putString(PreferenceKey.KEY_PASSWORD.toString(), "secret")
				.putString(PreferenceKey.KEY_AFFID.toString(), "A1")
				.putString(PreferenceKey.KEY_FLEX_PACKAGE_ID.toString(), "F1")
				.putString(PreferenceKey.KEY_EBIZ_CLIENT_ID.toString(), "E1").commit();
		// The values are committed before this call, which reads them back into the session; they
		// show up later as user=kid and flex_pkg_id=F1 in requests and URLs.
		FamilyProtectionMain.restoreCredentials(app);
	}

	protected void refreshPolicy() throws InterruptedException {
		policy.refreshPolicyAsync(app, true);
		join("PolicyRefreshThread");
	}

	protected static void writeLog(String... lines) throws Exception {
		// LOGCAT_FILE must be set in the environment; the services under test read their log lines
		// from this file.
		Files.write(Paths.get(System.getenv("LOGCAT_FILE")), Arrays.asList(lines));
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void join(String threadName) throws InterruptedException {
		// Only threads alive at this moment are waited on, each for at most 30 s; a timeout does
		// not fail the test, and with no match this returns at once.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().startsWith(threadName)) thread.join(30000);
		}
	}
}
