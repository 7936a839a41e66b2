package com.belrilor.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belrilor.android.history.TopicHistoryEntry;
import com.belrilor.android.ui.branding.AndroidElementFactory;
import com.belrilor.android.ui.branding.PanelController;
import com.belrilor.android.ui.branding.action.HomeAction;
import com.belrilor.android.ui.browser.AndroidFormParser;
import com.belrilor.mdp.art.Notification;
import com.belrilor.mdp.art.Reference;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TitleManager;
import com.belrilor.mdp.art.Topic;
import com.belrilor.mdp.history.HistoryEntry;
import com.belrilor.mdp.tracking.TrackTopic;
import com.belrilor.mdp.ui.browser.BrowserPoint;
import com.belrilor.mdp.util.ApplicationState;
import com.belrilor.mdp.util.EncodingConversions;
import com.elrevio.AdPlatform.RSAdHostView;

/**
 * Shows a calculator or form topic (a pattern topic). The topic's form definition is turned into
 * an HTML page with its script by AndroidFormParser, using the calculator precision setting, and
 * the page computes in a WebView. Form-unit topics are shown in the unit system chosen in the
 * settings or with the Units menu item.
 */
public class FormActivity extends ArtActivity implements View.OnClickListener {

	/**
	 * The two calculator unit systems; the value is stored in the "calcUnit" setting.
	 */
	public static final String UNIT_FPS = "FPS";
	public static final String UNIT_SI = "SI";

	/**
	 * Loaded in place of the form whenever the section is empty or the form cannot be parsed, so
	 * the WebView never stays blank.
	 */
	private static final String CONTENT_NOT_AVAILABLE = "<html><body><h2>This content cannot be rendered.</h2></body></html>";

