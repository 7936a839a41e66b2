/*
 * Builds two titles, the sample with a drug-keyword file and a copy in category "kdrg" under
 * another id, then drives SmartLink from a topic, an index or the contents. Each test opens the
 * sample from home, triggers the link by MENU_LINK or the overlay's smartlink button, and checks
 * the dialog titles, the rows offered and which topic or index ends up shown. topicName,
 * dialogTitle and indexName read that state from the current screen and dialog.
 */
package com.belrilor.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 16: SmartLink from a topic, the contents or an index to another title. */
@RunWith(RobolectricTestRunner.class)
public class LinkJobsTest {
	static final String GUIDE = "Drug Guide";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final AppDriver d = new AppDriver();

	/**
	 * The sample title, whose Introduction topic has the drug keywords Alpha and Gamma (a
	 * cookie file, ztst.drg), and a copy of it as ZDRGDATA, "Drug Guide", of the drugs category, which
	 * opens at its contents.
	 */
	static void writeTwoTitles(File dir, File scratch) throws Exception {
		writeSampleWithKeywords(dir);
		writeGuide(dir, scratch, "ZDRGDATA", GUIDE, "");
	}

	static void writeSampleWithKeywords(File dir) throws Exception {
		File sample = TitleWriter.writeSample(dir);
		// The header is 4 + 44 + 4 + 2 + 14 + 4 + 4 = 76 bytes, and each topic then gets an 8-byte
		// record (int offset, two shorts), so 76 + 8 * n is where the entries written after the
		// loop begin.
		TitleWriter.Buf b = new TitleWriter.Buf().b(TitleWriter.latin("K2CK")).pad(44).i(0).s(0).pad(14).i(0)
				.b(TitleWriter.latin("kdrg"));
		int n = TitleWriter.URLS.length;
		for (int t = 0; t < n; t++) {
			// Only topic T1 points at the entries, with a count of 2 (Alpha and Gamma); every
			// other topic gets offset -1 and a count of 0.
			b = t == TitleWriter.T1 ? b.i(76 + 8 * n).s(0).s(2) : b.i(-1).s(0).s(0);
		}
		// (index number, unused, entry ordinal): Main Index Alpha and Gamma
		b.s(0).s(0).s(0).s(2);
		TitleWriter.write(sample, TitleWriter.BASE + ".drg", b.toByteArray());
	}

	/** A copy of the sample title, of the drugs category and in the given group, opening at its contents. */
	static void writeGuide(File dir, File scratch, String docId, String name, String group) throws Exception {
		// writeSample puts a title under the sample's own folder name, so the copy is built in
		// scratch and then moved to docId, where it cannot clash with the sample in dir.
		File copy = TitleWriter.writeSample(scratch);
		// The docId is split into a 4-character creator and a 4-character type, e.g. "ZDRGDATA"
		// gives "ZDRG" and "DATA"; the single attribute InitialIndex=-1 makes the copy open at its
		// contents.
		TitleWriter.write(copy, "install.cfg", new TitleWriter.Buf().li(2).fixed(docId.substring(0, 4), 4).li(0)
				.fixed(docId.substring(4), 4).fixed("kdrg", 4).li(0).ls(TitleWriter.BASE).ls(group).ls(name).li(1)
				.ls("InitialIndex=-1").toByteArray());
		Files.move(copy.toPath(), new File(dir, docId).toPath());
	}

	private void openSample() throws Exception {
		File dir = tmp.newFolder("titles");
		writeTwoTitles(dir, tmp.newFolder("scratch"));
		open(dir);
	}

	/**
	 * Installs the titles, passes the accept and close screens, and opens the sample title at its
	 * Main Index.
	 */
	private void open(File dir) throws Exception {
		AppDriver.installTitles(dir);
		d.launch();
		d.click(d.view("accept"));
		d.click(d.view("close"));
		d.row(TitleWriter.DISPLAY_NAME);
	}

	private String topicName() {
		// Gives "topic / title", e.g. "Summary / Drug Guide".
		return ((TextView) d.view("title")).getText() + " / " + ((TextView) d.view("title_above")).getText();
	}

	private String dialogTitle() {
		return ((ArrayDialog) AppDriver.dialog()).getTitle();
	}

	private String indexName() {
		return ((TextView) d.view("select").findViewById(R.id.list_item_text)).getText().toString();
	}

