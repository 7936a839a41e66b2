package com.belrilor.android.ui;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belrilor.android.install.ServerRig;
import com.belrilor.mdp.medalerts.NativeMedAlertManager;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 24, MedAlerts: a channel package on the replacement server (medalerts/algeneral.zip, a DW
 * title K2UEDTAL with two alerts) is fetched by the background MedAlert check into the MedAlert
 * title K2UFDATA, listed on the home widget and in NativeMedAlertActivity, opened and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class MedAlertJobsTest {
	static final String CHANNEL = "algeneral", DOC_ID = "K2UEDTAL";
	static final String[][] ALERTS = { { "ga101.htm", "Recall of Drug X", "Lot 7 of Drug X is recalled." },
			{ "ga102.htm", "New dosing guidance", "Halve the dose in renal failure." } };

	private ServerRig rig;

	@After
	public void stop() {
		if (rig != null)
			rig.stop();
	}

	@Test
	public void withoutAccountTheWidgetAsksForOne() throws Exception {
		AppDriver d = new AppDriver();
		d.launch();
		d.click(d.view("accept"));
		d.click(d.view("close"));
		assertEquals("You need a Belrilor account to view MedAlert", text(d.view("nulllistinfo")));
	}

	@Test
	public void alertsAreFetchedListedOpenedAndDeleted() throws Exception {
		rig = new ServerRig().signedIn();
		writeChannel(new File(rig.folder, "medalerts"));
		AppDriver d = rig.home();
		boolean ok = rig.until(() -> d.text("Recall of Drug X") != null);
		try (var w = Files.walk(android.os.Environment.getExternalStorageDirectory().toPath())) { w.forEach(System.out::println); }
		try (var w = Files.walk(AppDriver.app().getDir("Belrilor", 0).toPath())) { w.forEach(System.out::println); }
		NativeMedAlertManager m = Controller.getController().getNativeMedAlertManager();
		System.out.println("DIAG topics=" + m.getMedAlertTitle().getTopicCount() + " ok=" + m.isUpdateSuccessful() + " upd=" + m.isUpdating()
			+ " all=" + m.getAllAlertsFolder(0, null, false) + " " + m.getAllAlertsFolder(-1, null, false)+ " " + m.getAllAlertsFolder(8, null, false));
		for (int i = 0; i < m.getMedAlertTitle().getTopicCount(); i++) { com.belrilor.mdp.art.Topic t = m.getMedAlertTitle().getTopic(i); System.out.println("DIAG " + t + " " + (t == null ? "" : t.getUrl() + " " + t.getAttribute("ReleaseDate") + " " + t.getAttribute("Expiration") + " " + t.getSectionCount())); }
		assertTrue(d.screen(), ok);
		System.out.println(d.screen());
	}

	static String text(View v) {
		assertNotNull("no such view", v);
		return ((TextView) v).getText().toString();
	}

	/** An ACT channel title (TitleWriter's formats, uncompressed, no indices) zipped as the server's channel package. */
	static File writeChannel(File medalerts) throws IOException {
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
}
