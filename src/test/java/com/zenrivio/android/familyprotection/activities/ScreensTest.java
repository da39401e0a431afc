/*
 * Builds the app's block, renewal, about and cover screens one at a time and checks what each
 * loads and how it reacts to the back key, page starts and its timer tasks. Page events are played
 * by calling each screen's web view client directly. Signing in first is what puts user=kid into
 * the block URLs.
 */
package com.zenrivio.android.familyprotection.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zenrivio.android.familyprotection.R;
import com.zenrivio.android.familyprotection.WithStandIns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.TimerTask;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest extends WithStandIns {

	private static <T extends Activity> T show(Class<T> type, Intent intent) {
		// setup() takes the activity through create, start and resume, so its web view already
		// holds its first URL.
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static String loaded(Activity screen, int webViewId) {
		return shadowOf((WebView) screen.findViewById(webViewId)).getLastLoadedUrl();
	}

	@Test
	public void blockScreensLoadTheirPageAndTrapBack() throws Exception {
		signIn();
		BaseBlockActivity[] screens = {show(BlockApplication.class, null), show(BlockUninstall.class, null),
				show(BlockAppManagement.class, null), show(BlockBrowserSettings.class, null)};
		for (BaseBlockActivity screen : screens) {
			String url = shadowOf(screen.webView).getLastLoadedUrl();
			// The session from signIn must be appended as query parameters, e.g.
			// "<blockUrl>?...user=kid...".
			assertTrue(url, url.startsWith(screen.getBlockUrl() + "?") && url.contains("user=kid"));
			// Back must be consumed (true) and the screen must stay open, so the back key cannot
			// leave a block page.
			assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
			assertFalse(screen.isFinishing());
		}
	}

	@Test
	public void blockWebsiteBackOpensItsPage() {
		BlockWebsite screen = show(BlockWebsite.class, null);
		assertTrue(loaded(screen, R.id.blocked_webview).startsWith("https://denied.kidsafe.example/m/default.php?"));

		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

		// Back on this screen opens a page in the browser and finishes, unlike the other block
		// screens.
		assertEquals("http://www.vendor.example", shadowOf(app).getNextStartedActivity().getDataString());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void approvalLiftsTheBlockUntilTheTimerTask() throws Exception {
		BaseBlockActivity[] screens = {show(BlockUninstall.class, null), show(BlockAppManagement.class, null),
				show(BlockBrowserSettings.class, null)};
		for (BaseBlockActivity screen : screens) {
			// deauthorized is a public static flag, hence getField and getBoolean(null).
			Field deauthorized = screen.getClass().getField("deauthorized");
			// A page start whose URL carries deauthorized=1 is the approval: it closes the screen
			// and raises the flag.
			shadowOf(screen.webView).getWebViewClient().onPageStarted(screen.webView, screen.getBlockUrl() + "?deauthorized=1", null);
			assertTrue(screen.isFinishing());
			assertTrue(deauthorized.getBoolean(null));

			((TimerTask) screen.getClass().getDeclaredField("deauthTask").get(screen)).run();
			// The flag is read only after the main looper is drained, so work the task posts there
			// is counted.
			idle();
			assertFalse(deauthorized.getBoolean(null));
		}
	}

	@Test
	public void pagesKeepTheirLinksAndShowProgressWhileLoading() {
		RenewalActivity screen = show(RenewalActivity.class, null);
		WebView page = screen.findViewById(R.id.renewal_webview);
		WebViewClient client = shadowOf(page).getWebViewClient();

		// true means the client handled the link itself, by loading it into the same web view.
		assertTrue(client.shouldOverrideUrlLoading(page, "https://secure.kidsafe.example/m/renew/plans.php"));
		assertEquals("https://secure.kidsafe.example/m/renew/plans.php", shadowOf(page).getLastLoadedUrl());
		client.onPageStarted(page, "https://secure.kidsafe.example/m/renew/plans.php", null);
		// The progress bar shows from page start and is hidden on page finish.
		assertEquals(View.VISIBLE, screen.progressBar.getVisibility());
		client.onPageFinished(page, "https://secure.kidsafe.example/m/renew/plans.php");
		assertEquals(View.GONE, screen.progressBar.getVisibility());
	}

	@Test
	public void aboutShowsTheAppAndTheCoverClosesItself() {
		AboutActivity about = show(AboutActivity.class, null);
		// The app name is the first child of the layout's root view, so this lookup breaks if the
		// layout's first views are reordered.
		TextView name = (TextView) ((ViewGroup) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertEquals(app.getString(R.string.long_app_name), name.getText().toString());

		TransparentCoverActivity cover = show(TransparentCoverActivity.class, null);
		assertFalse(cover.isFinishing());
		// The cover's task is run directly, without waiting for its timer, and must finish the
		// screen.
		cover.coverTask.run();
		assertTrue(cover.isFinishing());
	}
}
