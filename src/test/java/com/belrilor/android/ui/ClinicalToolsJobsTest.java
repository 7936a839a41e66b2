/*
 * Each test writes the sample title to a temporary folder, installs it on the card, launches to
 * home and opens the title. It then switches the title's index through the spinner, ticks rows and
 * presses Go. Screens that open inside the title's ActivityGroup are reached through screen(), the
 * group's current child. Screens started on top of the group are reached through d.current().
 */
package com.belrilor.android.ui;

import android.app.ActivityGroup;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 22 (drug-interaction analyzer) and 23 (check-box index) on the sample title's "Drugs" and
 * "Findings" indices, chosen in the index spinner as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public class ClinicalToolsJobsTest {
	/** Rows of the index spinner: Main Index, Findings, Drugs, Contents. */
	static final int FINDINGS = 1, DRUGS = 2;

	/**
	 * Each test gets its own folder, removed after it, so titles from one test never show in
	 * another.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private AppDriver d;

	@Before
	public void openTitle() throws Exception {
		// The titles are in place before the launch, so the app finds them when it starts.
		File dir = tmp.newFolder("titles");
		TitleWriter.writeSample(dir);
		AppDriver.installTitles(dir);
		d = new AppDriver();
		d.launchToHome();
		assertTrue(d.screen(), d.current() instanceof HomeActivity);
		d.row(TitleWriter.DISPLAY_NAME);
	}

	@Test
	public void interactionOfTwoTickedDrugs() {
		showIndex(DRUGS);
		// The label joins the index name and the title's name.
		assertEquals("Drugs ( Sample Title )", spinnerText());
		d.row(0);
		d.row(1);
		d.click(d.view("go_btn"));

		// The result opens inside the group, so d.current() would still be the group itself.
		assertTrue(screen() instanceof MapResultActivity);
		assertEquals("Result 1 of 1", ((TextView) d.view("header_text")).getText().toString());
		// page() waits until the browser is done loading before reading its HTML.
		String page = d.page("text");
		assertTrue(page, page.contains("Drug A") && page.contains("Drug B"));
		d.click(d.view("showall_btn"));
		assertNotNull(d.text("2 terms selected"));
		assertNotNull(d.text("Drug B"));
		// Dismissed directly, not through AppDriver, so nothing settles here; the next click
		// settles.
		AppDriver.dialog().dismiss();
		// Details opens the interaction's monograph
		d.click(d.view("details_button"));
		assertTrue(screen() instanceof TopicActivity);
		assertTrue(d.page("text").contains("Drug A and Drug B interact."));
	}

	@Test
	public void pillIconListsInteractingDrugsAndTheirInfo() {
		showIndex(DRUGS);
		d.click(d.view("list_item_extra"));

		assertTrue(screen() instanceof MapDrugActivity);
		assertEquals("Drug A interacts with:", ((TextView) d.view("header_text")).getText().toString());
		AdapterView<?> list = (AdapterView<?>) screen().findViewById(android.R.id.list);
		assertEquals(1, list.getCount());
		// Only one drug interacts, so the list holds a single row.
		d.click(list.getChildAt(0).findViewById(R.id.significance));

		// Unlike the result screens, the info screen opens on top of the group, so d.current() is
		// checked.
		assertTrue(d.current() instanceof MapInfoActivity);
		String page = d.page("text");
		assertTrue(page, page.contains("Drug A") && page.contains("Drug B"));
	}

	@Test
	public void drugUntickedInShowAllLeavesTooFewForGo() {
		showIndex(DRUGS);
		d.row(0);
		d.row(1);
		d.click(d.view("showall_btn"));
		assertNotNull(d.text("2 Selected Items"));
		// Taps Drug B in the dialog's list, unticking it and leaving one drug ticked.
		d.row("Drug B");
		AppDriver.dialog().dismiss();
		// The dismiss bypassed AppDriver, so the looper is run here before Go is pressed.
		d.settle();
		d.click(d.view("go_btn"));

		// Too few drugs are ticked, so Go stays on the index and shows its hint.
		assertTrue(screen() instanceof MapIndexActivity);
		assertNotNull(d.text("Select two or more drugs and then select Go to find interactions."));
	}

	@Test
	public void drugsWithoutInteractionShowNoResult() {
		showIndex(DRUGS);
		d.row(0);
		// Rows 0 and 2 are a pair with no interaction between them.
		d.row(2);
		d.click(d.view("go_btn"));

		assertTrue(screen() instanceof MapResultActivity);
		assertEquals("No Interactions Found", ((TextView) d.view("header_text")).getText().toString());
		assertTrue(d.page("text").startsWith("There were no significant interactions identified"));
		assertEquals(View.GONE, d.view("details_button").getVisibility());
	}

	@Test
	public void tickedFindingsListTheirTopics() {
		showIndex(FINDINGS);
		assertEquals("Findings ( Sample Title )", spinnerText());
		d.row(0);
		d.row(1);
		d.click(d.view("go_btn"));

		assertTrue(screen() instanceof CheckResultActivity);
		// the list fills from a worker thread behind a busy dialog
		AdapterView<?> list = (AdapterView<?>) screen().findViewById(android.R.id.list);
		// await settles and polls every 50 ms, for at most 10 s, until the worker's rows show.
		d.await(() -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0);
		// Cough: t1, t2; Fever: t2, t3. Details is found by both, so it comes first.
		assertEquals(3, list.getCount());
		assertEquals("3 Matching Items", ((TextView) d.view("header_text")).getText().toString());
		assertNotNull(d.text("Details"));
		assertNotNull(d.text("Introduction"));
		assertNotNull(d.text("Summary"));
		// the findings the results match
		d.click(d.view("show_btn"));
		assertNotNull(d.text("2 Selected Items"));
		assertNotNull(d.text("Cough"));
		assertNotNull(d.text("Fever"));
		AppDriver.dialog().dismiss();
		// Row 0 is Details, listed first, and it opens inside the group.
		d.row(0);
		assertTrue(screen() instanceof TopicActivity);
	}

	@Test
	public void goWithNoFindingTickedIsRefused() {
		showIndex(FINDINGS);
		// With nothing ticked, Go is refused and the index stays showing.
		d.click(d.view("go_btn"));

		assertTrue(screen() instanceof CheckIndexActivity);
		assertNotNull(d.text("You did not select any items."));
	}

	/** Picks a row of the index spinner; the spinner reacts once it is laid out again. */
	private void showIndex(int row) {
		Spinner spinner = (Spinner) d.view("select");
		// false turns off the animation; requestLayout and settle let the spinner report the new
		// row, so the index actually changes.
		spinner.setSelection(row, false);
		spinner.requestLayout();
		d.settle();
	}

	private String spinnerText() {
		// Reads the label from the spinner's selected row, not from the adapter.
		return ((TextView) ((Spinner) d.view("select")).getSelectedView().findViewById(R.id.list_item_text))
				.getText().toString();
	}

	/** The screen the title group shows. */
	private android.app.Activity screen() {
		// Casts current() to the group, so calling this on any other screen fails with a
		// ClassCastException.
		return ((ActivityGroup) d.current()).getLocalActivityManager().getCurrentActivity();
	}
}