	private WebView webView;
	private TextView topicNameHeader;
	private ImageButton notificationButton;
	private Topic currentTopic;
	private Reference currentRef;
	private RSAdHostView adHostView;
	private View contentView;
	/**
	 * A scroll position to restore once the page has loaded, from a history entry.
	 */
	private int restoreX = -1;
	private int restoreY = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.form);
		adHostView = (RSAdHostView) findViewById(R.id.AdHostView);
		contentView = findViewById(R.id.topic_view);
		controller.setAdValuesOnCreate(adHostView, contentView, this);

		topicNameHeader = (TextView) findViewById(R.id.title_above);
		notificationButton = (ImageButton) findViewById(R.id.notification_image);
		notificationButton.setOnClickListener(this);

		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			/**
			 * Links in the form lead to other topics, so they go through the controller instead of
			 * loading in the WebView.
			 */
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// true is always returned, so no url ever loads in the WebView itself. Only
				// non-script links, and only once a reference exists, become topic references
				// resolved against the current topic's url.
				if (url != null && currentRef != null && !url.startsWith("javascript:")) {
					TrackTopic.hyperlink(currentTopic, url);
					Reference ref = title.createReference(url, currentRef.getTopicUrl());
					controller.showReference(ref, FormActivity.this);
				}
				return true;
			}

			public void onPageFinished(WebView view, String url) {
				// The saved position is applied once and then cleared, so a later reload, such as
				// after a unit change, starts at the top.
				if (restoreX >= 0 && restoreY >= 0) {
					view.scrollTo(restoreX, restoreY);
					restoreX = -1;
					restoreY = -1;
				}
			}
		});

		// Buttons that this layout lacks are skipped.
		int[] buttons = { R.id.home, R.id.index, R.id.bookmark, R.id.smartsearch, R.id.smartlink, R.id.seealso };
		for (int i = 0; i < buttons.length; i++) {
			View button = findViewById(buttons[i]);
			if (button != null)
				button.setOnClickListener(this);
		}
		setWallpaper();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (controller != null && adHostView != null) {
			controller.setAdValuesOnResume(adHostView, contentView, this);
			adHostView.clearLocalState();
			adHostView.setValueForLocalStateKey(this, Controller.FORM_SCREEN_VIEW_TYPE, Controller.VIEW_TYPE);
			adHostView.setValueForLocalStateKey(this, Controller.FORM_SCREEN_VIEW_NAME, Controller.VIEW_NAME);
			// onResume can run before showReference, so the document id stays empty until there is
			// a reference.
			String docId = "";
			if (currentRef != null && currentRef.getTitle() != null)
				docId = currentRef.getTitle().getDocumentId();
			adHostView.setValueForLocalStateKey(this, docId, Controller.DOCUMENT_ID);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (controller != null)
			controller.setAdValuesOnConfigurationChange(newConfig, adHostView, contentView, this);
	}

	public Topic getTopic() {
		return currentTopic;
	}

	/**
	 * Shows the form of the reference's topic and records it in the history.
	 */
	protected void showReference(Reference reference, Bundle bundle) {
		Topic topic = reference.getTopic();
		if (topic == null)
			return;

		controller.performOrientationLock(controller.getActiveTitle(), this);
		setArtTitle(reference.getTitle());
		// Tracking counts a topic only when it differs from the one shown.
		if (currentRef == null || !currentRef.getTopicUrl().equals(reference.getTopicUrl())
				|| currentRef.getTitle() != reference.getTitle()) {
			controller.trackTopic(topic);
			TrackTopic.show(reference);
		}
		// Both fields must be set before loadForm, since getFormSection and restoreNotifications
		// read them.
		currentTopic = topic;
		currentRef = reference;

		loadForm();

		Title t = reference.getTitle();
		setTitle(t.getDisplayName() + " - " + topic.getDisplayName());
		topicNameHeader.setText(topic.getDisplayName());

		// The notifications are restored before hasNotifications is checked, because restoring
		// replaces the topic's notification list.
		restoreNotifications(bundle);
		controller.addHistoryEntry(createHistoryEntry());
		if (currentTopic.hasNotifications()) {
			notificationButton.setVisibility(View.VISIBLE);
			// The literal must match ExtraKeys.EXTRA_SUPPRESSNOTIFICATION.
			if (bundle == null || !bundle.getBoolean("suppressnotification"))
				controller.showNotifications(this, currentTopic, createHistoryEntry());
		} else {
			notificationButton.setVisibility(View.GONE);
		}
		if (controller.getApplicationState().getGlobalBoolean(Controller.KEY_USERINFO))
			controller.saveLastViewedScreenHistoryEntry(createHistoryEntry());
	}

	/**
	 * Notifications named in the bundle, as the controller passes them, are put back on the
	 * topic; unknown names are dropped.
	 */
	private void restoreNotifications(Bundle bundle) {
		if (bundle == null)
			return;
		String[] names = bundle.getStringArray("notificationentry");
		if (names == null)
			return;
		// For example, three names of which one is unknown give an array of the two known
		// notifications, in their original order.
		Notification[] found = new Notification[names.length];
		int k = 0;
		for (int i = 0; i < names.length; i++) {
			Notification notification = TitleManager.getInstance().getNotificationManager()
					.getNotification(names[i]);
			if (notification != null)
				found[k++] = notification;
		}
		Notification[] notifications = new Notification[k];
		System.arraycopy(found, 0, notifications, 0, k);
		currentTopic.setNotifications(notifications);
	}

	/**
	 * Builds the page from the form definition and loads it.
	 */
	private void loadForm() {
		byte[] data = currentTopic.getSection(getFormSection());
		String html;
		if (data == null || data.length == 0) {
			html = CONTENT_NOT_AVAILABLE;
		} else {
			// The section bytes are ISO-8859-1; they are converted to Unicode before parsing.
			String text = new String(EncodingConversions.iso8859ToUnicode(data, 0, data.length));
			ApplicationState applicationState = controller.getApplicationState();
			AndroidFormParser parser = new AndroidFormParser(applicationState.getGlobalInt(Controller.KEY_PRECISION),
					false);
			try {
				html = parser.parse(text);
			} catch (Exception e) {
				// A parse failure is logged and shows the fallback page.
				System.out.println("FormActivity.loadForm: " + e);
				html = CONTENT_NOT_AVAILABLE;
			}
		}
		// The parser already escapes '%' and non-ASCII characters for a data url; these are the
		// remaining characters a data url cannot carry as they are.
		html = html.replace("#", "%23").replace("?", "%3f").replace("\\", "%5c");
		// The result of these replacements never contains '#', '?' or '\', so their order does not
		// matter. For example, "a?b#c" becomes "a%3fb%23c".
		webView.loadData(html, "text/html", "utf-8");
	}

	/**
	 * The section to show: the reference's section, or for a form-unit topic the section named
	 * after the chosen unit system when the topic has one.
	 */
	private int getFormSection() {
		// The reference's section is the default whenever the topic has no usable section for the
		// chosen unit.
		int section = controller.getInitialSectionOrdinal(currentRef);
		if (currentTopic.isFormUnitTopic()) {
			String unit = getUnit();
			String[] abbreviations = currentTopic.getSectionAbbreviations();
			if (abbreviations != null) {
				for (int i = 0; i < abbreviations.length; i++) {
					// The first matching abbreviation decides. If that section is empty, the loop
					// still stops and the reference's section is kept.
					if (unit.equalsIgnoreCase(abbreviations[i])) {
						byte[] data = currentTopic.getSection(i);
						if (data != null && data.length > 0)
							section = i;
						break;
					}
				}
			}
		}
		return section;
	}

	private String getUnit() {
		String unit = controller.getApplicationState().getGlobalString(Controller.KEY_UNIT);
		// Only an exact "SI" counts as SI; an unset or other value falls back to FPS.
		return UNIT_SI.equals(unit) ? UNIT_SI : UNIT_FPS;
	}

	/**
	 * Restores the scroll position saved in a history entry.
	 */
	@Override
	public void apply(Bundle bundle) {
		if (bundle != null) {
			int x = bundle.getInt("x", -1);
			int y = bundle.getInt("y", -1);
			// A position is only taken when both coordinates are present.
			if (x != -1 && y != -1) {
				restoreX = x;
				restoreY = y;
			}
			if (bundle.getBoolean("legalPolicy"))
				controller.showLegalTopicDialog(controller.getActiveTitle());
		}
	}

	@Override
	public HistoryEntry createHistoryEntry() {
		// The entry captures the scroll position at the moment of the call, so each call can
		// differ.
		BrowserPoint point = new BrowserPoint(webView.getScrollX(), webView.getScrollY());
		return new TopicHistoryEntry(currentRef, -1, point, -1, null, null);
	}

	public void showSeeAlso() {
		if (currentTopic != null && currentTopic.hasSeeAlsoList()) {
			MultiTargetDialog dialog = new TopicMultiTargetDialog(this, "See Also", currentTopic);
			dialog.show();
		}
	}

	/**
	 * Lets the user switch between the two unit systems; the form is rebuilt in the new one.
	 */
	private void selectUnit() {
		final String[] units = { UNIT_FPS, UNIT_SI };
		// The checked index follows the order of units: 0 is FPS and 1 is SI.
		int checked = UNIT_SI.equals(getUnit()) ? 1 : 0;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Units");
		builder.setSingleChoiceItems(units, checked, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ApplicationState applicationState = controller.getApplicationState();
				// The choice is saved at once so it applies to every form-unit topic, and the form
				// is rebuilt straight away.
				applicationState.setGlobalString(Controller.KEY_UNIT, units[which]);
				applicationState.save();
				dialog.dismiss();
				if (currentTopic != null)
					loadForm();
			}
		});
		builder.create().show();
	}

	private void showBookmarks() {
		HistoryEntry entry = createHistoryEntry();
		Intent intent = new Intent(this, BookmarkAndHistory.class);
		Bundle extras = new Bundle();
		// The cast holds because createHistoryEntry here always returns a TopicHistoryEntry.
		extras.putParcelable("isparcelhistoryentry", (TopicHistoryEntry) entry);
		intent.putExtras(extras);
		intent.putExtra("isaddbookmak", true);
		// The entry goes on the back stack before leaving, so that back returns to this form.
		controller.addBackstackEntry(entry);
		startActivity(intent);
	}

	private void showTitleStart() {
		controller.addBackstackEntry(createHistoryEntry());
		controller.showTitle(title, new Bundle());
	}

	private void showLinks() {
		TopicLinkManager topicLinkManager = new TopicLinkManager(this, currentTopic);
		topicLinkManager.selectTitleGroup(controller.getTitleManager().getTopicLinkGroups());
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.home:
			new HomeAction(new AndroidElementFactory(PanelController.getPanelController())).performAction();
			break;
		case R.id.index:
			showTitleStart();
			break;
		case R.id.bookmark:
			showBookmarks();
			break;
		case R.id.smartsearch:
			performSearch();
			break;
		case R.id.smartlink:
			showLinks();
			break;
		case R.id.seealso:
			showSeeAlso();
			break;
		case R.id.notification_image:
			controller.showNotifications(this, currentTopic, createHistoryEntry());
			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(MENU_LINK);
		if (item != null)
			item.setVisible(TitleManager.getInstance().canLink());
		item = menu.findItem(MENU_SEEALSO);
		if (item != null)
			item.setVisible(currentTopic != null && currentTopic.hasSeeAlsoList());
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_INDEX:
			showTitleStart();
			return true;
		case MENU_LINK:
			showLinks();
			return true;
		case MENU_SEEALSO:
			showSeeAlso();
			return true;
		case MENU_CALCUNITS:
			selectUnit();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
