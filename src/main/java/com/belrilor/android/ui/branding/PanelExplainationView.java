/*
 * Shows, in a dialog, the HTML text of an explanation topic linked from a panel element, and
 * handles links tapped inside that text. Each constructor only records the element's explanation
 * URL and source document id. onCreate then builds the browser view, installs a UrlListener, loads
 * section 0 of the topic and passes it to the browser. The listener acts on special in-document
 * links such as call, email, formulary and panel-action references. Closing the dialog dismisses
 * it and, when it was built from an ItemElement, opens that item.
 */
package com.belrilor.android.ui.branding;

import android.app.Dialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.R;
import com.belrilor.android.ui.browser.Browser;
import com.belrilor.android.ui.browser.BrowserView;
import com.belrilor.android.ui.browser.ImageCache;
import com.belrilor.mdp.art.ArtInArtReference;
import com.belrilor.mdp.art.Reference;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TitleManager;
import com.belrilor.mdp.art.Topic;
import com.belrilor.mdp.tracking.TrackTopic;
import com.belrilor.mdp.ui.branding.ElementAction;
import com.belrilor.mdp.ui.branding.ItemElement;
import com.belrilor.mdp.ui.branding.MessageElement;
import com.belrilor.mdp.ui.branding.WebElement;
import com.belrilor.mdp.ui.browser.AbstractImage;
import com.belrilor.mdp.ui.browser.UrlListener;
import com.belrilor.mdp.util.EncodingConversions;