	@Test
	public void topicKeywordsLinkToTheOtherTitle() throws Exception {
		openSample();
		// "Alpha" opens the Introduction topic, the one topic whose keywords are Alpha and Gamma,
		// so the results list both.
		d.row("Alpha");
		d.menu(MenuIds.MENU_LINK);
		d.await(() -> AppDriver.dialog() instanceof LinkMatchDialog);
		assertEquals("SmartLink Results:", dialogTitle());
		assertEquals(2, ((ArrayDialog) AppDriver.dialog()).getCount());
		d.row("Gamma");
		assertEquals("Select a Topic:", dialogTitle());
		d.back();
		assertEquals("Back returns to the results", "SmartLink Results:", dialogTitle());
		d.row("Gamma");
		d.row("Summary");
		assertEquals("Summary / " + GUIDE, topicName());
	}

	@Test
	public void topicWithoutKeywordsFindsNothing() throws Exception {
		openSample();
		// "Beta" opens Details, which has no keywords, so the search over the other title finds
		// nothing and OK returns to the topic.
		d.row("Beta");
		d.click(d.view("overlayicon"));
		d.click(d.view("smartlink"));
		d.await(() -> AppDriver.dialog() instanceof android.app.AlertDialog);
		assertNotNull(d.text("SmartLink did not find related information in " + GUIDE));
		d.click(d.text("OK"));
		assertEquals("Details / " + TitleWriter.DISPLAY_NAME, topicName());
	}

	@Test
	public void indexLinkOpensTheSameIndexOfTheOtherTitle() throws Exception {
		openSample();
		assertEquals("Main Index ( " + TitleWriter.DISPLAY_NAME + " )", indexName());
		d.menu(MenuIds.MENU_LINK);
		// Linking from an index switches to the index of the same name in the other title.
		assertEquals("Main Index ( " + GUIDE + " )", indexName());
		d.row("Alpha");
		assertEquals("Introduction / " + GUIDE, topicName());
	}

	@Test
	public void tocLinkOpensTheOtherTitlesContents() throws Exception {
		openSample();
		// Back goes to home, where the guide opens at its contents because of InitialIndex=-1.
		d.back();
		d.row(GUIDE);
		assertEquals("Contents ( " + GUIDE + " )", indexName());
		d.menu(MenuIds.MENU_LINK);
		assertEquals("Contents ( " + TitleWriter.DISPLAY_NAME + " )", indexName());
		d.row("Summary");
		assertEquals("Summary / " + TitleWriter.DISPLAY_NAME, topicName());
	}

	@Test
	public void aGroupOfTwoTitlesAsksWhichOne() throws Exception {
		File dir = tmp.newFolder("titles");
		writeSampleWithKeywords(dir);
		// Two titles in one group of the drug category make SmartLink ask for a channel before
		// linking.
		writeGuide(dir, tmp.newFolder("s1"), "ZDRGDATA", GUIDE, "Drugs");
		writeGuide(dir, tmp.newFolder("s2"), "ZDRHDATA", GUIDE + " 2", "Drugs");
		open(dir);
		d.menu(MenuIds.MENU_LINK);
		assertEquals("Select a Channel:", dialogTitle());
		d.row(GUIDE + " 2");
		assertEquals("Main Index ( " + GUIDE + " 2 )", indexName());

		d.row("Alpha");
		d.menu(MenuIds.MENU_LINK);
		assertEquals("SmartLink to Resource:", dialogTitle());
		assertNotNull(d.text("Drugs"));
		// Choosing the sample title from the guide's topic fails, and OK goes back to the resource
		// chooser instead of the topic.
		d.row(TitleWriter.DISPLAY_NAME);
		d.await(() -> AppDriver.dialog() instanceof android.app.AlertDialog);
		assertNotNull(d.text("SmartLink did not find related information in " + TitleWriter.DISPLAY_NAME));
		d.click(d.text("OK"));
		assertEquals("the search that failed steps back to the chooser", "SmartLink to Resource:", dialogTitle());
		d.back();
		d.back();
		assertEquals("Main Index ( " + GUIDE + " 2 )", indexName());
		d.back();
		assertEquals("Main Index ( " + TitleWriter.DISPLAY_NAME + " )", indexName());

		d.row("Alpha");
		d.menu(MenuIds.MENU_LINK);
		d.await(() -> AppDriver.dialog() instanceof LinkMatchDialog);
		d.row("Gamma");
		// The Gamma result goes to the "Drugs" group, so the channel choice is asked again before
		// the topic list.
		assertEquals("Select a Channel:", dialogTitle());
		d.row(GUIDE);
		d.row("Summary");
		assertEquals("Summary / " + GUIDE, topicName());
	}
}
