package com.belrilor.mdp.install;

import static org.junit.Assert.*;

import android.os.Environment;

import com.belrilor.android.install.ServerRig;
import com.belrilor.android.ui.AppDriver;
import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.TitleWriter;
import com.belrilor.mdp.tracking.MetricManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 42, usage tracking: what the user does is recorded on the device by the Track* clients
 * (MetricManager's trace file K9SRDTVX/srvx.out), and the next start's TrackingUpdateClient sends
 * the batch to the stat server (the replacement server keeps it in uploads/) and clears it.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackingUploadTest {
	private ServerRig rig;

	@After
	public void stop() {
		rig.stop();
	}

	@Test
	public void recordsAreUploadedAtTheNextStartAndCleared() throws Exception {
		rig = new ServerRig();
		readATopic();
		int before = uploads().length;

		rig.d.launch();
		assertTrue("nothing uploaded", rig.until(() -> uploads().length > before));
		String sent = read(uploads()[before]);
		assertTrue(sent, sent.contains(TitleWriter.DOC_ID)); // the title read (MetricManager's resource record)
		assertTrue(sent, sent.contains("Alpha")); // the index entry tapped (TrackContainer)
		assertTrue(sent, sent.contains("t1.htm")); // the topic shown (TrackTopic)
		// the batch the server accepted is gone from the device
		assertTrue(rig.until(() -> !trace("srvx.000").exists()));
	}

	@Test
	public void recordsStayWhenTheStatServerCannotBeReached() throws Exception {
		rig = new ServerRig();
		readATopic();
		rig.server.stop();

		rig.d.launch();
		// the batch is set aside for the upload, which fails: it waits on the device for the next one
		assertTrue(rig.until(() -> trace("srvx.000").exists()
				&& !Controller.getController().getUpdateManager().isUpdating()));
		assertTrue(read(trace("srvx.000")).contains("t1.htm"));
		assertTrue(MetricManager.getInstance().containsTrackingRecords());
	}

	/** Starts with the sample title, opens it from the home screen and reads Introduction. */
	private void readATopic() throws Exception {
		File dir = Files.createTempDirectory("titles").toFile();
		TitleWriter.writeSample(dir);
		AppDriver.installTitles(dir);
		rig.home();
		// this start's own upload of what the start-up recorded is done first
		assertTrue(rig.until(() -> Controller.getController().getApplicationState()
				.getGlobalLong(TrackingUpdateClient.KEY_LASTTRACKINGUPDATE) > 0));
		rig.d.row(TitleWriter.DISPLAY_NAME);
		rig.d.row("Alpha");
		// the records are written on the app's timer thread
		assertTrue("nothing recorded", rig.until(() -> read(trace("srvx.out")).contains("t1.htm")));
	}

	static String read(File f) {
		try {
			return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1) : "";
		} catch (java.io.IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	/** A file of the trace folder, on the card or in the device memory, wherever MetricManager keeps it. */
	static File trace(String name) {
		File card = new File(Environment.getExternalStorageDirectory(), "Belrilor/" + MetricManager.TRACE_DOCID);
		File device = new File(AppDriver.app().getDir("Belrilor", 0), MetricManager.TRACE_DOCID);
		return new File(card.exists() ? card : device, name);
	}

	private File[] uploads() {
		File[] files = new File(rig.folder, "uploads").listFiles((d, n) -> n.startsWith("metrics-"));
		return files == null ? new File[0] : files;
	}
}
