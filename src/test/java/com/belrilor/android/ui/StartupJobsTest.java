/*
 * Robolectric tests of what the app shows from a launch: the licence screen, the release notes,
 * the reopened last screen and the rating dialog. Setup only installs the sample title, so each
 * test launches the app itself and a fresh state starts at the licence screen. State for later
 * launches is set either by tapping through screens or by seeding values with AppDriver.setState.
 * One test also runs a ReplacementServer so the app can fetch release notes from it.
 */
package com.belrilor.android.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.belrilor.mdp.art.DataSource;
import com.belrilor.stubs.ReplacementServer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Start-up (job 1), reopening the last viewed screen (job 4), release notes once per version (job 36) and the
 * rating prompt's criteria (job 40), each from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
public class StartupJobsTest {
	private final AppDriver d = new AppDriver();

	/**
	 * No launch happens here, so each test can choose its state before the first screen.
	 */
	@Before
	public void installSample() throws Exception {
		File dir = Files.createTempDirectory("titles").toFile();
		TitleWriter.writeSample(dir);
		AppDriver.installTitles(dir);
	}

	private static String state(String key) {
		return Controller.getController().getApplicationState().getGlobalString(key);
	}

	@Test
	public void acceptedEulaLeadsHomeAndIsNotAskedAgain() throws Exception {
		d.launch();
		assertTrue(d.screen(), d.current() instanceof EulaActivity);
		d.click(d.view("accept"));
		// the release notes follow; with no server to fetch them from, the bundled page shows
		WebView web = (WebView) d.view("webview");
		// The test waits until the WebView has been given a URL, then checks which one it was.
		d.await(() -> shadowOf(web).getLastLoadedUrl() != null);
		// No server is set in this test, so the notes come from the bundled asset.
		assertEquals("file:///android_asset/releasenotes.html", shadowOf(web).getLastLoadedUrl());
		d.click(d.view("close"));
		assertTrue(d.screen(), d.current() instanceof HomeActivity);
		assertNotNull(d.screen(), d.text(TitleWriter.DISPLAY_NAME));

		// The second launch skips both the licence and the notes and goes straight home.
		d.launch();
		assertTrue(d.screen(), d.current() instanceof HomeActivity);
		assertNotNull(d.screen(), d.text(TitleWriter.DISPLAY_NAME));
	}

	@Test
	public void declinedEulaExitsAndIsAskedAgain() throws Exception {
		d.launch();
		d.click(d.view("decline"));
		// A null current activity means the app finished. KEY_EULA is left unset to "done", so the
		// licence is shown again.
		assertNull("the app has closed", d.current());
		assertNotEquals("done", state(Controller.KEY_EULA));

		d.launch();
		assertTrue(d.screen(), d.current() instanceof EulaActivity);
	}

	@Test
	public void lastViewedTopicReopensAtStartup() throws Exception {
		d.launch();
		d.click(d.view("accept"));
		d.click(d.view("close"));
		d.row(TitleWriter.DISPLAY_NAME);
		d.row("Alpha");
		// The entry "Alpha" refers to t1, whose name is "Introduction".
		assertEquals("Introduction", ((android.widget.TextView) d.view("title")).getText().toString());

		d.launch();
		assertTrue(d.screen(), d.current() instanceof TitleActivityGroup);
		assertEquals("Introduction", ((android.widget.TextView) d.view("title")).getText().toString());
	}

	@Test
	public void lastViewedTopicOfARemovedTitleLeavesHome() throws Exception {
		d.launch();
		d.click(d.view("accept"));
		d.click(d.view("close"));
		d.row(TitleWriter.DISPLAY_NAME);
		d.row("Alpha");
		// Removing the title's folder on external storage leaves a saved screen that points at a
		// topic that no longer exists.
		deleteTree(new File(android.os.Environment.getExternalStorageDirectory(), "Belrilor/" + TitleWriter.DOC_ID));
		d.launch(); // the topic, left now, is the last viewed screen, but its title is gone
		assertTrue(d.screen(), d.current() instanceof HomeActivity);
		assertNull(d.screen(), d.text(TitleWriter.DISPLAY_NAME));
	}

	@Test
	public void unreadableLastScreenLeavesHome() throws Exception {
		d.launch();
		d.click(d.view("accept"));
		d.click(d.view("close"));
		// Closing home writes the last-screen file; it is then overwritten so the next launch has
		// to cope with unreadable data.
		d.back(); // home closes, saving itself as the last screen; then that file is spoiled
		try (java.io.OutputStream out = DataSource.getInstance().openOutputStream(DataSource.PERSISTENT_MEMORY, "CRSRDATA",
				"currentscreen.cur")) {
			out.write("not a saved screen".getBytes("UTF-8"));
		}
		d.launch();
		assertTrue(d.screen(), d.current() instanceof HomeActivity);
	}

	private static void deleteTree(File f) {
		// Children are deleted before their folder, because a folder that is not empty can't be
		// deleted. listFiles returns null for a plain file, so the loop does nothing for files.
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
			deleteTree(children[i]);
		f.delete();
	}

