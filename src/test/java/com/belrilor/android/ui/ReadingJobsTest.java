package com.belrilor.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
	final AppDriver d = new AppDriver();

	/** A spinner tells its listener of a selection after layout, with the row's view, as on a device. */
	@BeforeClass
	public static void realSpinners() {
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@AfterClass
	public static void shadowSpinners() {
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/** Installs the sample with v's changes, starts the app to its home list and taps the title there. */
	void openTitle(TitleWriter.Variant v) throws Exception {
		File dir = Files.createTempDirectory("titles").toFile();
		TitleWriter.writeSample(dir, v);
		AppDriver.installTitles(dir);
		d.launch();
		d.click(d.view("accept"));
		System.out.println("T2 after accept " + d.screen());
		d.click(d.view("close"));
		d.row(TitleWriter.DISPLAY_NAME);
	}

	/** The screen the title group shows (or the current screen). */
	Activity front() {
		Activity a = d.current();
		return a instanceof ActivityGroup ? ((ActivityGroup) a).getCurrentActivity() : a;
	}

	/** Fails, showing the screen, unless the current screen or the title group's screen is a c. */
	void assertOn(Class<?> c) {
		assertTrue("not on " + c.getSimpleName() + ":\n" + d.screen(), c.isInstance(d.current()) || c.isInstance(front()));
	}

	String text(String idName) {
		return ((TextView) d.view(idName)).getText().toString();
	}

	@SuppressWarnings("unchecked")
	static List<HtmlItem> items(BrowserView view) throws Exception {
		java.lang.reflect.Field f = AbstractBrowser.class.getDeclaredField("items");
		f.setAccessible(true);
		return (List<HtmlItem>) f.get(view.getBrowser());
	}

	/** The words the topic's browser laid out, once it has. */
	String page() throws Exception {
		BrowserView view = (BrowserView) d.view("text");
		d.await(() -> !view.getBrowser().isLoading());
		StringBuilder s = new StringBuilder();
		for (HtmlItem item : items(view))
			if (item.text != null)
				s.append(item.text).append(' ');
		return s.toString().trim();
	}

	/** Taps the link to url in the topic's browser, as a finger would: down and up on it. */
	void tapLink(String url) throws Exception {
		page();
		BrowserView view = (BrowserView) d.view("text");
		HtmlItem link = null;
		for (HtmlItem item : items(view))
			if (url.equals(item.link))
				link = item;
		assertNotNull("no link to " + url, link);
		View inner = view.getInnerView();
		float x = link.rect.x + link.rect.width / 2, y = link.rect.y + link.rect.height / 2;
		long t = SystemClock.uptimeMillis();
		inner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		inner.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		d.settle();
	}

	// job 6: a title opens at its first index the first time

	@Test
	public void titleOpensAtItsIndex() throws Exception {
		openTitle(new TitleWriter.Variant());
		assertOn(IndexActivity.class);
		String s = d.screen();
		assertTrue(s, s.contains("\"Alpha\"") && s.contains("\"Beta\"") && s.contains("\"Gamma\""));
	}

	@Test
	public void fixedInitialIndexMinusOneOpensTheContents() throws Exception {
		openTitle(new TitleWriter.Variant().attribute("InitialIndex=-1"));
		assertOn(TocActivity.class);
		assertTrue(d.screen().contains("\"Introduction\""));
	}

	@Test
	public void titleReopensAtTheLastIndexUsed() throws Exception {
		openTitle(new TitleWriter.Variant());
		AdapterView<?> spinner = (AdapterView<?>) d.view("select");
		int contents = -1;
		for (int i = 0; i < spinner.getCount(); i++)
			if (!(spinner.getItemAtPosition(i) instanceof com.belrilor.mdp.art.Index))
				contents = i;
		spinner.setSelection(contents);
		d.settle();
		assertOn(TocActivity.class);
		System.out.println("T2 backstack " + Controller.getController().getBackstackManager().getMostRecentEntry() + " " + System.currentTimeMillis());
		d.back();
		System.out.println("T2 after back " + System.currentTimeMillis() + " parent " + front().getParent() + " child finishing " + front().isFinishing() + " group finishing " + d.current().isFinishing());
		assertOn(HomeActivity.class);
		d.row(TitleWriter.DISPLAY_NAME);
		assertOn(TocActivity.class);
	}

	@Test
	public void titleSplashShowsBeforeTheTitle() throws Exception {
		openTitle(new TitleWriter.Variant().attribute("SplashImage=logo.gif"));
		assertOn(TitleSplashActivity.class);
		d.await(() -> d.current() instanceof TitleActivityGroup);
		assertOn(IndexActivity.class);
	}

	@Test
	public void legalPolicyDeclinedLeavesTheTitle() throws Exception {
		openTitle(new TitleWriter.Variant().attribute("legalPolicy=exceptlaunch").attribute("legalTopic=t3.htm"));
		assertNotNull(AppDriver.dialog());
		assertTrue(d.screen(), d.screen().contains("\"Summary\""));
		java.lang.reflect.Field af = com.belrilor.android.ui.branding.LegalPolicyPopupDialog.class.getDeclaredField("activity");
		af.setAccessible(true);
		System.out.println("T2 legal activity " + af.get(AppDriver.dialog()) + " backstack " + Controller.getController().getBackstackManager().getMostRecentEntry());
		d.click(d.text("Decline"));
		assertOn(HomeActivity.class);
	}

	@Test
	public void legalPolicyAcceptedShowsTheTitle() throws Exception {
		openTitle(new TitleWriter.Variant().attribute("legalPolicy=exceptlaunch").attribute("legalTopic=t3.htm"));
		d.await(() -> d.text("Accept").isEnabled());
		d.click(d.text("Accept"));
		assertNull(AppDriver.dialog());
		assertOn(IndexActivity.class);
	}

	@Test
	public void drmTitleWithoutUnlockCodeDoesNotOpen() throws Exception {
		openTitle(new TitleWriter.Variant().titleFlags(TitleWriter.TITLE_DRM));
		d.await(() -> AppDriver.dialog() != null);
		assertTrue(d.screen(), d.screen().contains("Resource 'Sample Title' is locked.  Please reinstall this resource."));
		assertOn(HomeActivity.class);
	}

	@Test
	public void titleForNewerReaderDoesNotOpen() throws Exception {
		openTitle(new TitleWriter.Variant().attribute("ReaderVersion=99.0.0"));
		assertTrue(d.screen(), d.screen().contains("you must update your reader to version 99.0.0 or higher"));
		assertOn(HomeActivity.class);
	}
}
