/*
 * Checks smart search across installed titles, started from the search key, the menu, the home
 * search frame, a panel action and a topic's icon, plus the home-screen search widget. Most tests
 * install two titles through install, reach the home list through startHome and type into the
 * search field. The results helper waits until the list is filled and the progress view is gone,
 * then rowText reads a visible row's child views by resource name. The widget tests build the
 * widget through Robolectric's AppWidgetManager shadow and tap its views to get the intents they
 * start. Each intent is then followed in a new process, as a launcher would.
 */
package com.belrilor.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.belrilor.android.ui.launcher.search.SmartSearchAppWidgetProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 14, smart search across the installed titles, started from the search key, the home search
 * frame, a panel's smart_search_action and a topic's search icon; job 17, the home-screen widget.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {
	/**
	 * The rule gives each test its own folders and deletes them afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final AppDriver d = new AppDriver();

	private void install() throws Exception {
		// Both titles are written into the titles folder, with the scratch folder given as a
		// second working directory, and only the titles folder is installed.
		File dir = tmp.newFolder("titles");
		LinkJobsTest.writeTwoTitles(dir, tmp.newFolder("scratch"));
		AppDriver.installTitles(dir);
	}

	private void startHome() throws Exception {
		// Launch, then the taps that lead from the app's first screens to the home list.
		d.launch();
		d.click(d.view("accept"));
		d.click(d.view("close"));
	}

	private AdapterView<?> list() {
		// The first AdapterView found under the current window's decor view is used as the list.
		return AppDriver.firstList(d.current().getWindow().getDecorView());
	}

	/** Waits for the search, which runs on the controller's timer, to post all its rows. */
	private AdapterView<?> results() {
		// A list with rows can still be filling. The progress view stops being visible only when
		// the search is done.
		d.await(() -> list() != null && list().getCount() > 0 && d.view("progress").getVisibility() != View.VISIBLE);
		return list();
	}

	private String rowText(int row, String idName) {
		// getChildAt counts from the first visible row, so the first visible position is
		// subtracted: row 5 with row 3 first visible is child 2.
		View v = list().getChildAt(row - list().getFirstVisiblePosition());
		int id = v.getResources().getIdentifier(idName, "id", AppDriver.app().getPackageName());
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private String topicName() {
		// Joined as "topic / title", for example "Summary / " followed by the sample title's name.
		return ((TextView) d.view("title")).getText() + " / " + ((TextView) d.view("title_above")).getText();
	}

	private void type(String text) {
		((EditText) d.view("search_src_text")).setText(text);
	}

	@Test
	public void searchKeyFindsAnEntryInEveryTitleAndOpensOneOfItsTopics() throws Exception {
		install();
		startHome();
		// The search key is sent as a down and an up event, as a device would send it.
		d.key(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH));
		d.key(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH));
		assertTrue(d.screen(), d.current() instanceof SearchActivity);
		type("gam");
		// "gam" matches Gamma in both titles. The row from the title named LinkJobsTest.GUIDE is
		// first and the sample title's row second.
		assertEquals(d.screen(), 2, results().getCount());
		assertEquals("Gamma", rowText(0, "list_item_text"));
		assertEquals(LinkJobsTest.GUIDE, rowText(0, "list_item_description"));
		assertEquals(TitleWriter.DISPLAY_NAME, rowText(1, "list_item_description"));

		// Row 1, the sample title's Gamma, points at several topics, so the choice dialog opens
		// titled Gamma.
		d.row(1);
		assertEquals("Gamma", ((SearchMultiTargetDialog) AppDriver.dialog()).getTitle());
		d.row("Summary");
		assertTrue(d.screen(), d.current() instanceof TitleActivityGroup);
		assertEquals("Summary / " + TitleWriter.DISPLAY_NAME, topicName());

		// Back returns to the search screen inside the title group, which keeps the typed text and
		// shows both rows again.
		d.back();
		assertTrue(d.screen(), ((TitleActivityGroup) d.current()).getCurrentActivity() instanceof SearchActivity);
		assertEquals("gam", ((EditText) d.view("search_src_text")).getText().toString());
		assertEquals(2, results().getCount());
	}

	@Test
	public void searchWithoutMatchesSaysSoAndClearEmptiesTheList() throws Exception {
		install();
		startHome();
		d.menu(MenuIds.MENU_SEARCH);
		type("zz");
		// A search with no match still gives one row, the "No matches" placeholder, and tapping it
		// must leave the search screen in front.
		assertEquals(1, results().getCount());
		assertNotNull(d.screen(), d.text("No matches"));
		d.row(0);
		assertTrue("the placeholder row opens nothing", d.current() instanceof SearchActivity);

		// Clear empties the field and leaves the list with no rows, not even the placeholder.
		d.click(d.view("clear"));
		assertEquals("", ((EditText) d.view("search_src_text")).getText().toString());
		assertEquals(0, list().getCount());
	}

	@Test
	public void searchWithNoTitleInstalledSaysNoMatches() throws Exception {
		// An empty folder installs no titles, and the search still shows the placeholder row.
		AppDriver.installTitles(tmp.newFolder("none"));
		startHome();
		d.menu(MenuIds.MENU_SEARCH);
		type("zz");
		assertEquals(1, results().getCount());
		assertNotNull(d.screen(), d.text("No matches"));
	}

	@Test
	public void homeSearchFrameOpensTheSearchScreenWithTheTypedText() throws Exception {
		install();
		startHome();
		((EditText) d.view("search_src_text")).setText("Alp");
		// Typing in the home frame opens the search screen with the same text. Row 1 is the sample
		// title's Alpha, which opens Introduction.
		d.settle();
		assertTrue(d.screen(), d.current() instanceof SearchActivity);
		assertEquals("Alp", ((EditText) d.view("search_src_text")).getText().toString());
		results();
		d.row(1);
		assertEquals("Introduction / " + TitleWriter.DISPLAY_NAME, topicName());
	}

	@Test
	public void panelSmartSearchActionSearchesItsTermInTheTitleScreens() throws Exception {
		File dir = tmp.newFolder("titles");
		// A display element named "Find Beta", whose action searches "Beta", is inserted before
		// the end of the panel's tab element. Only the sample title is installed, so one row comes
		// back.
		TitleWriter.writeSample(dir, new TitleWriter.Variant().homePanel(TitleWriter.HOME_XML.replace("  </tab_element>",
				"    <display_element><name>Find Beta</name>\n"
						+ "      <smart_search_action><search_term>Beta</search_term></smart_search_action>\n"
						+ "    </display_element>\n  </tab_element>")));
		AppDriver.installTitles(dir);
		startHome();

		d.row("Find Beta");
		assertTrue(d.screen(), d.current() instanceof TitleActivityGroup);
		assertEquals("Beta", ((EditText) d.view("search_src_text")).getText().toString());
		assertEquals(1, results().getCount());
		assertEquals("Beta", rowText(0, "list_item_text"));
	}

	@Test
	public void searchFromATopicShowsInTheTitleScreensAndBackReturns() throws Exception {
		install();
		startHome();
		d.row(TitleWriter.DISPLAY_NAME);
		d.row("Alpha");
		// The group is kept because the search screen and the topic are both checked as its
		// current child.
		TitleActivityGroup group = (TitleActivityGroup) d.current();
		d.menu(MenuIds.MENU_SEARCH);
		assertTrue(d.screen(), group.getCurrentActivity() instanceof SearchActivity);
		d.back();
		assertTrue(d.screen(), group.getCurrentActivity() instanceof TopicActivity);
		assertEquals("Introduction / " + TitleWriter.DISPLAY_NAME, topicName());

		// The overlay icon shows the topic's icons, among them smartsearch.
		d.click(d.view("overlayicon"));
		d.click(d.view("smartsearch"));
		assertTrue(d.screen(), group.getCurrentActivity() instanceof SearchActivity);
		type("Beta");
		// Beta is in both titles; row 1 belongs to the sample title and opens Details.
		assertEquals(2, results().getCount());
		d.row(1);
		assertEquals("Details / " + TitleWriter.DISPLAY_NAME, topicName());
	}

	/** The widget as the launcher shows it: its views' click intents, fired by tapping them. */
	private View widget() {
		// Robolectric's shadow creates the widget from the provider and layout and returns the
		// view it would show.
		AppWidgetManager manager = AppWidgetManager.getInstance(AppDriver.app());
		int id = shadowOf(manager).createWidget(SmartSearchAppWidgetProvider.class, R.layout.widget_search);
		return shadowOf(manager).getViewFor(id);
	}

	private static Intent tap(View widget, int id) {
		// The click fires the intent set on that view, and the next started activity's intent is
		// taken from the application's shadow.
		widget.findViewById(id).performClick();
		return shadowOf(AppDriver.app()).getNextStartedActivity();
	}

	@Test
	public void widgetFieldStartsTheAppAtTheSearchScreen() throws Exception {
		install();
		View widget = widget();
		// No speech recognizer is registered in this test, so the mic button must be hidden.
		assertEquals("no recognizer, no mic", View.GONE, widget.findViewById(R.id.search_voice_btn).getVisibility());
		Intent icon = tap(widget, R.id.search_app_icon);
		assertEquals(Intent.ACTION_MAIN, icon.getAction());
		assertEquals(HomeActivity.class.getName(), icon.getComponent().getClassName());
		Intent field = tap(widget, R.id.search_src_text);
		assertEquals(Intent.ACTION_SEARCH, field.getAction());
		assertEquals(HomeActivity.class.getName(), field.getComponent().getClassName());

		// A new process starts from the field's SEARCH intent; the app stops at the accept screen
		// and then goes straight to search.
		AppDriver.newProcess();
		d.start(field);
		d.click(d.view("accept"));
		assertTrue(d.screen(), d.current() instanceof SearchActivity);
		type("fev");
		results();
		// "fev" finds Fever, which is an entry of an index other than the first.
		assertEquals("an index other than the first", "Fever", rowText(0, "list_item_text"));
	}

	@Test
	public void widgetVoiceSearchReturnsToHomeWhichShowsTheResults() throws Exception {
		install();
		// A recognizer activity is registered for the speech intent, so the widget shows its mic
		// button.
		ResolveInfo recognizer = new ResolveInfo();
		recognizer.activityInfo = new ActivityInfo();
		recognizer.activityInfo.packageName = "com.example.voice";
		recognizer.activityInfo.name = "com.example.voice.Recognizer";
		shadowOf(AppDriver.app().getPackageManager())
				.addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), recognizer);
		View widget = widget();
		Intent voice = tap(widget, R.id.search_voice_btn);
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.getAction());
		// The recognizer is given this PendingIntent to hand its results back to the app.
		PendingIntent back = voice.getParcelableExtra(RecognizerIntent.EXTRA_RESULTS_PENDINGINTENT);

		// the recognizer hands its results to that intent
		AppDriver.newProcess();
		// Two heard phrases are sent; the search field must take the first, "beta", which matches
		// in both titles.
		Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<>(Arrays.asList("beta", "better")));
		back.send(AppDriver.app(), 0, heard);
		d.settle();
		// In the new process the accept screen comes first, then the search screen.
		assertTrue(d.screen(), d.current() instanceof EulaActivity);
		d.click(d.view("accept"));
		assertTrue(d.screen(), d.current() instanceof SearchActivity);
		assertEquals("beta", ((EditText) d.view("search_src_text")).getText().toString());
		assertEquals(2, results().getCount());
		assertEquals("Beta", rowText(0, "list_item_text"));
	}
}
