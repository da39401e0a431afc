/*
 * Checks how the main activation screen reacts to the pages its web view visits: the first page
 * and service start, storing an account from the activation success URL, opening the browser,
 * refreshing the policy from the account page, and the EULA answer coming back from EulaActivity
 * or the install referrer. Each test builds the screen with launch and plays page events by
 * calling its MainWebViewClient directly. Policy refreshes run on a PolicyRefreshThread that is
 * joined before asserting.
 */
package com.zenrivio.android.familyprotection.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.zenrivio.android.familyprotection.R;
import com.zenrivio.android.familyprotection.WithStandIns;
import com.zenrivio.android.familyprotection.activities.EulaActivity;
import com.zenrivio.android.familyprotection.policy.UrlConstants;
import com.zenrivio.android.familyprotection.policy.model.PreferenceKey;
import com.zenrivio.android.familyprotection.services.FilteringAndMonitoringService;

import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.URI;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FamilyProtectionMainTest extends WithStandIns {

	/**
	 * Base of the page URLs the client reacts to; tests append the page path to it.
	 */
	private static final String PAGES = "https://secure.parentalfilter.example/m/";

	private ActivityController<FamilyProtectionMain> screen;
	private WebView page;
	private MainWebViewClient client;

	private void launch() {
		screen = Robolectric.buildActivity(FamilyProtectionMain.class).setup();
		page = screen.get().findViewById(R.id.main_webview);
		// The cast makes the test fail at once if the screen installs some other client.
		client = (MainWebViewClient) shadowOf(page).getWebViewClient();
	}

	private SharedPreferences appInfo() {
		return app.getSharedPreferences(PreferenceKey.KEY_APPLICATION_INFO.toString(), 0);
	}

	@Test
	public void launchShowsTheActivationPageAndStartsTheService() {
		launch();

		String url = shadowOf(page).getLastLoadedUrl();
		// A first launch with no saved session loads the default activation page with the product
		// code.
		assertTrue(url, url.startsWith(UrlConstants.defaultUrl) && url.contains("product_code=MFPA"));
		assertEquals(FilteringAndMonitoringService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void successPageKeepsTheSessionAndActivates() throws Exception {
		launch();
		// The success URL carries the account in its query: P%261 must be decoded to P&1, and an
		// unknown parameter such as colour must be ignored.
		client.onPageStarted(page, PAGES + "activate/success.php?username=U&password=P%261&affid=A&flex_pkg_id=F&ebiz_client_id=E&colour=red", null);
		// Activation starts a policy refresh whose login must be finished before the first request
		// is read.
		join("PolicyRefreshThread");

		Map params = policy.buildRequestParams(app);
		assertEquals(Arrays.asList("U", "P&1", "A", "F", "E"), Arrays.asList(params.get("user"), params.get("password"),
				params.get("affid"), params.get("flex_pkg_id"), params.get("ebiz_client_id")));
		assertFalse(params.containsKey("colour"));
		assertTrue(appInfo().getBoolean(PreferenceKey.KEY_ACTIVATED.toString(), false));
		assertEquals("U", server.requests.get(0).get("user"));

		// Dropping the singletons and launching again plays a new process: the saved session must
		// come back from preferences and pick the existing-user page.
		newPolicyManager();
		launch();
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(UrlConstants.existingUserUrl));
		// The password is compared after parsing the query, so it must be encoded in the URL and
		// decode back to P&1.
		assertTrue(URLEncodedUtils.parse(new URI(shadowOf(page).getLastLoadedUrl()), "UTF-8").contains(new BasicNameValuePair("password", "P&1")));
		assertEquals("F", policy.getUserSession().getFlexPkgId());
	}

	@Test
	public void beginBrowsingOpensTheBrowserAndCloses() {
		launch();
		// Both flags are static; setting them true first shows that the page cleared
		// browsingLocked.
		FamilyProtectionMain.browsingLockEnabled = true;
		FamilyProtectionMain.browsingLocked = true;

		client.onPageStarted(page, PAGES + "beginbrowsing.php?from=activation", null);

		// The page opens the browser and closes the activation screen.
		assertEquals("http://www.google.com", shadowOf(app).getNextStartedActivity().getDataString());
		assertTrue(screen.get().isFinishing());
		assertFalse(FamilyProtectionMain.browsingLocked);
	}

	@Test
	public void myAccountPageRefreshesThePolicy() throws Exception {
		signIn();
		launch();

		client.onPageStarted(page, PAGES + "myaccount/main.php", null);
		join("PolicyRefreshThread");

		// The same three requests a full refresh sends, and the catmask from stubs/account.txt.
		assertEquals(3, server.requests.size());
		assertEquals("100000", policy.getCatmask());
	}

	@Test
	public void eulaAnswerIsRecordedAndShownOnThePage() {
		// Both answers run in one test, each on a newly launched screen, so the second shows the
		// stored value is overwritten.
		for (boolean accept : new boolean[] {true, false}) {
			launch();
			// The main page is started first, as when the user is on the activation page.
			client.onPageStarted(page, UrlConstants.defaultUrl, null);
			// The EULA link is taken over by the client, which starts an activity that must
			// resolve to EulaActivity.
			assertTrue(client.shouldOverrideUrlLoading(page, PAGES + "eula.php"));

			Intent link = shadowOf(app).getNextStartedActivity();
			assertEquals(EulaActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
			ActivityController<EulaActivity> eula = Robolectric.buildActivity(EulaActivity.class, link).setup();
			eula.get().findViewById(accept ? R.id.eula_accept : R.id.eula_decline).performClick();
			idle();
			assertTrue(eula.get().isFinishing());
			eula.pause().stop().destroy();
			// The main screen is paused and resumed, as when the user returns from the EULA
			// screen, before its page is checked.
			screen.pause().resume();

			// The default !accept means the assertion passes only if the answer was really
			// written.
			assertEquals(accept, app.getSharedPreferences("AnalyticsInfo", Context.MODE_PRIVATE).getBoolean("eula", !accept));
			assertEquals("javascript:document.forms[0].eula.checked=" + accept, shadowOf(page).getLastLoadedUrl());
		}
	}

	@Test
	public void installReferrerAcceptsTheEula() {
		// The referrer is percent-encoded; the receiver is expected to store iid i-42 from it and
		// count the EULA as accepted.
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer",
				"utm_source=store&utm_content=%257B%2522iid%2522%253A%2522i-42%2522%252C%2522eula%2522%253A1%257D"));
		// Lets the broadcast receiver run before the screen is launched.
		idle();
		launch();
		client.onPageStarted(page, UrlConstants.defaultUrl, null);
		// On page finish the screen hides the EULA block with JavaScript, since the referrer
		// already accepted it.
		client.onPageFinished(page, UrlConstants.defaultUrl);

		assertEquals("i-42", app.getSharedPreferences("AnalyticsInfo", Context.MODE_PRIVATE).getString("iid", ""));
		assertTrue(shadowOf(page).getLastLoadedUrl().contains("'eulablock').style.display='none'"));
	}
}
