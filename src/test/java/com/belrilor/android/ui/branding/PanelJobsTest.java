/*
 * Drives the app through a branded home panel built from the XML strings below. home() writes the
 * sample title with PANEL as its home panel, plus POPUP and SPLASHED as extra panel files. It
 * installs the titles, launches the app and clicks past the "accept" and "close" views to reach
 * home. Each test then taps rows by name and asserts the screen, the dialog, or the intent handed
 * to another app that results. install() registers a launcher activity for another package in
 * Robolectric's package manager; tests that never call it exercise the not-installed path.
 */
package com.belrilor.android.ui.branding;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import com.belrilor.android.ui.AboutActivity;
import com.belrilor.android.ui.AppDriver;
import com.belrilor.android.ui.HomeActivity;
import com.belrilor.android.ui.TitleActivityGroup;
import com.belrilor.android.ui.TitleWriter;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Branded panels (job 3): the sample title's home panel, opened as a panel screen by its own show_panel_action,
 * with a few action tags as AndroidElementFactory maps them, and companion apps (job 39) from a display element's
 * show_application_action and from application_element items on home.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1400dp")
public class PanelJobsTest {
	/**
	 * COMPANION and TOOL are package names that show_application_action launches, and they count
	 * as installed only after install() has registered them. POPUP_URL and SPLASHED_URL are the
	 * topic urls under which home() writes POPUP and SPLASHED.
	 */
	static final String COMPANION = "com.example.companion", TOOL = "com.example.tool", POPUP_URL = "y/notice.xml",
			SPLASHED_URL = "y/splashed.xml";

	/**
	 * With min_duration 0 and click_will_close, one click on the splash's content view closes it
	 * at once, which is how the splash tests get past it.
	 */
	static final String SPLASH = "<splash_element><image>logo.gif</image><min_duration>0</min_duration>"
			+ "<click_will_close/></splash_element>";

	/** One "Home" tab: its items join the home list, and "Branded Panel" shows the same panel as a panel screen. */
	static final String PANEL = "<panel_element>\n"
			+ "  <tab_element>\n"
			+ "    <name>Home</name>\n"
			+ "    <display_element><name>Branded Panel</name>"
			+ "<show_panel_action><topic_url>home.xml</topic_url></show_panel_action></display_element>\n"
			+ "    <display_element><name>About Belrilor</name><about_belrilor_action/></display_element>\n"
			+ "    <display_element><name>Splashed Panel</name>"
			+ "<show_panel_action><topic_url>" + SPLASHED_URL + "</topic_url></show_panel_action></display_element>\n"
			+ "    <display_element><name>Show Notice</name>"
			+ "<show_popup_action><topic_url>" + POPUP_URL + "</topic_url></show_popup_action></display_element>\n"
			+ "    <display_element><name>Coming Soon</name><cme_action/></display_element>\n"
			+ "    <display_element><name>Companion App</name><show_application_action><launch><os>and</os>"
			+ "<path>" + COMPANION + "</path></launch></show_application_action></display_element>\n"
			+ "    <display_element><name>Splash Companion</name><show_application_action><splash_element>"
			+ "<image>logo.gif</image><min_duration>0</min_duration><click_will_close/></splash_element><launch><os>and</os>"
			+ "<path>" + COMPANION + "</path></launch></show_application_action></display_element>\n"
			+ "    <display_element><name>Splash Summary</name><show_resource_action>" + SPLASH + "<doc_id>"
			+ TitleWriter.DOC_ID + "</doc_id><topic_url>t3.htm</topic_url></show_resource_action></display_element>\n"
			+ "    <display_element><name>Read Introduction</name><show_resource_action><doc_id>" + TitleWriter.DOC_ID
			+ "</doc_id><topic_url>t1.htm</topic_url></show_resource_action></display_element>\n"
			+ "    <application_element><name>Companion Tool</name><missing>gray</missing>"
			+ "<message>Get the companion tool first</message><show_application_action><launch><os>and</os>"
			+ "<path>" + TOOL + "</path></launch></show_application_action></application_element>\n"
			+ "    <application_element><name>iPhone Tool</name><show_application_action><launch><os>ios</os>"
			+ "<path>" + TOOL + "</path></launch></show_application_action></application_element>\n"
			+ "  </tab_element>\n"
			+ "</panel_element>\n";

