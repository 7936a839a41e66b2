/*
 * Each test opens the sample title through ReadingJobsTest's helpers and drives it with one
 * AppDriver. It then checks both what shows on screen and, for bookmarks, the entries held by the
 * Controller's bookmark manager. bookmarkIntroduction is the shared first half of the bookmark
 * tests: it leaves the bookmark list showing one entry named as given.
 */
package com.belrilor.android.ui;

import static com.belrilor.android.ui.ReadingJobsTest.assertOn;
import static com.belrilor.android.ui.ReadingJobsTest.openTitle;
import static com.belrilor.android.ui.ReadingJobsTest.tapLink;
import static com.belrilor.android.ui.ReadingJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Jobs 19-21: bookmarks added from a topic, opened, renamed and deleted; the reading history; Back
 * and holding Back, on TitleWriter's sample title.
 */
@RunWith(RobolectricTestRunner.class)
public class BookmarkHistoryJobsTest {
	/**
	 * JUnit makes a new test object for each test, so each test starts with an empty activity
	 * stack.
	 */
	final AppDriver d = new AppDriver();

	/** Opens Introduction, taps the bookmark icon and adds it as a bookmark under the given name. */
	void bookmarkIntroduction(String name) throws Exception {
		openTitle(d, new TitleWriter.Variant());
		d.row("Alpha");
		d.click(d.view("bookmark"));
		assertOn(d, BookmarkActivity.class);
		d.row("Add as Bookmark");
		// The name is set on the dialog's field directly, not typed key by key; clicking OK then
		// settles the screens.
		assertTrue(AppDriver.dialog() instanceof RenameBookmarkDialog);
		((EditText) AppDriver.dialog().findViewById(R.id.bookmarkname)).setText(name);
		d.click(d.text("OK"));
	}

	// job 19: bookmarks

	@Test
	public void bookmarkAddedFromATopicOpensIt() throws Exception {
		bookmarkIntroduction("Intro");
		// After OK, the "Add as Bookmark" row is expected to be gone and the manager to hold
		// exactly one entry.
		assertNull(d.text("Add as Bookmark"));
		assertEquals(1, Controller.getController().getBookMarkManager().getEntries().length);
		d.row("Intro");
		assertOn(d, TopicActivity.class);
		assertEquals("Introduction", text(d, "title"));
	}

	@Test
	public void bookmarkIsRenamed() throws Exception {
		bookmarkIntroduction("Intro");
		// Row 0 is the only bookmark; its context menu shows as a list, and row("Edit") looks in
		// the showing dialog's list before the screen's.
		d.longPress(0);
		d.row("Edit");
		assertEquals("Intro", ((EditText) AppDriver.dialog().findViewById(R.id.bookmarkname)).getText().toString());
		((EditText) AppDriver.dialog().findViewById(R.id.bookmarkname)).setText("First pages");
		d.click(d.text("OK"));
		// The screen dump is the failure message, so a missing row prints what did show.
		assertNotNull(d.screen(), d.text("First pages"));
		assertNull(d.text("Intro"));
	}

	@Test
	public void bookmarkIsDeletedAfterConfirmation() throws Exception {
		bookmarkIntroduction("Intro");
		d.longPress(0);
		d.row("Delete");
		assertNotNull(d.screen(), d.text("Are you sure you want to delete the bookmark for Intro?"));
		d.click(d.text("Yes"));
		assertNotNull(d.screen(), d.text("There are no bookmarks."));
		assertEquals(0, Controller.getController().getBookMarkManager().getEntries().length);
	}

	// job 20: history

	@Test
	public void historyListsReadTopicsNewestFirstAndOpensThem() throws Exception {
		openTitle(d, new TitleWriter.Variant());
		d.row("Alpha");
		tapLink(d, "t2.htm");
		d.menu(MenuIds.MENU_HISTORY);
		assertOn(d, HistoryActivity.class);
		String s = d.screen();
		// The dump lists views in tree order, so Details before Introduction means it is listed
		// first; the >= 0 check keeps a missing Details from passing.
		assertTrue(s, s.indexOf("\"Details\"") >= 0 && s.indexOf("\"Details\"") < s.indexOf("\"Introduction\""));
		d.row("Introduction");
		assertOn(d, TopicActivity.class);
		assertEquals("Introduction", text(d, "title"));
	}

	@Test
	public void historyIsClearedAfterConfirmation() throws Exception {
		openTitle(d, new TitleWriter.Variant());
		d.row("Alpha");
		d.menu(MenuIds.MENU_HISTORY);
		// Sent to HistoryActivity, which is current after the previous menu pick.
		d.menu(MenuIds.MENU_CLEAR);
		assertNotNull(d.screen(), d.text("Are you sure you want to clear the history?"));
		d.click(d.text("Yes"));
		assertNotNull(d.screen(), d.text("There is no history."));
	}

	// job 21: Back walks the screens back; holding Back goes home

	@Test
	public void backReturnsThroughTheScreensToHome() throws Exception {
		openTitle(d, new TitleWriter.Variant());
		d.row("Alpha");
		tapLink(d, "t2.htm");
		// Back once returns from Details to Introduction, again to the index, and a third time to
		// home.
		d.back();
		assertEquals("Introduction", text(d, "title"));
		d.back();
		assertOn(d, IndexActivity.class);
		d.back();
		assertOn(d, HomeActivity.class);
	}

	@Test
	public void holdingBackGoesHome() throws Exception {
		openTitle(d, new TitleWriter.Variant());
		d.row("Alpha");
		tapLink(d, "t2.htm");
		// Two links deep, so a plain Back would only return one topic; the held key must skip
		// every screen of the title.
		tapLink(d, "t1.htm");
		d.holdBack();
		assertOn(d, HomeActivity.class);
	}

	@Test
	public void backFromATitleShowsItsExitScreenFirst() throws Exception {
		// With ExitScreenTopic set, Back from the title first shows topic t3 with its name hidden;
		// only the second Back reaches home.
		openTitle(d, new TitleWriter.Variant().attribute("ExitScreenTopic=t3.htm"));
		d.back();
		assertOn(d, TopicActivity.class);
		assertEquals(View.GONE, d.view("topic_name").getVisibility());
		assertTrue(ReadingJobsTest.page(d).contains("The summary."));
		d.back();
		assertOn(d, HomeActivity.class);
	}
}
