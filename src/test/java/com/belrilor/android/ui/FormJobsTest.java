package com.belrilor.android.ui;

import android.app.Activity;
import android.app.ActivityGroup;
import android.preference.ListPreference;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 11: the calculator calc.htm of the sample title, reached from the "calculator" link of
 * "Details", and the flowchart "Workup" of ToolTitles. Robolectric's WebView runs no JavaScript,
 * so the tests check the pages the app builds and loads: the form's inputs, script and calculator
 * settings; the flowchart page and the XML FlowchartEngine makes for it.
 */
@RunWith(RobolectricTestRunner.class)
public class FormJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private AppDriver d;

	@Before
	public void start() throws Exception {
		File dir = tmp.newFolder("titles");
		// Writes the titles with the calculator and the flowchart, so every test can reach both
		// from home.
		ToolTitles.write(dir);
		AppDriver.installTitles(dir);
		d = new AppDriver();
		d.launchToHome();
		assertTrue(d.screen(), d.current() instanceof HomeActivity);
	}

	@Test
	public void calculatorLinkShowsTheFormPage() {
		openCalculator();

		assertEquals("Sum Calculator", ((TextView) d.view("title_above")).getText().toString());
		String page = page();
		assertTrue(page, page.contains("<title>Sum Calculator</title>"));
		// the inputs with their labels and values, and the result line
		assertTrue(page, page.contains("First value</td>") && page.contains("id=\"a\" name=\"a\" size=\"5\" value=\"2\""));
		assertTrue(page, page.contains("id=\"b\" name=\"b\" size=\"5\" value=\"3\""));
		assertTrue(page, page.contains("Sum<div id=\"div_txtResult\""));
		// the class resources and the topic's script, with its inputs read first
		assertTrue(page, page.contains("function __getInputValue__(obj)") && page.contains(".formOutput {"));
		assertTrue(page, page.contains("var a = __getInputValue__(obj.a);\n    var b = __getInputValue__(obj.b);"));
		assertTrue(page, page.contains("return Number(a) + Number(b);"));
		assertTrue(page, page.contains("Adds the two values."));
		// the default precision, 2 decimals
		assertTrue(page, page.contains("var __precision__ = 2;") && page.contains("<option value=\"2\" selected>[0.00]"));
		// a data url carries no raw '#' or '?'
		assertTrue(page, !page.contains("#") && !page.contains("?"));

		// the Index button leaves the form on the back stack
		d.click(d.view("index"));
		// Back from the index returns to the form only if the Index button pushed a screen rather
		// than replacing the form.
		d.back();
		assertTrue(d.screen(), screen() instanceof FormActivity);
	}

	@Test
	public void precisionFromTheSettingsIsUsed() {
		d.menu(MenuIds.MENU_SETTINGS);
		assertTrue(d.current() instanceof SettingsActivity);
		ListPreference precision = (ListPreference) ((SettingsActivity) d.current()).findPreference("calcPrecision");
		// what the list's dialog does when the user picks "4"
		if (precision.getOnPreferenceChangeListener().onPreferenceChange(precision, "4"))
			precision.setValue("4");
		// Back to home, where openCalculator expects to find the title row.
		d.back();

		openCalculator();
		String page = page();
		assertTrue(page, page.contains("var __precision__ = 4;") && page.contains("<option value=\"4\" selected>"));
	}

	@Test
	public void unitsMenuStoresTheChosenSystem() {
		openCalculator();
		Menu menu = shadowOf(d.current()).getOptionsMenu();
		// Runs the app's prepare step, so the visibility checked next is the one it sets for the
		// form.
		d.current().onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(MenuIds.MENU_CALCUNITS).isVisible());
		d.menu(MenuIds.MENU_CALCUNITS);
		d.row(FormActivity.UNIT_SI);

		assertEquals(FormActivity.UNIT_SI, Controller.getController().getApplicationState().getGlobalString(Controller.KEY_UNIT));
		// the page is built again (the sample calculator has no unit sections)
		assertTrue(page().contains("<title>Sum Calculator</title>"));
	}

	@Test
	public void flowchartTopicLoadsTheFlowchartPage() throws Exception {
		d.row(TitleWriter.DISPLAY_NAME);
		d.row("Workup");

		// If the tree holds no WebView this is null, and the test fails on the next line.
		WebView web = webView(screen().getWindow().getDecorView());
		assertEquals(View.VISIBLE, web.getVisibility());
		String url = shadowOf(web).getLastLoadedUrl();
		// The query ends with an empty clickedNodes, so the page loads with no node chosen yet.
		assertTrue(url, url.startsWith("file:///") && url.endsWith("/FLOWCHART/flowchart.html?clickedNodes="));
		File folder = new File(url.substring("file://".length(), url.lastIndexOf('/')));
		assertTrue(new File(folder, "flowchart.html").isFile());
		// ISO-8859-1 maps each byte to one char, so decoding fails on no byte value.
		String xml = new String(Files.readAllBytes(new File(folder, "flowchartxml.xml").toPath()), "ISO-8859-1");
		assertTrue(xml, xml.contains("<jumpnode nodeid=\"0\">\n    <nodetext>Is it urgent?</nodetext>\n"
				+ "    <optionnode nextnode=\"1\">\n      <nodetext>Yes</nodetext>\n      <default/>"));
		assertTrue(xml, xml.contains("<infonode nodeid=\"1\" nextnode=\"-1\">\n    <nodetext>Treat now.</nodetext>"));
	}

	/** Main Index "Beta" opens Details; its second link is the calculator. */
	private void openCalculator() {
		d.row(TitleWriter.DISPLAY_NAME);
		d.row("Beta");
		d.followLink("text", 1);
		assertTrue(d.screen(), screen() instanceof FormActivity);
	}

	/** The flowchart's WebView, which has no id. */
	private static WebView webView(View v) {
		// Searches the tree depth first and returns the first WebView found, or null if there is
		// none.
		if (v instanceof WebView)
			return (WebView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				WebView found = webView(((ViewGroup) v).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	private Activity screen() {
		return ((ActivityGroup) d.current()).getLocalActivityManager().getCurrentActivity();
	}

	private String page() {
		WebView web = (WebView) d.view("webview");
		// The form page is loaded from a string, so its HTML is read from the last load-data call
		// rather than from a URL.
		return shadowOf(web).getLastLoadData().data;
	}
}
