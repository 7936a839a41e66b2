package com.belrilor.mdp.ui;

import static org.junit.Assert.*;

import android.widget.TextView;

import com.belrilor.android.ui.AppDriver;
import com.belrilor.android.ui.HomeActivity;
import com.belrilor.android.ui.TitleWriter;
import com.belrilor.mdp.security.CodeRefusalTest;
import com.belrilor.mdp.security.UnlockCode;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A title with the DRM flag opens only with an unlock code it accepts (AbstractDrmManager.canOpenTitle
 * from Controller.setActiveTitle): without one, or with a stored one that does not fit (checksum not
 * made for this device, product not this title's), the user is told it is locked and stays home.
 */
@RunWith(RobolectricTestRunner.class)
public class DrmTest {
	/**
	 * The text must match exactly, including the two spaces after the first sentence.
	 */
	static final String LOCKED = "Resource 'Sample Title' is locked.  Please reinstall this resource.";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private AppDriver home(String storedUnlockCode) throws Exception {
		File dir = tmp.newFolder("titles");
		TitleWriter.writeSample(dir, new TitleWriter.Variant().titleFlags(TitleWriter.TITLE_DRM));
		AppDriver.installTitles(dir);
		if (storedUnlockCode != null) {
			// A line in the app state file's own form: doc id, "S", key and code, separated by
			// tabs. It is appended before launch so the app reads it at start, and existing state
			// is kept.
			Files.write(new File(AppDriver.app().getFilesDir(), "appstate.txt").toPath(),
					(TitleWriter.DOC_ID + "\tS\t" + AbstractDrmManager.KEY_UNLOCKCODE + "\t" + storedUnlockCode + "\n")
							.getBytes("UTF-8"), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
		AppDriver d = new AppDriver();
		d.launch();
		// "accept" and "close" are clicked before the titles list is reached.
		d.click(d.view("accept"));
		d.click(d.view("close"));
		return d;
	}

	private static void assertLocked(AppDriver d) {
		assertTrue(d.screen(), d.current() instanceof HomeActivity);
		assertNotNull(d.screen(), AppDriver.dialog());
		assertNotNull(d.screen(), d.text(LOCKED));
	}

	@Test
	public void aDrmTitleWithoutUnlockCodeStaysLocked() throws Exception {
		AppDriver d = home(null);
		d.row(1); // "Sample Title" (row 0 is the home panel's item)
		assertLocked(d);
	}

	@Test
	public void aStoredCodeThatDoesNotFitLeavesItLocked() throws Exception {
		String code = CodeRefusalTest.unlockCodeWithWrongChecksum();
		// The code is checked as well formed first, so the title stays locked because of the
		// checksum, not because the code cannot be read.
		assertTrue(new UnlockCode(code).isValid());
		AppDriver d = home(code);
		d.row(1); // "Sample Title" (row 0 is the home panel's item)
		assertLocked(d);
	}
}
