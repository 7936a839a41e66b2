package com.belrilor.mdp.install;

import static org.junit.Assert.*;

import android.os.Environment;

import com.belrilor.android.install.ServerRig;
import com.belrilor.android.ui.AppDriver;
import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.TitleWriter;
import com.belrilor.mdp.tracking.MetricManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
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
		// Uploads made by the start inside readATopic are set aside, so only what this launch
		// sends is checked.
		java.util.List<File> before = java.util.Arrays.asList(uploads());

		rig.d.launch();
		// A one-element array lets the polling lambda hand its result out.
		String[] sent = { "" };
		assertTrue("nothing uploaded", rig.until(() -> {
			// Each poll rebuilds the text from every new file, so a file that is still growing is
			// read again.
			sent[0] = "";
			for (File f : uploads())
				if (!before.contains(f))
					sent[0] += read(f);
			return sent[0].contains("t1.htm");
		}));
		// the topic shown (TrackTopic), the index entry tapped (TrackContainer), the title read (resource record)
		assertTrue(sent[0], sent[0].contains("Alpha") && sent[0].contains(TitleWriter.DOC_ID));
		// the batch the server accepted is gone from the device
		assertTrue(rig.until(() -> !trace("srvx.000").exists()));
	}

	@Test
	public void recordsStayWhenTheStatServerCannotBeReached() throws Exception {
		rig = new ServerRig();
		readATopic();
		// With the server stopped before the launch, that start's upload has to fail.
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
		// The manager is reset before the app starts, so the start records into fresh state.
		newMetricManager();
		rig.home();
		// this start's own upload of what the start-up recorded is done first
		assertTrue(rig.until(() -> Controller.getController().getApplicationState()
				.getGlobalLong(TrackingUpdateClient.KEY_LASTTRACKINGUPDATE) > 0));
		rig.d.row(TitleWriter.DISPLAY_NAME);
		rig.d.row("Alpha");
		// the records are written on the app's timer thread
		assertTrue("nothing recorded", rig.until(() -> read(trace("srvx.out")).contains("t1.htm")));
	}

	/**
	 * MetricManager is a static final singleton made when its class loads: once per process on a
	 * device, but under Robolectric it stays from an earlier test, sized for that test's storage.
	 * Its state is set as a new process would make it (the constructor's fields).
	 */
	static void newMetricManager() throws ReflectiveOperationException {
		// The fresh instance supplies what the constructor sets. Static fields are skipped, which
		// leaves the singleton reference itself in place.
		MetricManager fresh = new MetricManager(), kept = MetricManager.getInstance();
		for (Field f : MetricManager.class.getDeclaredFields()) {
			if (!Modifier.isStatic(f.getModifiers())) {
				f.setAccessible(true);
				f.set(kept, f.get(fresh));
			}
		}
	}

	static String read(File f) {
		try {
			// ISO-8859-1 maps every byte to one char, so any trace bytes can be searched. A
			// missing file reads as "".
			return f.isFile() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1) : "";
		} catch (java.io.IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	/** A file of the trace folder, on the card or in the device memory, wherever MetricManager keeps it. */
	static File trace(String name) {
		File card = new File(Environment.getExternalStorageDirectory(), "Belrilor/" + MetricManager.TRACE_DOCID);
		File device = new File(AppDriver.app().getDir("Belrilor", 0), MetricManager.TRACE_DOCID);
		// The card folder wins whenever it exists.
		return new File(card.exists() ? card : device, name);
	}

	private File[] uploads() {
		// Only the stat server's files are counted, not other uploads in the same folder.
		File[] files = new File(rig.folder, "uploads").listFiles((d, n) -> n.startsWith("metrics-"));
		return files == null ? new File[0] : files;
	}
}
