package com.belrilor.android.ui;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belrilor.android.install.ServerRig;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 24, MedAlerts: a channel package on the replacement server (medalerts/algeneral.zip, an ACT
 * title K2UEDTAL with two alerts) is fetched by the background MedAlert check into the MedAlert
 * title K2UFDATA (a DW title), listed on the home widget and in NativeMedAlertActivity, opened and
 * deleted. Without an account the widget says so; expired alerts go when the app starts.
 */
@RunWith(RobolectricTestRunner.class)
public class MedAlertJobsTest {
	static final String CHANNEL = "algeneral", DOC_ID = "K2UEDTAL";
	static final String[][] ALERTS = { { "ga101.htm", "Recall of Drug X", "Lot 7 of Drug X is recalled." },
			{ "ga102.htm", "New dosing guidance", "Halve the dose in renal failure." } };

	private ServerRig rig;

	@After
	public void stop() {
		// The account-less test makes no rig, so rig is null there.
		if (rig != null)
			rig.stop();
	}

	@Test
	public void withoutAccountTheWidgetAsksForOne() throws Exception {
		AppDriver d = new AppDriver();
		d.launch();
		d.click(d.view("accept"));
		d.click(d.view("close"));
		// With no rig there is no account, and the widget shows this line instead of alerts.
		assertEquals("You need a Belrilor account to view MedAlert", text(d.view("nulllistinfo")));
	}

	@Test
	public void alertsAreFetchedListedOpenedAndDeleted() throws Exception {
		rig = new ServerRig().signedIn();
		// The server serves the channel package as medalerts/algeneral.zip.
		writeChannel(new File(rig.folder, "medalerts"));
		AppDriver d = rig.home();
		// the MedAlert check runs in the background after the start; the preview lists what it fetched
		assertTrue(d.screen(), rig.until(() -> d.text("Recall of Drug X") != null));

		tapRow(d, "Recall of Drug X");
		assertTrue(d.screen(), d.current() instanceof TitleActivityGroup);
		assertTrue(d.page("text"), d.page("text").contains("Lot 7 of Drug X is recalled."));
		d.back();

		// Opens the MedAlert list screen directly rather than through the widget.
		d.start(new Intent(AppDriver.app(), NativeMedAlertActivity.class));
		// the alert just read is no longer among the unread ones
		assertNotNull(d.screen(), d.text("New dosing guidance"));
		assertNull(d.screen(), d.text("Recall of Drug X"));
		// showall lists read alerts as well as unread ones.
		d.click(d.view("showall"));
		assertNotNull(d.screen(), d.text("Recall of Drug X"));

		// Edit mode gives each row its own delete button.
		d.click(d.view("edit"));
		ListView list = (ListView) d.view("med_list");
		View row = rowShowing(list, "Recall of Drug X");
		d.click(row.findViewById(R.id.delete));
		assertNotNull(d.screen(), d.text("Are you sure you want to delete Recall of Drug X?"));
		d.click(d.text("Yes"));
		d.await(() -> d.text("Recall of Drug X") == null);
		assertNotNull(d.screen(), d.text("New dosing guidance"));
		// Deleting also removes the topic from the MedAlert title, not only from the list.
		assertNull(Controller.getController().getNativeMedAlertManager().getMedAlertTitle().getTopic("ga101.htm"));
	}

	/** Taps the row of a list that shows text (the list's own item click, as a finger does). */
	static void tapRow(AppDriver d, String text) {
		ListView list = (ListView) d.view("med_list");
		View row = rowShowing(list, text);
		// Uses the row's own position and id, as the list does on a tap; settle lets the opened
		// screen start.
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		d.settle();
	}

	static View rowShowing(ListView list, String text) {
		// Only rows that are laid out are searched, so a row scrolled out of view is not found and
		// the method throws.
		for (int i = 0; i < list.getChildCount(); i++) {
			View found = list.getChildAt(i).findViewById(R.id.list_item_text);
			// contentEquals compares against any CharSequence, so styled text matches too.
			if (found instanceof TextView && text.contentEquals(((TextView) found).getText()))
				return list.getChildAt(i);
		}
		throw new AssertionError("no row " + text);
	}

	@Test
	public void expiredAlertIsDeletedAtStartUp() throws Exception {
		rig = new ServerRig().signedIn();
		// The MedAlert title is written straight to the card before start, because the start-up
		// cleanup is what is tested.
		File title = new File(android.os.Environment.getExternalStorageDirectory(), "Belrilor/K2UFDATA");
		writeMedAlertTitle(title, new String[][] { { "old.htm", "Expired alert", "01/01/2020" },
				{ "new.htm", "Current alert", "12/31/2099" } });
		// An empty folder: no other titles are installed alongside the MedAlert title.
		AppDriver.installTitles(Files.createTempDirectory("none").toFile());
		AppDriver d = rig.home();
		assertTrue(d.screen(), rig.until(() -> d.text("Current alert") != null));
		assertNull(d.screen(), d.text("Expired alert"));
		assertFalse(new File(title, "old.htm").exists());
		assertTrue(new File(title, "new.htm").exists());
	}