	/**
	 * A popup panel with one item that opens About, so a test can check that a row inside the
	 * dialog works.
	 */
	static final String POPUP = "<popup_element>\n"
			+ "  <name>Notice</name>\n"
			+ "  <display_element><name>Notice Detail</name><about_belrilor_action/></display_element>\n"
			+ "</popup_element>\n";

	/**
	 * A panel that carries its own splash ahead of its tab, so opening it shows the splash first
	 * and then the tab's rows.
	 */
	static final String SPLASHED = "<panel_element>" + SPLASH + "<tab_element><name>Inside</name>"
			+ "<display_element><name>Behind The Splash</name><about_belrilor_action/></display_element>"
			+ "</tab_element></panel_element>\n";

	/**
	 * The shared driver: current() is the foreground activity, screen() describes it for assertion
	 * messages, and handedOut collects intents sent to other apps.
	 */
	private final AppDriver d = new AppDriver();

	private void home() throws Exception {
		File dir = Files.createTempDirectory("titles").toFile();
		// The Variant replaces the home panel with PANEL and adds POPUP and SPLASHED under their
		// urls. All of this must be written and installed before d.launch() reads the titles.
		TitleWriter.writeSample(dir, new TitleWriter.Variant().homePanel(PANEL).panel(POPUP_URL, POPUP).panel(SPLASHED_URL, SPLASHED));
		AppDriver.installTitles(dir);
		d.launch();
		d.click(d.view("accept"));
		d.click(d.view("close"));
	}

	/**
	 * "Branded Panel" points its show_panel_action at home.xml, so the panel screen shows the same
	 * items as home. That is why a test can tap "Branded Panel" again from inside it.
	 */
	private void openPanel() throws Exception {
		home();
		d.row("Branded Panel");
		assertTrue(d.screen(), d.current() instanceof PanelActivity);
	}

	/** Installs another app with a launcher activity. */
	private static ComponentName install(String pkg) throws Exception {
		// The ComponentName is pkg plus ".Main", and it is registered first so the intent filter
		// below has an activity to attach to.
		ComponentName main = new ComponentName(pkg, pkg + ".Main");
		shadowOf(AppDriver.app().getPackageManager()).addActivityIfNotPresent(main);
		// The MAIN action with the LAUNCHER category makes main the package's launcher entry,
		// which a query for pkg's launch activity can then find.
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(AppDriver.app().getPackageManager()).addIntentFilterForActivity(main, launcher);
		return main;
	}

