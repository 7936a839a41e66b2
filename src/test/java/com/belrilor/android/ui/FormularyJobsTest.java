package com.belrilor.android.ui;

import com.belrilor.mdp.art.Formulary;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 12: the formulary topics "Drug X Coverage" and "Drug X Strengths" of ToolTitles, whose
 * coverage depends on the health plan chosen in FormularyPlanSelectionDialog.
 */
@RunWith(RobolectricTestRunner.class)
public class FormularyJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private AppDriver d;

	@Test
	public void choosingAPlanShowsItsCoverage() throws Exception {
		// true keeps both plan files, so the chooser has plans to offer.
		openCoverage(true);
		// no plan chosen yet: the help text with a select-plan button, and the plans to choose from
		assertTrue(d.page("text").contains("selectplan.png"));
		assertNotNull(d.text("Select a Plan"));
		assertNotNull(d.text("Alpha Plan"));
		d.row("Alpha Plan");

		// Picking a plan closes the chooser.
		assertNull(AppDriver.dialog());
		String page = d.page("text");
		assertTrue(page, page.contains("<b>Alpha Plan</b>") && page.contains("../frm/2.gif") && page.contains("\"2.htm\""));
		assertEquals("Alpha Plan", Controller.getController().getApplicationState()
				.getStringValue(TitleWriter.DOC_ID, Formulary.FORMULARY_SELECTED_PLAN));

		// the change-plan button (the page's first link) offers the plans again
		assertTrue(page.contains("changeplan.png"));
		// Link 0 is the change-plan button.
		d.followLink("text", 0);
		d.row("Beta Plan");
		page = d.page("text");
		assertTrue(page, page.contains("<b>Beta Plan</b>") && page.contains("../frm/5.gif"));
	}

	@Test
	public void brandLinkShowsTheStrengthsForThePlan() throws Exception {
		openCoverage(true);
		d.row("Beta Plan");
		d.followLink("text", 2); // after the change-plan button and the status link

		assertTrue(d.screen(), d.current() instanceof TopicPopupActivity);
		String page = d.page("text");
		assertTrue(page, page.contains("<b>Beta Plan</b>") && page.contains("Prior Authorization"));
		assertTrue(page, page.contains("10 mg") && page.contains("Take with food"));
	}

	@Test
	public void withoutPlansOnlyTheHelpShows() throws Exception {
		openCoverage(false);

		String page = d.page("text");
		assertTrue(page, page.contains("Currently there are no plans downloaded to this device."));
		assertTrue(page, !page.contains("selectplan.png"));
		assertNull(AppDriver.dialog());
	}

	/** Opens the title at its Main Index and its entry "Coverage". */
	private void openCoverage(boolean plans) throws Exception {
		// Called once per test: newFolder refuses a name that already exists.
		File dir = tmp.newFolder("titles");
		File title = ToolTitles.write(dir);
		if (!plans) {
			// With both plan files gone, the title has no plans and only the help text shows.
			new File(title, "p1.pln").delete();
			new File(title, "p2.pln").delete();
		}
		AppDriver.installTitles(dir);
		d = new AppDriver();
		d.launchToHome();
		d.row(TitleWriter.DISPLAY_NAME);
		d.row("Coverage");
		// The current screen has to name the coverage topic before any page is read.
		assertTrue(d.screen(), d.screen().contains("Drug X Coverage"));
	}
}
