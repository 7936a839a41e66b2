/*
 * Drives the home screen through AppDriver under Robolectric, starting each test with home, which
 * writes the sample title (and, for pair, two copies grouped as "Pair") into a temporary folder,
 * installs them, launches the app and dismisses the accept and close screens to reach
 * HomeActivity. Tests then tap rows, long-press list positions or use the menu. They check the
 * activity that follows, the index spinner's text, dialogs, toasts, title folders under external
 * storage and the stored wallpaper setting.
 */
package com.belrilor.android.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

import com.belrilor.android.ui.launcher.CoverFlowWallpaperChooser;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The home screen (job 2): its list of installed titles and groups, opening them, the long-press Delete and
 * About (job 38, about a resource), and the wallpaper chooser (job 5).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
	/**
	 * JUnit makes a new test instance per test, so each test gets its own driver.
	 */
	private final AppDriver d = new AppDriver();
	private File card;

	/** A copy of the sample title under another id and name, in a group, with install.cfg attributes. */
	static void copyTitle(File dir, String creatorId, String name, String group, String... attributes) throws Exception {
		// The copy's folder is creatorId followed by "DATA", e.g. "ZPAA" gives ZPAADATA; the
		// delete tests look for exactly these folder names.
		File from = new File(dir, TitleWriter.DOC_ID), to = new File(dir, creatorId + "DATA");
		Files.createDirectories(to.toPath());
		for (File f : from.listFiles())
			Files.copy(f.toPath(), new File(to, f.getName()).toPath());
		// Field order of install.cfg as built here: an int, the 4-character creator id, an int,
		// the 4-character type "DATA", the 4-character category, an int, then the base name,
		// group, display name and the attribute count.
		TitleWriter.Buf cfg = new TitleWriter.Buf().li(2).fixed(creatorId, 4).li(0).fixed("DATA", 4).fixed("kfct", 4).li(0);
		// The attribute count is written before the attributes, so a call with none writes a count
		// of 0 and nothing after it.
		cfg.ls(TitleWriter.BASE).ls(group).ls(name).li(attributes.length);
		for (String a : attributes)
			cfg.ls(a);
		TitleWriter.write(to, "install.cfg", cfg.toByteArray());
	}

	/** Home with the sample title and, with pair, a group "Pair" of two more titles. */
	private void home(boolean pair) throws Exception {
		File dir = Files.createTempDirectory("titles").toFile();
		TitleWriter.writeSample(dir);
		// With pair, home's list has position 0 for an item of the title's home panel, 1 for the
		// sample title and 2 for the "Pair" group; the long-press tests rely on this order.
		if (pair) {
			copyTitle(dir, "ZPAA", "First Pair Title", "Pair", "TagLine=The first of two");
			copyTitle(dir, "ZPAB", "Second Pair Title", "Pair");
		}
		AppDriver.installTitles(dir);
		// Installed titles end up in this folder, which the delete tests check after deleting.
		card = new File(android.os.Environment.getExternalStorageDirectory(), "Belrilor");
		d.launch();
		// A fresh launch first shows a screen with an accept button and then one with a close
		// button; both must be clicked before home appears.
		assertNotNull(d.screen(), d.view("accept"));
		d.click(d.view("accept"));
		assertNotNull(d.screen(), d.view("close"));
		d.click(d.view("close"));
		assertTrue(d.screen(), d.current() instanceof HomeActivity);
	}

	private String spinnerText() {
		// The spinner's item text names the open index and title, e.g. "Main Index ( Sample Title
		// )".
		return ((TextView) d.view("select").findViewById(R.id.list_item_text)).getText().toString();
	}

	@Test
	public void tappedTitleOpens() throws Exception {
		home(false);
		d.row(TitleWriter.DISPLAY_NAME);
		assertTrue(d.screen(), d.current() instanceof TitleActivityGroup);
		assertEquals("Main Index ( Sample Title )", spinnerText());
	}

	@Test
	public void groupListsItsTitlesToOpen() throws Exception {
		home(true);
		d.row("Pair");
		assertNotNull(d.screen(), d.text("First Pair Title"));
		d.row("Second Pair Title");
		assertTrue(d.screen(), d.current() instanceof TitleActivityGroup);
		assertEquals("Main Index ( Second Pair Title )", spinnerText());
	}

	@Test
	public void titleGroupPopupListsAndOpensItsTitles() throws Exception {
		home(true);
		// the screen HomeActivity.showTitlePopup opens for a group item (TitleGroupItem.open)
		((HomeActivity) d.current()).showTitlePopup(com.belrilor.mdp.art.TitleManager.getInstance().getTitleGroup("Pair"));
		// settle lets the started popup activity become current before the checks.
		d.settle();
		assertTrue(d.screen(), d.current() instanceof TitleGroupPopupActivity);
		assertEquals("Pair", ((TextView) d.view("text")).getText().toString());
		d.longPress(0);
		assertNotNull(d.screen(), d.text("Delete"));
		d.row("About");
		// The toast joins the title's name and its TagLine attribute, set by copyTitle, with a
		// newline.
		assertEquals("First Pair Title\nThe first of two", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		d.row("Second Pair Title");
		assertTrue(d.screen(), d.current() instanceof TitleActivityGroup);
		assertEquals("Main Index ( Second Pair Title )", spinnerText());
	}

	@Test
	public void longPressAboutShowsTheResource() throws Exception {
		home(false);
		d.longPress(1);
		assertNotNull(d.screen(), d.text("Delete"));
		d.row("About");
		assertTrue(d.screen(), d.current() instanceof TopicAboutActivity);
		assertEquals("About Sample Title", d.current().getTitle().toString());
		// The about text sits in the private field data, so reflection reads it to check the
		// version line.
		java.lang.reflect.Field data = TopicAboutActivity.class.getDeclaredField("data");
		data.setAccessible(true);
		assertTrue((String) data.get(d.current()), ((String) data.get(d.current())).contains("Version: 1.0.0/"));
	}

	@Test
	public void longPressDeleteRemovesTheTitle() throws Exception {
		home(false);
		d.longPress(1);
		d.row("Delete");
		assertNotNull(d.screen(), d.text("Are you sure you want to delete Sample Title?"));
		d.click(d.text("Yes"));
		// The list is refreshed after the confirmation, so the test waits for the row to vanish
		// instead of checking at once.
		d.await(() -> d.text(TitleWriter.DISPLAY_NAME) == null);
		assertFalse(new File(card, TitleWriter.DOC_ID).exists());
	}

	@Test
	public void longPressDeletesAWholeGroup() throws Exception {
		home(true);
		d.longPress(2);
		d.row("Delete");
		// The prompt counts the group's two titles; the sample title outside the group must stay
		// listed.
		assertNotNull(d.screen(), d.text("Are you sure you want to delete all 2 Pair resources?"));
		d.click(d.text("Yes"));
		d.await(() -> d.text("Pair") == null);
		assertFalse(new File(card, "ZPAADATA").exists());
		assertFalse(new File(card, "ZPABDATA").exists());
		assertNotNull(d.text(TitleWriter.DISPLAY_NAME));
	}

	@Test
	public void itemOfATitlesHomePanelCannotBeDeleted() throws Exception {
		home(false);
		d.longPress(0);
		// The panel item at position 0 offers no Delete on long-press.
		assertNull(d.screen(), d.text("Delete"));
	}

	@Test
	public void chosenWallpaperBecomesTheHomeBackground() throws Exception {
		home(false);
		d.menu(MenuIds.MENU_WALLPAPER_SETTINGS);
		assertTrue(d.screen(), d.current() instanceof CoverFlowWallpaperChooser);
		// the chooser starts at the fifth wallpaper; setting it ends the process, and home starts again
		d.expectExit(() -> d.click(d.view("set")));
		assertTrue(d.screen(), d.current() instanceof HomeActivity);
		// The stored setting ends with the resource path, and the decor background must be a
		// bitmap made from that same resource id.
		assertTrue(Controller.getController().getApplicationState().getGlobalString(Controller.KEY_WALLPAPER)
				.endsWith("drawable/wallpaper_aura"));
		Drawable background = d.current().getWindow().getDecorView().getBackground();
		assertEquals(R.drawable.wallpaper_aura,
				shadowOf(((BitmapDrawable) background).getBitmap()).getCreatedFromResId());
	}

	@Test
	public void backInTheWallpaperChooserKeepsTheWallpaper() throws Exception {
		home(false);
		String before = Controller.getController().getApplicationState().getGlobalString(Controller.KEY_WALLPAPER);
		d.menu(MenuIds.MENU_WALLPAPER_SETTINGS);
		// Back also ends the process, and the stored wallpaper must equal the value read before
		// opening the chooser.
		d.expectExit(() -> d.back());
		assertTrue(d.screen(), d.current() instanceof HomeActivity);
		assertEquals(before, Controller.getController().getApplicationState().getGlobalString(Controller.KEY_WALLPAPER));
	}
}