	/**
	 * Fails with the current screen's description when no dialog is open; otherwise returns the
	 * dialog's message text.
	 */
	private String alert() {
		assertNotNull(d.screen(), AppDriver.dialog());
		return ((TextView) AppDriver.dialog().findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void showPanelActionOpensThePanelScreen() throws Exception {
		openPanel();
		assertNotNull(d.screen(), d.text("Read Introduction"));
		// "iPhone Tool" launches with os "ios" only, so the Android panel is expected to leave it
		// out.
		assertNull("not for Android: " + d.screen(), d.text("iPhone Tool"));
		d.back();
		assertTrue(d.screen(), d.current() instanceof HomeActivity);
	}

	@Test
	public void backWalksBackThroughNestedPanels() throws Exception {
		openPanel();
		d.row("Branded Panel");
		assertTrue(d.screen(), d.current() instanceof PanelActivity);
		// Opening a panel from a panel leaves the first one on the back stack, so back returns to
		// it before returning home.
		assertTrue(com.belrilor.android.ui.Controller.getController().getBackstackManager().canGoBack());
		d.back();
		assertTrue(d.screen(), d.current() instanceof PanelActivity);
		assertNotNull(d.screen(), d.text("Read Introduction"));
		d.back();
		assertTrue(d.screen(), d.current() instanceof HomeActivity);
	}

	@Test
	public void panelSplashShowsBeforeThePanel() throws Exception {
		openPanel();
		d.row("Splashed Panel");
		assertTrue(d.screen(), d.current() instanceof BrandingSplashActivity);
		// The splash's first content child takes the click, and click_will_close makes that click
		// close the splash.
		d.click(((android.view.ViewGroup) d.current().findViewById(android.R.id.content)).getChildAt(0));
		assertTrue(d.screen(), d.current() instanceof PanelActivity);
		assertNotNull(d.screen(), d.text("Behind The Splash"));
	}

	@Test
	public void aboutBelrilorActionShowsAbout() throws Exception {
		openPanel();
		d.row("About Belrilor");
		assertTrue(d.screen(), d.current() instanceof AboutActivity);
	}

	@Test
	public void showResourceActionOpensItsTopic() throws Exception {
		openPanel();
		d.row("Read Introduction");
		assertTrue(d.screen(), d.current() instanceof TitleActivityGroup);
		assertEquals("Introduction", ((TextView) d.view("title")).getText().toString());
	}

	@Test
	public void showPopupActionShowsThePopupPanel() throws Exception {
		openPanel();
		d.row("Show Notice");
		// The popup opens as a PanelDialog over the panel screen, and its header text is the
		// popup's name.
		assertTrue(d.screen(), AppDriver.dialog() instanceof PanelDialog);
		assertEquals("Notice", ((TextView) AppDriver.dialog().findViewById(com.belrilor.android.ui.R.id.header_text))
				.getText().toString());
		d.row("Notice Detail");
		assertTrue(d.screen(), d.current() instanceof AboutActivity);
	}

	@Test
	public void showPopupActionFromHomeOpensAPanelScreenForIt() throws Exception {
		home();
		d.row("Show Notice");
		// Home can't host the popup itself, so a PanelActivity is opened and the dialog sits on
		// top of it.
		assertTrue(d.screen(), d.current() instanceof PanelActivity);
		assertTrue(d.screen(), AppDriver.dialog() instanceof PanelDialog);
		assertNotNull(d.screen(), d.text("Notice Detail"));
	}

	@Test
	public void cmeActionIsNotOfferedYet() throws Exception {
		openPanel();
		d.row("Coming Soon");
		// cme_action only shows this alert.
		assertEquals("This feature will be supported soon", alert());
	}

	@Test
	public void showApplicationActionLaunchesTheCompanionApp() throws Exception {
		ComponentName main = install(COMPANION);
		openPanel();
		d.row("Companion App");
		// The launch is the last intent handed out.
		Intent launched = d.handedOut.get(d.handedOut.size() - 1);
		assertEquals(main, launched.getComponent());
	}

	@Test
	public void companionAppLaunchesAfterItsSplash() throws Exception {
		ComponentName main = install(COMPANION);
		openPanel();
		d.row("Splash Companion");
		assertTrue(d.screen(), d.current() instanceof BrandingSplashActivity);
		// Nothing is handed out while the splash is showing; the launch waits until the splash
		// closes.
		assertTrue(d.handedOut.isEmpty());
		d.click(((android.view.ViewGroup) d.current().findViewById(android.R.id.content)).getChildAt(0));
		// After the splash closes, the panel that was tapped is in front again, and the app has
		// been launched from there.
		assertTrue(d.screen(), d.current() instanceof PanelActivity);
		assertEquals(main, d.handedOut.get(d.handedOut.size() - 1).getComponent());
	}

	@Test
	public void companionAppWithASplashLaunchesFromHome() throws Exception {
		ComponentName main = install(COMPANION);
		home();
		d.row("Splash Companion");
		// From home the same item still ends with the companion app's launcher intent.
		assertEquals(main, d.handedOut.get(d.handedOut.size() - 1).getComponent());
	}

	@Test
	public void resourceWithASplashOpensFromHome() throws Exception {
		home();
		d.row("Splash Summary");
		assertTrue(d.screen(), d.current() instanceof TitleActivityGroup);
		assertEquals("Summary", ((TextView) d.view("title")).getText().toString());
	}

	@Test
	public void missingCompanionAppIsNotAvailable() throws Exception {
		openPanel();
		d.row("Companion App");
		// Without install() the package has no launcher activity, so an alert is shown and no
		// intent is handed out.
		assertEquals("Resource is not available.", alert());
		assertTrue(d.handedOut.isEmpty());
	}

	@Test
	public void applicationItemOnHomeLaunchesOrExplainsWhatIsMissing() throws Exception {
		home();
		// An application_element with os "ios" is also dropped from the home list.
		assertNull("not for Android: " + d.screen(), d.text("iPhone Tool"));
		d.row("Companion Tool");
		// While TOOL is missing, tapping the item shows its own message element as the alert.
		assertEquals("Get the companion tool first", alert());
		AppDriver.dialog().dismiss();

		// After the tool is installed, a fresh launch rebuilds home, and the same row now hands
		// out the tool's launch intent.
		ComponentName main = install(TOOL);
		d.launch();
		d.row("Companion Tool");
		assertEquals(main, d.handedOut.get(d.handedOut.size() - 1).getComponent());
	}
}
