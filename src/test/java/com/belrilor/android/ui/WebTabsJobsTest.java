package com.belrilor.android.ui;

import android.webkit.WebView;

import com.belrilor.android.history.FeedbackHistoryScreenEntry;
import com.belrilor.android.history.ToolsHistoryScreenEntry;
import com.belrilor.android.install.AccountActivity;
import com.belrilor.android.install.ServerRig;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 34: the Store tab (show_universe_action of the home panel), and Feedback and Tools, which the
 * app reaches only as the last viewed screen it reopens at the start. Each loads its page of the
 * web server (the page itself isn't the app's).
 */
@RunWith(RobolectricTestRunner.class)
public class WebTabsJobsTest {
	private ServerRig rig;

	@After
	public void stopServer() {
		if (rig != null) {
			rig.stop();
		}
	}

	private String url() {
		// Robolectric's WebView fetches nothing, so the last URL passed to it is what the screen
		// asked for.
		return shadowOf((WebView) rig.d.view("webview")).getLastLoadedUrl();
	}

	private String server() {
		// Pages are expected on the rig's local server, whose port is only known at run time.
		return "http://127.0.0.1:" + rig.server.getPort();
	}

	@Test
	public void storeOpensTheUniversePage() throws Exception {
		// signedIn is required: without an account the store asks for one first, as the next test
		// shows.
		rig = new ServerRig().sampleInstalled().signedIn().write("mobile/universe.aspx", "<html>Store</html>");
		rig.home();
		rig.d.row("Store");
		assertTrue(rig.d.current() instanceof TabUniverseActivity);
		assertEquals(server() + "/mobile/universe.aspx", url());
		// Fetching the URL checks that the server really serves the page written above, not just
		// that the URL matches.
		HttpURLConnection page = (HttpURLConnection) new URL(url()).openConnection();
		assertEquals(200, page.getResponseCode());
		assertEquals("<html>Store</html>", new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	/** The store needs a verified account: without one the account screen comes first. */
	@Test
	public void storeWithoutAccountAsksForOne() throws Exception {
		rig = new ServerRig().sampleInstalled();
		rig.home();
		rig.d.row("Store");
		rig.dialogWith("You need a Northwind account to install new resources");
		rig.tap("OK");
		assertTrue(rig.d.current() instanceof AccountActivity);
	}

	/** Feedback reopens with its page, and leaving it keeps it the screen to reopen. */
	@Test
	public void feedbackReopensWithItsPage() throws Exception {
		// Feedback has no other way in: the test records it as the last viewed screen so launch
		// reopens it.
		rig = new ServerRig().sampleInstalled().lastScreen(FeedbackHistoryScreenEntry.class);
		rig.d.launch();
		rig.d.click(rig.d.view("accept"));
		assertTrue(rig.d.current() instanceof FeedbackActivity);
		assertEquals(server() + "/mobile/feedback.aspx", url());
		// A second launch after leaving proves Feedback is still the screen to reopen.
		rig.d.launch();
		assertTrue(rig.d.current() instanceof FeedbackActivity);
	}

	@Test
	public void toolsReopenWithTheirPage() throws Exception {
		rig = new ServerRig().sampleInstalled().lastScreen(ToolsHistoryScreenEntry.class);
		rig.d.launch();
		rig.d.click(rig.d.view("accept"));
		assertTrue(rig.d.current() instanceof TabToolsActivity);
		assertEquals(server() + "/mobile/tools.aspx", url());
	}
}
