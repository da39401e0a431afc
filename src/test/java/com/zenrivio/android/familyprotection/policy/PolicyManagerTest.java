/*
 * Exercises PolicyManager against the local policy server: the request sequence of a refresh,
 * reading the saved policy files when offline, a refused login, URL filtering by the user's site
 * lists and the agency's categories, alerts for blocked sites, and HttpUtils without the server
 * property. Most tests sign in and run a full refresh first, so the expected values (catmask
 * 100000, a 3-day trial, games.example blocked, com.example.chat as the first blocked app) come
 * from stubs/account.txt. Offline cases are made by clearing the active network in Robolectric's
 * ConnectivityManager shadow.
 */
package com.zenrivio.android.familyprotection.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.zenrivio.android.familyprotection.WithStandIns;
import com.zenrivio.android.util.HttpUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PolicyManagerTest extends WithStandIns {

	/**
	 * Block page returned for a site on the user's deny list.
	 */
	private static final String LIST_BLOCK = "http://blocked.kidsafe.example/m/default.php";
	/**
	 * Block page returned when the agency blocks a site by category or refuses the login.
	 */
	private static final String AGENCY_BLOCK = "http://denied.parentalfilter.example/m/default.php";

	@Test
	public void refreshSendsTheSessionAndDeviceIdsAndLoadsThePolicy() throws Exception {
		signIn();
		refreshPolicy();

		// Exactly three requests: the login first, then one carrying the sid S-1001.
		assertEquals(3, server.requests.size());
		Map<String, String> login = server.requests.get(0);
		assertEquals(Arrays.asList("kid", "secret", "A1", "F1", "E1"), Arrays.asList(login.get("user"),
				login.get("password"), login.get("affid"), login.get("flex_pkg_id"), login.get("ebiz_client_id")));
		DeviceInfo device = DeviceInfo.getInstance(app);
		// The login carries DeviceInfo's device key as hardware_id and its hashed id as
		// software_id.
		assertEquals(device.deviceKey, login.get("hardware_id"));
		assertEquals(device.hashedId, login.get("software_id"));
		assertEquals("S-1001", server.requests.get(1).get("sid"));

		assertEquals("100000", policy.getCatmask());
		assertTrue(policy.isTrial());
		assertEquals(3, policy.getSubscriptionDays());
		assertEquals(LIST_BLOCK, policy.matchUrl("http://www.games.example/"));
		assertEquals("com.example.chat", ((BlockedAppEntry) policy.getPolicy().getItems().get(0)).packageName);
	}

	@Test
	public void offlineRefreshReadsTheSavedFiles() throws Exception {
		signIn();
		refreshPolicy();
		newPolicyManager();
		signIn();
		// With no active network the refresh must fall back to the files the first refresh saved.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		refreshPolicy();

		// Still three: the offline refresh sent no request.
		assertEquals(3, server.requests.size());
		assertEquals("100000", policy.getCatmask());
		assertEquals(LIST_BLOCK, policy.matchUrl("http://www.dating.example/"));
		assertEquals(1, policy.getPolicy().getItems().size());
	}

	@Test
	public void refusedLoginChangesNothing() throws Exception {
		signIn();
		// The password is changed after signIn, so the server refuses the login.
		policy.getUserSession().setPassword("wrong");
		refreshPolicy();

		// Nothing is loaded: no agency server, no list match, no blocked apps.
		assertEquals("", policy.getAgencyServer());
		assertEquals("", policy.matchUrl("http://www.games.example/"));
		assertTrue(policy.getPolicy().getItems().isEmpty());
	}

	@Test
	public void filterUrlTakesTheListsThenTheAgencysCategory() throws Exception {
		signIn();
		refreshPolicy();

		// homework.example's category is in the mask, but the allowed list comes first
		assertEquals("http://www.homework.example/maths", policy.filterUrl(app, "http://www.homework.example/maths"));
		assertEquals(LIST_BLOCK, policy.filterUrl(app, "http://www.games.example/"));
		assertEquals(AGENCY_BLOCK, policy.filterUrl(app, "http://www.casino.example/play"));
		assertEquals("http://www.news.example/", policy.filterUrl(app, "http://www.news.example/"));
		// A block page's own address comes back unchanged.
		assertEquals("http://blocked.kidsafe.example/x", policy.filterUrl(app, "http://blocked.kidsafe.example/x"));

		// the agency drops the connection: the next query logs in again
		server.agency.closeSessions();
		// After the agency closes its sessions the query still gets a real answer, which takes a
		// new login.
		assertEquals("http://www.news.example/", policy.filterUrl(app, "http://www.news.example/"));
	}

	@Test
	public void emptySiteListsReplaceTheOldOnes() throws Exception {
		signIn();
		refreshPolicy();

		// Empty [soallows] and [sodenies] sections must clear both lists rather than keep the old
		// ones, and parsing still reports success.
		assertTrue(policy.parseUserSiteLists("|response|+200 OK|data|[soallows][sodenies][emailaccounts]|"));

		assertEquals("", policy.matchUrl("http://www.homework.example/"));
		assertEquals("", policy.matchUrl("http://www.games.example/"));
	}

	@Test
	public void policyWhoseLastValueIsEmptyIsRead() throws Exception {
		signIn();
		try (OutputStream out = app.openFileOutput("PolicySettings.txt", 0)) {
			// A response ending in an empty value (adminuser) must still be parsed to its end.
			out.write("|response|+200 OK|catmask|01|adminuser||".getBytes(StandardCharsets.UTF_8));
		}
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

		// Offline, fetchPolicySettings reads this file instead of asking the server; the stored 01
		// is expected back as 10.
		assertTrue(policy.fetchPolicySettings(app, policy.getUserSession()));
		assertEquals("10", policy.getCatmask());
	}

	@Test
	public void listsMissedWhileOfflineAreDownloadedAtTheNextRefresh() throws Exception {
		signIn();
		policy.fetchPolicySettings(app, policy.getUserSession());
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the same network can be restored below.
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		// These calls run with no network, so the lists they would fetch are missed.
		policy.refreshUserPreferences(app, policy.getUserSession(), false);
		policy.refreshLogStrings(app, policy.getUserSession(), false);

		shadowOf(connectivity).setActiveNetworkInfo(network);
		// Back online, the same calls must download the missed lists.
		policy.refreshUserPreferences(app, policy.getUserSession(), false);
		policy.refreshLogStrings(app, policy.getUserSession(), false);

		assertEquals(LIST_BLOCK, policy.matchUrl("http://www.games.example/"));
		assertEquals(1, policy.getPolicy().getItems().size());
	}

	@Test
	public void filterUrlBlocksWhenTheAgencyRefusesTheLogin() throws Exception {
		signIn();
		refreshPolicy();
		// The stored session now has a wrong password, so the next agency login is refused.
		policy.getUserSession().setPassword("wrong");

		// A refused agency login blocks even a site that is otherwise allowed.
		assertEquals(AGENCY_BLOCK, policy.filterUrl(app, "http://www.news.example/"));
	}

	@Test
	public void blockedSitesReachNotifyAsOneAlert() throws Exception {
		signIn();
		refreshPolicy();

		// A single blocked site is not sent at once: nothing arrives within 300 ms.
		policy.addAlertSite("http://www.games.example/a");
		Thread.sleep(300);
		assertTrue(server.alertedHosts.isEmpty());
		policy.addAlertSite("http://www.casino.example/b");
		// The second site makes both go out; the wait is capped at 50 × 100 ms = 5 s.
		for (int i = 0; i < 50 && server.alertedHosts.size() < 2; i++) Thread.sleep(100);

		// Sorted, because the order of hosts within the alert is not checked.
		assertEquals(Arrays.asList("www.casino.example", "www.games.example"), server.alertedHosts.stream().sorted().toList());
	}

	@Test
	public void requestsGoToTheUrlAsWrittenWhenTheSettingIsUnset() throws Exception {
		// Without the property HttpUtils must use the URL as passed, here the server's own
		// address; the next test's setup sets the property again.
		System.clearProperty(HttpUtils.SERVER_PROPERTY);
		Map<String, String> form = new HashMap<>();
		form.put("user", "kid");
		form.put("password", "secret");
		form.put("urllist", "a.example\r\n");

		String answer = HttpUtils.postForm(app, server.baseUrl() + "/2_0/commando.php?command=notify", form, "#");

		// The answer ends with the "#" passed as the last argument.
		assertEquals("+230 Alert processed.#", answer);
		assertFalse(server.alertedHosts.isEmpty());
	}
}