	static String text(View v) {
		assertNotNull("no such view", v);
		return ((TextView) v).getText().toString();
	}

	/** An ACT channel title (TitleWriter's formats, uncompressed, no indices) zipped as the server's channel package. */
	static File writeChannel(File medalerts) throws IOException {
		// The title folder must be named DOC_ID inside the zip.
		File dir = new File(Files.createTempDirectory("channel").toFile(), DOC_ID);
		dir.mkdirs();
		String[] urls = new String[ALERTS.length], names = new String[ALERTS.length];
		byte[][] pages = new byte[ALERTS.length][];
		for (int i = 0; i < ALERTS.length; i++) {
			urls[i] = ALERTS[i][0];
			names[i] = ALERTS[i][1];
			pages[i] = TitleWriter.latin("<html><body><h2>" + ALERTS[i][1] + "</h2><p>" + ALERTS[i][2] + "</p></body></html>");
		}
		TitleWriter.Buf cfg = new TitleWriter.Buf().li(2).fixed(DOC_ID.substring(0, 4), 4).li(0).fixed(DOC_ID.substring(4), 4);
		cfg.fixed("k000", 4).li(0).ls("gnal").ls("").ls("General alerts").li(0);
		TitleWriter.write(dir, "install.cfg", cfg.toByteArray());
		TitleWriter.write(dir, "gnal.act", TitleWriter.act(0, urls, new int[urls.length], pages, false));
		TitleWriter.write(dir, "gnal.ttl", TitleWriter.ttl(names));
		TitleWriter.write(dir, "gnal.tag", TitleWriter.tag("Text", "T"));
		TitleWriter.write(dir, "gnal.atr", TitleWriter.atr(urls.length));
		TitleWriter.write(dir, "version.txt", TitleWriter.latin("1.0.1"));
		medalerts.mkdirs();
		return TitleWriter.writeZip(dir, new File(medalerts, CHANNEL + ".zip"));
	}

	/**
	 * The MedAlert title as DWTitle keeps it (dwtitle.cfg, MasterRecord.bin and a file per topic,
	 * all big-endian with int-length ISO strings), its alerts (url, name, expiry) released on
	 * 01/02/2020.
	 */
	static void writeMedAlertTitle(File dir, String[][] alerts) throws IOException {
		dir.mkdirs();
		Out cfg = new Out();
		cfg.writeInt(1);
		cfg.iso("K2UF").iso("DATA").iso("").iso("MedAlert");
		// One attribute pair follows, Hide=true.
		cfg.writeInt(1);
		cfg.iso("Hide").iso("true");
		Files.write(new File(dir, "dwtitle.cfg").toPath(), cfg.bytes());
		Out master = new Out();
		master.writeInt(0); // structure version
		master.writeInt(0); // indices
		master.writeBoolean(false); // no table of contents
		master.writeInt(alerts.length);
		for (String[] a : alerts) {
			master.iso(a[0]).iso(a[1]);
			master.writeInt(2); // a topic of sections
			master.writeInt(1);
			master.writeInt(2);
			master.iso("Expiration").iso(a[2]).iso("ReleaseDate").iso("01/02/2020");
			for (int i = 0; i < 5; i++) // keywords, toc entries, index entries, notifications, see also
				master.writeInt(0);
			byte[] html = TitleWriter.latin("<html><body><p>" + a[1] + "</p></body></html>");
			Out content = new Out();
			// The prefix counts the bytes written after it: "Text" as 4 + 4, "T" as 4 + 1, then
			// the int length of html and the html itself. A 50-byte page gives 67.
			content.writeInt(4 + 4 + 4 + 1 + 4 + html.length);
			content.iso("Text").iso("T");
			content.writeInt(html.length);
			content.write(html);
			Files.write(new File(dir, a[0]).toPath(), content.bytes());
		}
		Files.write(new File(dir, "MasterRecord.bin").toPath(), master.bytes());
	}

	static final class Out extends DataOutputStream {
		Out() {
			super(new ByteArrayOutputStream());
		}

		Out iso(String s) throws IOException {
			// The prefix is the char count; it equals the byte count because ISO-8859-1 writes one
			// byte per char.
			writeInt(s.length());
			write(TitleWriter.latin(s));
			return this;
		}

		byte[] bytes() {
			// DataOutputStream writes through to out with no buffer of its own, so these bytes
			// include everything written so far.
			return ((ByteArrayOutputStream) out).toByteArray();
		}
	}
}
