/*
 * Each test starts a local replacement server with its own folder and login, installs the tool
 * titles, points the app at the server, stores the same login, and opens the "Requests" topic.
 * From there a test taps a link in that topic, fills the dialog it opens and confirms, then checks
 * what the title manager has queued. The first test also runs an update check and reads the
 * server's uploads folder, telling uploads apart by file-name prefix. The server, the uploads
 * folder and the driver are made fresh for each test by start and released by stop.
 */
package com.belrilor.mdp.install;

import android.app.Dialog;
import android.widget.EditText;

import com.belrilor.android.ui.AppDriver;
import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.R;
import com.belrilor.android.ui.TitleWriter;
import com.belrilor.android.ui.ToolTitles;
import com.belrilor.mdp.art.TitleManager;
import com.belrilor.stubs.ReplacementServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Job 13: "Email me" and e-mail attachment requests made in the topic "Requests" of ToolTitles are
 * queued and sent to the replacement server by the next update check (the background
 * ProductUpdateClient's SubscriptionCheck), which then clears the queue.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailQueueTest {
	static final String USER = "reader@example.com", PASSWORD = "secret";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private ReplacementServer server;
	private File uploads;
	private AppDriver d;

	@Before
	public void start() throws Exception {
		File serverDir = tmp.newFolder("server");
		uploads = new File(serverDir, "uploads");
		server = new ReplacementServer(0, serverDir, USER, PASSWORD);
		server.start();
		File titles = tmp.newFolder("titles");
		ToolTitles.write(titles);
		AppDriver.installTitles(titles);
		AppDriver.setServer("127.0.0.1:" + server.getPort());
		AppDriver.setState("S", ProductCheck.KEY_USER, USER);
		AppDriver.setState("S", ProductCheck.KEY_PASSWORD, PASSWORD);
		// the last update check was just done: the next one is the one a test starts
		AppDriver.setState("L", ProductUpdateClient.KEY_LASTUPDATECHECK, String.valueOf(System.currentTimeMillis()));
		d = new AppDriver();
		// Home, then the title, then its "Requests" topic: every test begins on that topic.
		d.launchToHome();
		d.row(TitleWriter.DISPLAY_NAME);
		d.row("Requests");
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void requestsAreSentWithTheNextUpdateCheck() throws Exception {
		d.followLink("text", 0); // Email me
		assertEquals(USER, ((EditText) AppDriver.dialog().findViewById(R.id.toemail)).getText()
				.toString());
		d.click(d.text("Confirm"));
		d.followLink("text", 1); // the PDFs
		((EditText) AppDriver.dialog().findViewById(R.id.emailedittext)).setText("a@example.com");
		d.click(AppDriver.dialog().findViewById(R.id.confirm));
		assertTrue(TitleManager.getInstance().getEmailMeManager().containsEmailMeRecords());
		assertTrue(TitleManager.getInstance().getEmailAttachmentManager().containsEmailAttachmentRecords());

		// The upload runs apart from this call, so the test polls until both files are non-empty;
		// uploaded returns "" while a file is absent.
		Controller.getController().getUpdateManager().getProductUpdateClient().updateNow();
		d.await(() -> uploaded("emailattachment-").length() > 0 && uploaded("emailme-").length() > 0);

		String emailMe = uploaded("emailme-");
		assertTrue(emailMe, emailMe.contains("<Email>" + USER + "</Email>") && emailMe.contains("v1.htm</URL>"));
		String attachments = uploaded("emailattachment-");
		assertTrue(attachments, attachments.contains("<To>a@example.com</To>")
				&& attachments.contains("<fileName>leaflet.pdf</fileName>") && attachments.contains("<fileName>dosing.pdf</fileName>"));
		// Counting the parsed file elements, and not only checking the names, also catches a PDF
		// sent twice.
		assertEquals(2, DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new ByteArrayInputStream(attachments.getBytes(StandardCharsets.UTF_8))).getElementsByTagName("file").getLength());
		// The queues are cleared after the upload, so this waits again instead of asserting at
		// once.
		d.await(() -> !TitleManager.getInstance().getEmailMeManager().containsEmailMeRecords()
				&& !TitleManager.getInstance().getEmailAttachmentManager().containsEmailAttachmentRecords());
	}

	@Test
	public void invalidCcIsRefusedAndNothingQueued() {
		d.followLink("text", 0);
		((EditText) AppDriver.dialog().findViewById(R.id.ccemail)).setText("not an address");
		d.click(d.text("Confirm"));

		// The dialog stays open on a bad Cc, so the field is read again to see the error set on
		// it.
		EditText cc = (EditText) AppDriver.dialog().findViewById(R.id.ccemail);
		assertEquals("Please enter a valid email address in Cc.", String.valueOf(cc.getError()));
		assertFalse(TitleManager.getInstance().getEmailMeManager().containsEmailMeRecords());
	}

	@Test
	public void onlyTheTickedAttachmentsAreRequested() {
		d.followLink("text", 1);
		Dialog request = AppDriver.dialog();
		d.click(request.findViewById(R.id.attachment));
		d.row("Dosing"); // both start ticked
		d.click(AppDriver.dialog().findViewById(R.id.done));
		((EditText) request.findViewById(R.id.emailedittext)).setText("a@example.com, b@example.com");
		d.click(request.findViewById(R.id.confirm));

		// The record is read straight from the queue; no update check runs in this test.
		String[] records = TitleManager.getInstance().getEmailAttachmentManager().getXmlRecords();
		assertEquals(1, records.length);
		assertTrue(records[0], records[0].contains("<To>a@example.com,b@example.com</To>")
				&& records[0].contains("<fileName>leaflet.pdf</fileName>") && !records[0].contains("dosing.pdf"));
	}

	/** The text of the upload whose name starts so, or "". */
	private String uploaded(String prefix) {
		// listFiles returns null while the uploads folder does not exist yet; only the first match
		// is read.
		File[] files = uploads.listFiles((dir, name) -> name.startsWith(prefix));
		try {
			return files == null || files.length == 0 ? "" : new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
		} catch (java.io.IOException e) {
			// The read failure becomes an AssertionError, so callers such as the await conditions
			// need not declare IOException.
			throw new AssertionError(e);
		}
	}
}
