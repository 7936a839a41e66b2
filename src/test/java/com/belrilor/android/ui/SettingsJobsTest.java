/*
 * Robolectric tests that start each case on the home screen and then work the settings screen, the
 * saved last screen and the About screen through AppDriver taps. Setup installs the sample title
 * from TitleWriter, launches the app, and gets past the licence and release-notes screens. Each
 * test then taps rows by their shown text. It checks the result in ApplicationState, in the
 * last-screen file of persistent memory, or in what the next launch shows.
 */
package com.belrilor.android.ui;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import com.belrilor.mdp.art.DataSource;
import com.belrilor.mdp.util.ApplicationState;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Settings (job 37) from the home menu, their effect on the last-screen reopening (job 4) and the home
 * screen, and the About screen of the reader (job 38).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class SettingsJobsTest {
	/**
	 * A new driver comes with each test instance, because JUnit builds one instance per test
	 * method.
	 */
	private final AppDriver d = new AppDriver();

	@Before
	public void home() throws Exception {
		// The title goes into a fresh temporary folder and is installed before launch, so the home
		// screen lists it.
		File dir = Files.createTempDirectory("titles").toFile();
		TitleWriter.writeSample(dir);
		AppDriver.installTitles(dir);
		d.launch();
		// A first launch shows the licence and then the release notes; accepting and closing them
		// leaves the app at home.
		d.click(d.view("accept"));
		d.click(d.view("close"));
	}

	/**
	 * The controller is looked up on every call, so the checks made after a relaunch read the
	 * state at that moment.
	 */
	private static ApplicationState state() {
		return Controller.getController().getApplicationState();
	}

	@Test
	public void choicesPersistIntoApplicationState() throws Exception {
		d.menu(MenuIds.MENU_SETTINGS);
		assertTrue(d.screen(), d.current() instanceof SettingsActivity);
		// A list row such as "Font size" opens its choices and the next tap picks one; a check-box
		// row flips on a single tap.
		d.row("Font size");
		d.row("Largest");
		d.row("Precision");
		d.row("4 decimals");
		d.row("Units");
		d.row("SI");
		d.row("Confirm external links");
		d.row("Scale images to fit");
		// "Largest" is stored as 22 as soon as it is tapped, before the screen is left.
		assertEquals(22, state().getGlobalInt(Controller.KEY_FONTSIZE));
		d.back();

		d.launch();
		assertEquals(22, state().getGlobalInt(Controller.KEY_FONTSIZE));
		assertEquals(4, state().getGlobalInt(Controller.KEY_PRECISION));
		assertEquals(FormActivity.UNIT_SI, state().getGlobalString(Controller.KEY_UNIT));
		// The "Confirm external links" box is stored inverted: unticking it sets KEY_NOURLCONF to
		// true.
		assertTrue(state().getGlobalBoolean(Controller.KEY_NOURLCONF));
		assertFalse(state().getGlobalBoolean(Controller.KEY_SCALE_IMAGES_TO_FIT));
		// the settings screen shows the saved choices again
		d.menu(MenuIds.MENU_SETTINGS);
		assertFalse(checkBox("Confirm external links").isChecked());
		assertFalse(checkBox("Scale images to fit").isChecked());
	}

	/** The check box of the preference row with this title. */
	private android.widget.CheckBox checkBox(String title) {
		View row = d.text(title);
		// The loop climbs from the title text to the row view whose parent is the ListView. The
		// title must therefore sit inside a list row.
		while (!(row.getParent() instanceof android.widget.ListView)) {
			row = (View) row.getParent();
		}
		return (android.widget.CheckBox) row.findViewById(android.R.id.checkbox);
	}

	private static boolean lastScreenSaved() {
		// A non-null stream means the CRSRDATA file "currentscreen.cur" exists. An IOException
		// counts as "not saved".
		try (java.io.InputStream in = DataSource.getInstance().openInputStream(DataSource.PERSISTENT_MEMORY, "CRSRDATA",
				"currentscreen.cur")) {
			return in != null;
		} catch (java.io.IOException e) {
			return false;
		}
	}

	@Test
	public void rememberLastScreenOffForgetsTheScreen() throws Exception {
		d.row(TitleWriter.DISPLAY_NAME);
		d.row("Alpha");
		// Opening the index entry "Alpha" is enough to write the last-screen file.
		assertTrue(lastScreenSaved());
		d.menu(MenuIds.MENU_HOME);
		d.menu(MenuIds.MENU_SETTINGS);
		d.row("Remember last screen");
		// Turning the setting off clears KEY_USERINFO and also deletes the file that was already
		// saved.
		assertFalse(state().getGlobalBoolean(Controller.KEY_USERINFO));
		assertFalse(lastScreenSaved());
		d.back();
		// The topic is opened again after the switch, so the relaunch shows that nothing is saved
		// while the setting is off.
		d.row(TitleWriter.DISPLAY_NAME);
		d.row("Alpha");

		d.launch();
		assertTrue(d.screen(), d.current() instanceof HomeActivity);
	}

	@Test
	public void settingsScreenReopensAtStartup() throws Exception {
		d.menu(MenuIds.MENU_SETTINGS);
		// The settings screen itself counts as the last screen and is reopened.
		d.launch();
		assertTrue(d.screen(), d.current() instanceof SettingsActivity);
	}

	@Test
	public void medAlertPreviewOffHidesItOnHome() throws Exception {
		// The MedAlert widget is visible on home by default; one tap on its row hides it after
		// going back.
		assertEquals(View.VISIBLE, d.view("widgetview").getVisibility());
		d.menu(MenuIds.MENU_SETTINGS);
		d.row("MedAlert preview");
		d.back();
		assertTrue(d.screen(), d.current() instanceof HomeActivity);
		assertEquals(View.GONE, d.view("widgetview").getVisibility());
	}

	@Test
	public void aboutTheReaderShowsItsVersion() throws Exception {
		d.menu(MenuIds.MENU_ABOUT);
		assertTrue(d.screen(), d.current() instanceof AboutActivity);
		// The About text must contain "Version " followed by the reader version from DataSource.
		String version = DataSource.getInstance().getReaderVersion().toString();
		assertTrue(d.screen(), ((TextView) d.view("text")).getText().toString().contains("Version " + version));
		d.click(d.view("close"));
		assertTrue(d.screen(), d.current() instanceof HomeActivity);
	}
}
