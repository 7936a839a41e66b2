package com.elrevio.AdPlatform;

import static org.junit.Assert.*;

import android.database.Cursor;

import com.belrilor.android.ui.AppDriver;
import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.HomeActivity;
import com.belrilor.android.ui.TitleActivityGroup;
import com.belrilor.android.ui.TitleWriter;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 41, ads: the ad state the reader keeps for the ad platform (Controller.setRemedyAdsGlobalValue
 * and each screen's local state), as RSAdControl records it in its SQLite table local_state. The
 * ad server can't be reached (no https, the SDKs are stand-ins), so no ad is shown and the screens
 * go on working.
 */
@RunWith(RobolectricTestRunner.class)
public class AdStateTest {
	private final AppDriver d = new AppDriver();

	@Test
	public void homeRecordsTrialUserAndFreeReaderAndTheScreensWorkWithoutAds() throws Exception {
		home(new TitleWriter.Variant());
		Map<String, String> state = recorded();
		assertEquals("1", state.get("AdTrialUser"));
		assertEquals("Free", state.get("ReaderMode"));
		assertEquals("Home", state.get(Controller.VIEW_NAME));
		RSAdHostView host = (RSAdHostView) d.view("AdHostView");
		// The ad listener only ever hears of a failure, so no sponsor unit is shown.
		assertFalse(host.isShowingSponsorUnit);

		d.row(TitleWriter.DISPLAY_NAME);
		assertTrue(d.screen(), d.current() instanceof TitleActivityGroup);
		// The document id is recorded once the title screen has opened.
		assertEquals(TitleWriter.DOC_ID, recorded().get(Controller.DOCUMENT_ID));
	}

	@Test
	public void drmTitleOutsideTheFreeListMakesThePaidReader() throws Exception {
		home(new TitleWriter.Variant().titleFlags(TitleWriter.TITLE_DRM));
		assertEquals("Paid", recorded().get("ReaderMode"));
		// The DRM flag changes ReaderMode only; the trial flag stays "1".
		assertEquals("1", recorded().get("AdTrialUser"));
	}

	private void home(TitleWriter.Variant v) throws Exception {
		// A new folder on each call, so each test installs only its own sample.
		File dir = Files.createTempDirectory("titles").toFile();
		TitleWriter.writeSample(dir, v);
		AppDriver.installTitles(dir);
		d.launch();
		d.click(d.view("accept"));
		d.click(d.view("close"));
		assertTrue(d.screen(), d.current() instanceof HomeActivity);
	}

	/** The last value recorded for each key of the local_state table, read through the platform's adapter. */
	static Map<String, String> recorded() {
		RSAdStateDbAdapter adapter = new RSAdStateDbAdapter(AppDriver.app()).open();
		Map<String, String> last = new HashMap<>();
		try (Cursor c = adapter.fetchAllStateEvents()) {
			// A later row for a key replaces an earlier one, so "last" relies on the cursor giving
			// rows oldest first.
			while (c.moveToNext())
				last.put(c.getString(c.getColumnIndexOrThrow(RSAdStateDbAdapter.KEY)),
						c.getString(c.getColumnIndexOrThrow(RSAdStateDbAdapter.VALUE)));
		}
		adapter.close();
		return last;
	}
}