	@Test
	public void releaseNotesFromServerOncePerVersion() throws Exception {
		String version = DataSource.getInstance().getReaderVersion().toString();
		File serverDir = Files.createTempDirectory("server").toFile();
		new File(serverDir, "releasenotes").mkdirs();
		Files.writeString(new File(serverDir, "releasenotes/" + version + ".html").toPath(),
				"<html><body>New in this version</body></html>");
		// The server is built with port 0, and the port it actually uses is read back with
		// getPort().
		ReplacementServer server = new ReplacementServer(0, serverDir, "user", "pw");
		server.start();
		try {
			AppDriver.setServer("127.0.0.1:" + server.getPort());
			d.launch();
			d.click(d.view("accept"));
			assertTrue(d.screen(), d.current() instanceof ReleaseNotesActivity);
			WebView web = (WebView) d.view("webview");
			d.await(() -> shadowOf(web).getLastLoadedUrl() != null);
			// The app asks for the version's page under /and/releasenotes/ and keeps a copy in
			// RELNOTES/<version>.html.
			assertEquals("http://127.0.0.1:" + server.getPort() + "/and/releasenotes/" + version + "/releasenotes.html",
					shadowOf(web).getLastLoadedUrl());
			try (InputStream saved = DataSource.getInstance().openInputStream("RELNOTES", version + ".html")) {
				assertTrue(new String(saved.readAllBytes(), "UTF-8").contains("New in this version"));
			}
			d.click(d.view("close"));

			d.launch();
			// The notes of a version already shown are not shown again.
			assertTrue("shown once: " + d.screen(), d.current() instanceof HomeActivity);

			// a reader update: the notes of the new version show again (home closes first, saving its state)
			d.back();
			// Storing an older version as the last one shown makes the current version look new.
			AppDriver.setState("S", "releasenotesdisplaykey", "0.0.1");
			d.launch();
			assertTrue(d.screen(), d.current() instanceof ReleaseNotesActivity);
		} finally {
			// The server is stopped even when an assertion fails.
			server.stop();
		}
	}

	/** Seeds a user who has used the app 4 times since daysAgo days ago, with the EULA and notes done. */
	private void seedRatingState(int daysAgo) throws Exception {
		// The one-argument form seeds a registered user.
		seedRatingState(daysAgo, true);
	}

	private void seedRatingState(int daysAgo, boolean registered) throws Exception {
		AppDriver.setState("S", Controller.KEY_EULA, "done");
		AppDriver.setState("S", "releasenotesdisplaykey", DataSource.getInstance().getReaderVersion().toString());
		// The registration flag is written as the text "true" or "false".
		AppDriver.setState("B", "/RegistrationScreen/Valid", "" + registered);
		AppDriver.setState("B", Controller.KEY_APP_DISPLAY_RATING_DIALOG, "true");
		AppDriver.setState("I", Controller.KEY_APP_USED_COUNT, "4");
		// The multiplier is a long so the product can't overflow an int; 25 days is 25 × 86400000
		// = 2,160,000,000 ms, which is past Integer.MAX_VALUE. With 15 days the first use is set
		// 1,296,000,000 ms before now.
		AppDriver.setState("L", Controller.KEY_FIRST_APP_LAUNCHED_TIME_BEFORE_RATING_DIALOG,
				"" + (System.currentTimeMillis() - daysAgo * 86400000L));
	}

	@Test
	public void ratingPromptAfterFiveUsesAndTwoWeeks() throws Exception {
		// The launch raises the seeded 4 uses to 5, and 15 days is past two weeks, so the dialog
		// appears.
		seedRatingState(15);
		d.launch();
		assertTrue(d.screen(), AppDriver.dialog() instanceof ReaderRatingDialog);
		d.click(AppDriver.dialog().findViewById(R.id.ratenow));
		// The last intent the driver handed out is the review page that "Rate now" opened.
		android.content.Intent browser = d.handedOut.get(d.handedOut.size() - 1);
		assertEquals(android.content.Intent.ACTION_VIEW, browser.getAction());
		assertTrue(browser.getDataString(), browser.getDataString().endsWith("/android/review/"));
		assertFalse(Controller.getController().getApplicationState()
				.getGlobalBoolean(Controller.KEY_APP_DISPLAY_RATING_DIALOG));
	}

	@Test
	public void noRatingPromptBeforeTwoWeeks() throws Exception {
		seedRatingState(3);
		d.launch();
		assertTrue(d.screen(), d.current() instanceof HomeActivity);
		assertNull(AppDriver.dialog());
		// With only 3 days passed there is no dialog, but the launch still counts as a use: 4
		// becomes 5.
		assertEquals(5, Controller.getController().getApplicationState().getGlobalInt(Controller.KEY_APP_USED_COUNT));
	}

	@Test
	public void remindMeLaterCountsTheUsesAgain() throws Exception {
		seedRatingState(15);
		d.launch();
		d.click(AppDriver.dialog().findViewById(R.id.remindmelater));
		assertNull(AppDriver.dialog());
		// "Remind me later" resets the use count to 0, so the next launch reaches only 1 use.
		assertEquals(0, Controller.getController().getApplicationState().getGlobalInt(Controller.KEY_APP_USED_COUNT));
		d.launch();
		assertNull("1 use since: " + d.screen(), AppDriver.dialog());
	}

	@Test
	public void noThanksEndsThePrompts() throws Exception {
		seedRatingState(15);
		d.launch();
		d.click(AppDriver.dialog().findViewById(R.id.nothanks));
		d.launch();
		assertTrue(d.screen(), d.current() instanceof HomeActivity);
		assertNull(AppDriver.dialog());
	}

	@Test
	public void noRatingPromptForAnUnregisteredUser() throws Exception {
		// Passing false marks the user unregistered.
		seedRatingState(15, false);
		d.launch();
		assertNull(AppDriver.dialog());
		// For an unregistered user the count stays at 4: the launch counts no use and shows no
		// dialog.
		assertEquals(4, Controller.getController().getApplicationState().getGlobalInt(Controller.KEY_APP_USED_COUNT));
	}
}
