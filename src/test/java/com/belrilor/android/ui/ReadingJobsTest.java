/*
 * Drives the app under Robolectric to check how a title opens and is read, on the sample title
 * with one Variant's changes per test. Each test calls openTitle to install the sample and tap it
 * on the home list, then taps rows, menus, links and dialog buttons through the shared AppDriver
 * and asserts which screen is in front. Title screens can sit inside an ActivityGroup, so front
 * and assertOn look through the group to its current child. The topic helpers page, items and
 * tapLink wait until the browser has finished loading, then read its laid-out HtmlItem list by
 * reflection. The spinner property is set before the first test of the class and cleared after the
 * last.
 */
package com.belrilor.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ActivityGroup;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.belrilor.android.ui.browser.BrowserView;
import com.belrilor.mdp.ui.browser.AbstractBrowser;
import com.belrilor.mdp.ui.browser.HtmlItem;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 6-10 and 18: opening a title (and the checks that keep it shut), the table of contents, an
 * index, reading a topic, following its links and its See Also list, on TitleWriter's sample title.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingJobsTest {
	/**
	 * JUnit 4 makes a new instance of the class for each test, so every test gets its own driver.
	 */
	final AppDriver d = new AppDriver();

	/** A spinner tells its listener of a selection after layout, with the row's view, as on a device. */
	@BeforeClass
	public static void realSpinners() {
		// The property is set before any test runs. titleReopensAtTheLastIndexUsed calls
		// setSelection and then expects the contents screen, so the spinner's listener has to be
		// called.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	/**
	 * System properties are shared by the whole process, so the property is cleared after this
	 * class to give later test classes Robolectric's default spinners.
	 */
	@AfterClass
	public static void shadowSpinners() {
		// Without this, every later test class in the same run would also get real spinner
		// selection.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/** Installs the sample with v's changes, starts the app to its home list and taps the title there. */
	static void openTitle(AppDriver d, TitleWriter.Variant v) throws Exception {
		// Each call creates a new temporary directory, so titles written by an earlier test are
		// never installed with this one.
		File dir = Files.createTempDirectory("titles").toFile();
		TitleWriter.writeSample(dir, v);
		AppDriver.installTitles(dir);
		// the user taps the screen: touch mode, as on a device
		new android.app.Instrumentation().setInTouchMode(true);
		// The taps after launch get from the app's first screens to the home list, where the title
		// row is then tapped by its display name.
		d.launch();
		d.click(d.view("accept"));
		d.click(d.view("close"));
		d.row(TitleWriter.DISPLAY_NAME);
	}

	/** The screen the title group shows (or the current screen). */
	static Activity front(AppDriver d) {
		// When the current activity is an ActivityGroup, its current child is returned; otherwise
		// the current activity itself. Index, contents and topic screens are checked through this
		// child.
		Activity a = d.current();
		return a instanceof ActivityGroup ? ((ActivityGroup) a).getCurrentActivity() : a;
	}

	/** Fails, showing the screen, unless the current screen or the title group's screen is a c. */
	static void assertOn(AppDriver d, Class<?> c) {
		// One call covers both cases: HomeActivity stands alone, while IndexActivity is the child
		// of the title group. The message carries the screen dump, so a failure shows what was
		// showing.
		assertTrue("not on " + c.getSimpleName() + ":\n" + d.screen(), c.isInstance(d.current()) || c.isInstance(front(d)));
	}

	/** The activity a dialog was made for. */
	static Activity ownerOf(android.app.Dialog dialog) {
		// Each ContextWrapper in the chain is unwrapped to its base context until an Activity is
		// found. If the chain reaches a null base context the result is null; if it ends in some
		// other kind of context, the cast throws ClassCastException.
		android.content.Context c = dialog.getContext();
		while (!(c instanceof Activity) && c instanceof android.content.ContextWrapper)
			c = ((android.content.ContextWrapper) c).getBaseContext();
		return (Activity) c;
	}

	/**
	 * The view is looked up by its resource id name. The cast fails if that view is not a
	 * TextView.
	 */
	static String text(AppDriver d, String idName) {
		return ((TextView) d.view(idName)).getText().toString();
	}

	@SuppressWarnings("unchecked")
	static List<HtmlItem> items(BrowserView view) throws Exception {
		// The browser's private field "items" is read by reflection, so renaming that field in
		// AbstractBrowser makes these tests fail with NoSuchFieldException.
		java.lang.reflect.Field f = AbstractBrowser.class.getDeclaredField("items");
		f.setAccessible(true);
		return (List<HtmlItem>) f.get(view.getBrowser());
	}

	/** The words the topic's browser laid out, once it has. */
	static String page(AppDriver d) throws Exception {
		BrowserView view = (BrowserView) d.view("text");
		// Until loading stops the item list can be partial, so the text read below could miss
		// words.
		d.await(() -> !view.getBrowser().isLoading());
		StringBuilder s = new StringBuilder();
		// Items without text are skipped. The rest are joined with spaces, so callers' contains
		// checks see separate words.
		for (HtmlItem item : items(view))
			if (item.text != null)
				s.append(item.text).append(' ');
		return s.toString().trim();
	}

	/** Taps the link to url in the topic's browser, as a finger would: down and up on it. */
	static void tapLink(AppDriver d, String url) throws Exception {
		// page is called for its wait: the link's rect only exists once the browser has finished
		// laying out.
		page(d);
		BrowserView view = (BrowserView) d.view("text");
		HtmlItem link = null;
		// If several items carry the same link, the loop keeps the last one, and that is the one
		// tapped.
		for (HtmlItem item : items(view))
			if (url.equals(item.link))
				link = item;
		assertNotNull("no link to " + url, link);
		View inner = view.getInnerView();
		// The tap hits the centre of the link's rect. For example, x 10 and width 40 give x 30.
		float x = link.rect.x + link.rect.width / 2, y = link.rect.y + link.rect.height / 2;
		long t = SystemClock.uptimeMillis();
		// Down at time t and up 50 ms later at the same point, so the view sees a short tap rather
		// than a move.
		inner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		inner.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// This lets the navigation the tap started finish before the caller asserts on the new
		// screen.
		d.settle();
	}

	// job 6: a title opens at its first index the first time

	@Test
	public void titleOpensAtItsIndex() throws Exception {
		// A Variant with no changes opens at its first index. The names are matched with their
		// quotes, as rows of the screen dump.
		openTitle(d, new TitleWriter.Variant());
		assertOn(d, IndexActivity.class);
		String s = d.screen();
		assertTrue(s, s.contains("\"Alpha\"") && s.contains("\"Beta\"") && s.contains("\"Gamma\""));
	}

	@Test
	public void fixedInitialIndexMinusOneOpensTheContents() throws Exception {
		// InitialIndex=-1 makes the contents, not an index, the first screen.
		openTitle(d, new TitleWriter.Variant().attribute("InitialIndex=-1"));
		assertOn(d, TocActivity.class);
		assertTrue(d.screen().contains("\"Introduction\""));
	}

	@Test
	public void titleReopensAtTheLastIndexUsed() throws Exception {
		openTitle(d, new TitleWriter.Variant());
		// The contents is the spinner entry that is not an Index. If several entries are not an
		// Index, the last one is kept.
		AdapterView<?> spinner = (AdapterView<?>) d.view("select");
		int contents = -1;
		for (int i = 0; i < spinner.getCount(); i++)
			if (!(spinner.getItemAtPosition(i) instanceof com.belrilor.mdp.art.Index))
				contents = i;
		spinner.setSelection(contents);
		// The selection reaches the listener only after layout, which this settles.
		d.settle();
		assertOn(d, TocActivity.class);
		// Going back home and reopening the title must land on the contents again, the last choice
		// made, instead of the first index.
		d.back();
		assertOn(d, HomeActivity.class);
		d.row(TitleWriter.DISPLAY_NAME);
		assertOn(d, TocActivity.class);
	}

	@Test
	public void titleSplashShowsBeforeTheTitle() throws Exception {
		// With a SplashImage the splash screen comes first, and the test then waits for the title
		// group to replace it.
		openTitle(d, new TitleWriter.Variant().attribute("SplashImage=logo.gif"));
		assertOn(d, TitleSplashActivity.class);
		d.await(() -> d.current() instanceof TitleActivityGroup);
		assertOn(d, IndexActivity.class);
	}

	@Test
	public void splashSequenceThatCannotBeLoadedLeavesTheTitleShowing() throws Exception {
		// The SplashSequenceTopic names a file the title does not have. The title must still open
		// at its index.
		openTitle(d, new TitleWriter.Variant().attribute("SplashSequenceTopic=missing.xml"));
		assertOn(d, IndexActivity.class);
	}

	@Test
	public void legalPolicyDeclinedLeavesTheTitle() throws Exception {
		// The legal topic is t3.htm, the Summary topic, so its name appears in the dialog.
		openTitle(d, new TitleWriter.Variant().attribute("legalPolicy=exceptlaunch").attribute("legalTopic=t3.htm"));
		assertNotNull(AppDriver.dialog());
		assertTrue(d.screen(), d.screen().contains("\"Summary\""));
		// The dialog must belong to the activity now in front.
		assertSame(d.current(), ownerOf(AppDriver.dialog()));
		d.click(d.text("Decline"));
		assertOn(d, HomeActivity.class);
	}

	@Test
	public void legalPolicyAcceptedShowsTheTitle() throws Exception {
		openTitle(d, new TitleWriter.Variant().attribute("legalPolicy=exceptlaunch").attribute("legalTopic=t3.htm"));
		// Accept is not enabled at once, so the test waits for it before tapping.
		d.await(() -> d.text("Accept").isEnabled());
		d.click(d.text("Accept"));
		assertNull(AppDriver.dialog());
		assertOn(d, IndexActivity.class);
	}

	@Test
	public void drmTitleWithoutUnlockCodeDoesNotOpen() throws Exception {
		// The title carries the DRM flag but no unlock code, and its dialog appears later, hence
		// the wait.
		openTitle(d, new TitleWriter.Variant().titleFlags(TitleWriter.TITLE_DRM));
		d.await(() -> AppDriver.dialog() != null);
		assertTrue(d.screen(), d.screen().contains("Resource 'Sample Title' is locked.  Please reinstall this resource."));
		assertOn(d, HomeActivity.class);
		// on the screen in front, not on one closed before (the release notes)
		assertSame(d.current(), ownerOf(AppDriver.dialog()));
	}

	@Test
	public void titleForNewerReaderDoesNotOpen() throws Exception {
		// The required reader version 99.0.0 is higher than this reader's, so the title is refused
		// and the home list stays.
		openTitle(d, new TitleWriter.Variant().attribute("ReaderVersion=99.0.0"));
		assertTrue(d.screen(), d.screen().contains("you must update your reader to version 99.0.0 or higher"));
		assertOn(d, HomeActivity.class);
	}

	@Test
	public void titleWithAPendingMandatoryUpdateAsksForTheUpdateFirst() throws Exception {
		// The state file is written before opening: one tab-separated line of doc id, "B", the
		// pending-update key and "true".
		Files.write(new File(AppDriver.app().getFilesDir(), ApplicationStateImpl.FILENAME).toPath(),
				(TitleWriter.DOC_ID + "\tB\t" + Controller.KEY_MANDATORYUPDATE_PENDING + "\ttrue\n").getBytes("UTF-8"));
		openTitle(d, new TitleWriter.Variant());
		assertTrue(d.screen(), d.screen().contains("This resource must be updated before you can view it."));
		// Declining the update returns to home without opening the title.
		d.click(d.text("No"));
		assertOn(d, HomeActivity.class);
	}

	// job 7: the table of contents, level by level

	@Test
	public void contentsLevelsLeadToATopic() throws Exception {
		openTitle(d, new TitleWriter.Variant().attribute("InitialIndex=-1"));
		// At the level under Introduction only Details shows; Summary is at the top level, which
		// two backs return to.
		d.row("Introduction");
		assertOn(d, TocActivity.class);
		assertTrue(d.screen(), d.screen().contains("\"Details\"") && !d.screen().contains("\"Summary\""));
		d.row("Details");
		assertOn(d, TopicActivity.class);
		assertEquals("Details", text(d, "title"));
		d.back();
		d.back();
		assertOn(d, TocActivity.class);
		assertTrue(d.screen().contains("\"Summary\""));
	}

	// job 8: an index: typing selects, a tap opens one topic or asks among several

	@Test
	public void typingSelectsAnEntryAndATapOpensItsTopic() throws Exception {
		openTitle(d, new TitleWriter.Variant());
		((EditText) d.view("search_src_text")).setText("Be");
		// This lets the typed text take effect. "Be" selects position 1, which is Beta, after
		// Alpha at 0.
		d.settle();
		IndexActivity index = (IndexActivity) front(d);
		assertEquals(1, index.indexAdapter.getSelectedPosition());
		d.row("Beta");
		assertOn(d, TopicActivity.class);
		assertEquals("Details", text(d, "title"));
	}

	@Test
	public void entryWithSeveralTopicsAsksWhichOne() throws Exception {
		openTitle(d, new TitleWriter.Variant());
		// Gamma points at several topics, so a choice dialog appears instead of a topic.
		d.row("Gamma");
		assertTrue(AppDriver.dialog() instanceof IndexMultiTargetDialog);
		d.row("Summary");
		assertOn(d, TopicActivity.class);
		assertEquals("Summary", text(d, "title"));
	}

	// job 9: a topic's sections, next and previous, text size and images

	@Test
	public void nextAndPreviousStepThroughTheSections() throws Exception {
		// sections() adds a topic with two sections, Text then Notes. Previous is hidden on the
		// first and Next on the last.
		openTitle(d, new TitleWriter.Variant().sections());
		d.row("Sections");
		assertEquals("Sections", text(d, "title"));
		assertTrue(page(d).contains("The text section."));
		assertEquals(View.GONE, d.view("previous_section").getVisibility());
		d.click(d.view("next_section"));
		assertTrue(page(d).contains("The notes section."));
		assertEquals("Notes", ((android.widget.Spinner) d.view("section_name")).getSelectedItem());
		assertEquals(View.GONE, d.view("next_section").getVisibility());
		d.click(d.view("previous_section"));
		assertTrue(page(d).contains("The text section."));
	}

	@Test
	public void textSizeIsChosenAndKept() throws Exception {
		openTitle(d, new TitleWriter.Variant());
		d.row("Alpha");
		// Choosing Largest sets the browser's font size to 22. Leaving and reopening the title and
		// topic must keep 22.
		d.menu(MenuIds.MENU_FONTSIZE);
		assertTrue(AppDriver.dialog() instanceof com.belrilor.android.ui.browser.FontSizeSelectionDialog);
		d.row("Largest");
		assertNull(AppDriver.dialog());
		assertEquals(22, ((BrowserView) d.view("text")).getBrowser().getFontSize());
		d.back();
		d.back();
		assertOn(d, HomeActivity.class);
		d.row(TitleWriter.DISPLAY_NAME);
		d.row("Alpha");
		assertEquals(22, ((BrowserView) d.view("text")).getBrowser().getFontSize());
	}

	@Test
	public void topicShowsItsImages() throws Exception {
		openTitle(d, new TitleWriter.Variant());
		d.row("Alpha");
		page(d);
		com.belrilor.mdp.ui.browser.AbstractImage image = null;
		// Items of type 1 carry an image; the last such item's image is checked.
		for (HtmlItem item : items((BrowserView) d.view("text")))
			if (item.type == 1)
				image = item.image;
		// logo.gif, one pixel, read from the title (a missing image shows the reader's placeholder)
		assertNotNull(image);
		assertEquals(1, image.getWidth());
		assertEquals(1, image.getHeight());
	}

	// job 10: links to other topics and anchors, web pages after a confirmation, a dialer, mail

	@Test
	public void linksOpenTopicsAndAnchors() throws Exception {
		openTitle(d, new TitleWriter.Variant());
		d.row("Alpha");
		// t2.htm opens Details, t1.htm Introduction, and t3.htm#end opens Summary at the anchor
		// "end".
		tapLink(d, "t2.htm");
		assertEquals("Details", text(d, "title"));
		tapLink(d, "t1.htm");
		assertEquals("Introduction", text(d, "title"));
		tapLink(d, "t3.htm#end");
		assertEquals("Summary", text(d, "title"));
		// The anchor is read from TopicActivity's private field currentRef, so renaming that field
		// breaks this test.
		java.lang.reflect.Field ref = TopicActivity.class.getDeclaredField("currentRef");
		ref.setAccessible(true);
		assertEquals("end", ((com.belrilor.mdp.art.Reference) ref.get(front(d))).getAnchor());
	}

	@Test
	public void webLinkOpensTheBrowserOnlyAfterConfirmation() throws Exception {
		openTitle(d, new TitleWriter.Variant().sections());
		d.row("Sections");
		// Cancel must hand no intent out of the app; Continue then hands out one VIEW intent for
		// the URL.
		tapLink(d, "http://www.example.com/");
		assertTrue(d.screen(), d.screen().contains("The link you have chosen will be launched in the default browser"));
		d.click(d.text("Cancel"));
		assertTrue(d.handedOut.isEmpty());
		tapLink(d, "http://www.example.com/");
		d.click(d.text("Continue"));
		Intent view = d.handedOut.get(0);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://www.example.com/", view.getDataString());
	}

	@Test
	public void webLinkWithoutConfirmationWhenTheSettingSaysSo() throws Exception {
		// The state is set before launch, so a web link opens without a dialog.
		AppDriver.setState("B", Controller.KEY_NOURLCONF, "true");
		openTitle(d, new TitleWriter.Variant().sections());
		d.row("Sections");
		tapLink(d, "http://www.example.com/");
		assertNull(AppDriver.dialog());
		assertEquals("http://www.example.com/", d.handedOut.get(0).getDataString());
	}

	@Test
	public void phoneAndMailLinksGoToOtherApps() throws Exception {
		openTitle(d, new TitleWriter.Variant().sections());
		d.row("Sections");
		// The CALL link becomes a DIAL intent for tel:5551234. The MAIL link's intent is the
		// second one handed out, and the SEND intent sits in its EXTRA_INTENT.
		tapLink(d, "artinart:CALL:phoneno=5551234");
		assertEquals(Intent.ACTION_DIAL, d.handedOut.get(0).getAction());
		assertEquals("tel:5551234", d.handedOut.get(0).getDataString());
		tapLink(d, "artinart:MAIL:email=info@example.com");
		Intent send = d.handedOut.get(1).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("info@example.com", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
	}

	// job 18: See Also

	@Test
	public void seeAlsoListsRelatedTopics() throws Exception {
		openTitle(d, new TitleWriter.Variant().sections());
		d.row("Alpha");
		// Alpha has no See Also, so its button is gone; Sections has one listing Introduction and
		// Summary.
		assertEquals(View.GONE, d.view("seealso").getVisibility());
		d.back();
		d.row("Sections");
		d.click(d.view("seealso"));
		assertTrue(AppDriver.dialog() instanceof TopicMultiTargetDialog);
		assertTrue(d.screen(), d.screen().contains("\"Introduction\""));
		d.row("Summary");
		assertEquals("Summary", text(d, "title"));
	}
}