public class PanelExplainationView extends Dialog implements
		android.view.View.OnClickListener, PanelConstants {
	/**
	 * Set by urlSelected and read by refreshUrl as the base for relative links; it stays null
	 * until a link has been selected.
	 */
	private Reference currentRef;
	private Button closeButton;
	private BrowserView browserView;
	private String text;
	private Topic currentTopic;
	private Title title;
	private Browser browser;
	private Controller controller;
	private PanelActivity activity;
	private String explanationTopicUrl;
	/**
	 * Non-null only when the dialog was built from an ItemElement; onClick opens it after
	 * dismissing.
	 */
	private ItemElement itemElement;
	private ImageCache imageCache;
	private String docId;

	public PanelExplainationView(PanelActivity activity, ItemElement item) {
		super(activity);
		this.activity = activity;
		controller = Controller.getController();
		this.itemElement = item;
		explanationTopicUrl = itemElement.getExplationUrl();
		docId = itemElement.getSourceDocId();
	}

	public PanelExplainationView(PanelActivity activity,
			MessageElement messageElement) {
		super(activity);
		this.activity = activity;
		controller = Controller.getController();
		itemElement = null;
		explanationTopicUrl = messageElement.getExplationUrl();
		docId = messageElement.getSourceDocId();
	}

	public PanelExplainationView(PanelActivity activity, WebElement webElement) {
		super(activity);
		this.activity = activity;
		controller = Controller.getController();
		itemElement = null;
		explanationTopicUrl = webElement.getExplationUrl();
		docId = webElement.getSourceDocId();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getContext().setTheme(R.style.Theme_Panel_Notification);
		setContentView(R.layout.panel_explaination_view);

		title = controller.getTitle(docId);
		// The cache must exist before initializeText runs at the end of onCreate, because that
		// method calls imageCache.setTitle.
		imageCache = new ImageCache(title);

		closeButton = (Button) findViewById(R.id.close);
		closeButton.setOnClickListener(this);

		browserView = (BrowserView) findViewById(R.id.text);
		// Falls back to a newly built BrowserView with the same id when the layout has no view
		// under R.id.text.
		if (browserView == null) {
			browserView = new BrowserView(activity);
			browserView.setId(R.id.text);
		}

		browserView.setDoubleClickAction(new Runnable() {
			@Override
			public void run() {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
					}
				});
			}
		});

		browser = browserView.getBrowser();

		browser.setAntiAliasing(true);
		browser.setImageScaling(false);

		// Make the browser delegate URLs to us.
		browser.setUrlListener(new UrlListener() {
			@Override
			public void doneLoading() {
				// Clears the loading state that setBrowserText turned on before handing the text
				// to the browser.
				browserView.setLoading(false);
			}

			@Override
			public void nextSection() {
			}

			@Override
			public void previousSection() {
			}

			@Override
			public void urlSelected(String url) {
				// The title is looked up again on every tapped link, and nothing happens when it
				// cannot be found.
				title = controller.getTitleManager().getTitle(docId);
				if (title != null) {
					currentTopic = title.getTopic(url);
					currentRef = currentTopic.getReference();
					Topic oldTopic = currentRef.getTopic();
					TrackTopic.hyperlink(currentTopic, url);
					// The new reference is resolved relative to the current topic's URL. When it
					// points at the same topic URL as before, the old topic's notifications are
					// copied onto it.
					Reference newRef = title.createReference(url,
							currentRef.getTopicUrl());

					if (newRef.getTopic() != null
							&& newRef.getTopic().getUrl()
									.equals(oldTopic.getUrl())) {
						newRef.setNotifications(oldTopic.getNotifications());
					}

					// Only in-document action links get further handling. Exactly one branch runs,
					// checked in this order: call (tracked with its phone number), email,
					// formulary plan list (nothing done), formulary brand, coverage or monograph
					// (the plan reference is shown as a popup if one exists), and panel action
					// (built through the panel controller's element factory and performed if
					// present).
					if (newRef.isArtInArt()) {
						ArtInArtReference aia = new ArtInArtReference(
								currentTopic, url);
						if (aia.isCallReference()) {
							controller.trackClickToCall(currentTopic,
									aia.getPhoneNumber());
						} else if (aia.isEmailMeReference()) {
							controller.showEmailMe(activity, currentTopic);
						} else if (aia.isFormularyPlanListReference()) {
						} else if (aia.isFormularyBrandCoverageReference()
								|| aia.isFormularyBrandReference()
								|| aia.isFormularyMonographReference()) {
							Reference formularyPlanReference = aia
									.getFormularyPlanReference();
							if (formularyPlanReference != null) {
								controller.showPopupTopic(
										aia.getFormularyPlanReference(), null);
							}
						} else if (aia.isPanelAction()) {
							ElementAction actions = aia
									.getPanelAction(new AndroidElementFactory(
											PanelController
													.getPanelController()));
							if (actions != null) {
								actions.performAction();
							}
						}
					}
				}
			}

			@Override
			public void refreshUrl(String url) {
				// This uses title and currentRef as set by an earlier urlSelected. If no link has
				// been selected yet, the explanation topic is the base.
				Reference newRef = title.createReference(url,
						currentRef != null ? currentRef.getTopicUrl() : explanationTopicUrl);
				controller.showReference(newRef);
			}

			@Override
			public AbstractImage readImageFromURL(String url) {
				return imageCache.readImageFromURL(url);
			}

		});

		initializeText(explanationTopicUrl, docId);
		setBrowserText(browser);
	}

	/**
	 * Fills text with section 0 of the topic, decoding its bytes from ISO-8859 to Unicode, and
	 * records a show-tracking event. A missing title produces an HTML error message instead, and
	 * so does any Throwable, in which case the exception message is appended.
	 */
	private void initializeText(String url, String docId) {
		TitleManager titleManager = controller.getTitleManager();
		try {
			title = titleManager.getTitle(docId);

			if (title == null) {
				this.text = "<p>An internal error ocurred.  "
						+ "Sorry for the inconvenience.  "
						+ "Please contact Example Corp Support.<p>";
			} else {
				Topic topic = title.getTopic(url);
				byte[] contentBytes = topic.getSection(0);
				text = new String(EncodingConversions.iso8859ToUnicode(contentBytes, 0,
						contentBytes.length));
				imageCache.setTitle(title);
				TrackTopic.show(title.createReference(topic.getUrl(), null));
			}
		} catch (Throwable t) {
			this.text = "<p>An internal error ocurred.  "
					+ "Sorry for the inconvenience.  "
					+ "Please contact Example Corp Support.<p>Error: "
					+ t.getMessage();
		}
	}

	/**
	 * Marks the view as loading before setting the text; the listener's doneLoading clears that
	 * state once the browser finishes.
	 */
	private void setBrowserText(Browser browser) {
		browserView.setLoading(true);
		browser.setText(this.text);
	}

	@Override
	public void onClick(View view) {
		// Dismisses first, then opens the item for dialogs built from an ItemElement; the message
		// and web variants only close.
		dismiss();
		if(itemElement != null){
			itemElement.open();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the search key so it has no effect while the dialog is shown.
		if(keyCode == KeyEvent.KEYCODE_SEARCH){
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
