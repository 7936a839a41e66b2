/*
 * Shows a message element's topic as rendered HTML in a custom browser view, with an optional row
 * of action buttons below it. The constructor calls init, which finds the title (the active title
 * first, then by source document id) and installs a URL listener that turns link taps into tracked
 * references. It then loads the topic's first section as text, builds the buttons, and hands the
 * text to the browser with the loading flag on. Link taps go out through the shared Controller,
 * and button clicks through the OnPanelActionListener passed in.
 */
package com.belrilor.android.ui.branding;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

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
import com.belrilor.mdp.ui.branding.ButtonElement;
import com.belrilor.mdp.ui.branding.ElementAction;
import com.belrilor.mdp.ui.branding.MessageElement;
import com.belrilor.mdp.ui.browser.AbstractImage;
import com.belrilor.mdp.ui.browser.UrlListener;
import com.belrilor.mdp.util.EncodingConversions;

import java.util.Timer;
import java.util.TimerTask;

public class PanelMessageView extends RelativeLayout  implements View.OnClickListener  {

	/**
	 * HTML given to the browser in setBrowserText; initializeText fills it, or it holds an error
	 * paragraph when no title or topic loads.
	 */
	private String text;

	/**
	 * Created only when a title is found; it serves the browser's images through the URL listener,
	 * and initializeText resets its title.
	 */
	private ImageCache imageCache;

	private OnPanelActionListener panelActionListener;

	private Controller controller;

	/**
	 * Reassigned in init, in initializeText and on each urlSelected call, so it holds whatever the
	 * last lookup returned.
	 */
	private Title title;

	private PanelActivity panelActivity;
	private RelativeLayout panelMessageView;
	private BrowserView browserView;
	private MessageElement messageElement;
	private String topicUrl;
	private String docId;
	private LinearLayout buttonLayout;


	/**
	 * Set only by urlSelected; until then refreshUrl falls back to topicUrl as the base.
	 */
	private Reference currentRef;

	private Topic currentTopic;

	public PanelMessageView(PanelActivity panelActivity, MessageElement messageElement, OnPanelActionListener panelActionListener) {
		// Passes no attributes; the view is built from the message element, not from XML
		// attributes.
		this(panelActivity, null, messageElement, panelActionListener);
	}

	private PanelMessageView(PanelActivity panelActivity, AttributeSet attrs, MessageElement messageElement, OnPanelActionListener panelActionListener) {
		super(panelActivity, attrs);
		this.panelActivity = panelActivity;
		this.controller = Controller.getController();
		this.messageElement = messageElement;
		this.topicUrl = messageElement.getTopicUrl();
		this.docId = messageElement.getSourceDocId();
		this.panelActionListener = panelActionListener;

		init();
	}


	private void init() {
		title = controller.getActiveTitle();
		String inflater = Context.LAYOUT_INFLATER_SERVICE;
		LayoutInflater li;
		li = (LayoutInflater) panelActivity.getSystemService(inflater);
		// Inflating with this as root attaches the layout to this view, so the finds below search
		// the inflated children.
		panelMessageView = (RelativeLayout) li.inflate(R.layout.panel_message_view, this);


		buttonLayout = (LinearLayout)panelMessageView.findViewById(R.id.button_view);

		browserView = (BrowserView) panelMessageView.findViewById(R.id.text);
		// If the layout has no text view, a detached BrowserView is made with the same id so the
		// calls below still have a browser to configure.
		if (browserView == null) {
			browserView = new BrowserView(panelActivity);
			browserView.setId(R.id.text);
		}

		browserView.setDoubleClickAction(new Runnable() {
			public void run() {
				panelActivity.runOnUiThread(new Runnable() {
					public void run() {
					}
				});
			}
		});

		Browser browser = browserView.getBrowser();
		browser.setAntiAliasing(true);
		browser.setImageScaling(false);

		// The active title wins; the message's source document is used only when no title is
		// active.
		if (title == null && docId != null) {
			title = controller.getTitleManager().getTitle(docId);
		}

		// Without a title only the error text is stored; the listener, image cache, text loading
		// and buttons below are all skipped.
		if (title == null) {
			text = "<p>An internal error ocurred.  Sorry for the inconvenience.  Please contact Belrilor Support.<p>";
		} else {
			imageCache = new ImageCache(title);
			
			browser.setUrlListener(new UrlListener() {
				@Override
				public void urlSelected(String url) {
					// Looks the title up again by docId on each tap, then resolves the message
					// topic and its reference to use as the base for the link.
					title = controller.getTitleManager().getTitle(docId);
					if (title != null) {
						currentTopic = title.getTopic(topicUrl);
						currentRef = currentTopic.getReference();
						Topic originalTopic = currentRef.getTopic();

						// The hyperlink is recorded before it is acted on, so a followed link is
						// tracked even when it ends in an action.
						TrackTopic.hyperlink(currentTopic, url);

						// The link is resolved against the current reference's topic URL; if it
						// points back to that reference's own topic, the topic's notifications are
						// copied onto the new reference.
						Reference urlRef = title.createReference(url, currentRef.getTopicUrl());
						if (urlRef.getTopic() != null && urlRef.getTopic().getUrl().equals(originalTopic.getUrl())) {
							urlRef.setNotifications(originalTopic.getNotifications());
						}
						// Call links are tracked and then still shown as a reference. Email links
						// open the email screen and stop. Panel actions stop only when an action
						// is built; anything else falls through to showReference.
						if (urlRef.isArtInArt()) {
							ArtInArtReference artInArtRef = new ArtInArtReference(currentTopic, url);
							if (artInArtRef.isCallReference()) {
								controller.trackClickToCall(currentTopic, artInArtRef.getPhoneNumber());
							} else if (artInArtRef.isEmailMeReference()) {
								controller.showEmailMe(panelActivity, currentTopic);
								return;
							} else if (artInArtRef.isPanelAction()) {
								ElementAction action = artInArtRef.getPanelAction(new AndroidElementFactory(PanelController.getPanelController()));
								if (action != null) {
									action.performAction();
									return;
								}
							}
						}
						controller.showReference(urlRef, panelActivity);
					}
				}

				@Override
				public void nextSection() {
				}

				@Override
				public void previousSection() {
				}

				@Override
				public void refreshUrl(String url) {
					// currentRef is only set inside urlSelected, so a refresh arriving before any
					// link has been followed uses the message topic as the base.
					Reference urlRef = title.createReference(url, currentRef != null ? currentRef.getTopicUrl() : topicUrl);
					controller.showReference(urlRef);
				}

				@Override
				public AbstractImage readImageFromURL(String url) {
					return imageCache.readImageFromURL(url);
				}

				@Override
				public void doneLoading() {
					// Clears the loading flag that setBrowserText set.
					browserView.setLoading(false);
				}
			});

			// Must run before setBrowserText, which reads the text field filled here.
			initializeText(topicUrl, docId);
			
			ButtonElement[] buttonElement = messageElement.getButtons();
			if(buttonElement.length > 0){
				addButton(buttonElement);
			}      
		        // Throw up the waiting wheel
		        setBrowserText(browser);
		}


	}

	/**
	 * Lays the buttons out as one stretchable table row inside the button area and makes that area
	 * visible.
	 */
	private void addButton(ButtonElement[] buttonElements) {
		   
		if(buttonElements == null || buttonElements.length == 0) 
			 return;			
		
		
		int buttonCount = buttonElements.length;
		buttonLayout.setVisibility(View.VISIBLE);

		final TableLayout tableLayout = new TableLayout(panelActivity);
		// Width is this view's current width split by the button count; for example, 600 pixels
		// and three buttons give 200. Before the first layout pass getWidth returns 0.
		tableLayout.setLayoutParams(new TableLayout.LayoutParams(getWidth() / buttonCount, TableLayout.LayoutParams.WRAP_CONTENT));

		TableRow tableRow = new TableRow(panelActivity);
		for(int i =0; i < buttonElements.length; i++){ 
			ButtonElement buttonElement = buttonElements[i];
			  
		        tableLayout.setColumnStretchable(i, true);
			// The default text colour is opaque black; a text colour of -1 means none was given.
			int t=0xFF000000;
			if(buttonElement.getTextColor() !=-1){  
				t= PanelController.getHexadecimalColor(buttonElement.getTextColor());
			}
			 
			final Button buttonView = new Button(panelActivity); 
			buttonView.setText(buttonElement.getName());

			buttonView.setTextColor(t);
			// The id is the button's array index, and the element itself rides on the tag for
			// onClick.
			buttonView.setId(i);
			buttonView.setTag((ButtonElement)buttonElement);
			buttonView.setOnClickListener(this);

			// Scaled from seconds to milliseconds; for example, 5 becomes 5000, so the button
			// stays disabled for five seconds.
			long milliseconds = buttonElement.getMinDuration(); //This is in seconds;
			if(milliseconds > 0) {
				milliseconds*=1000;
				 
				buttonView.setEnabled(false);
				TimerTask task = new TimerTask() {
					public void run() {
						// Timer tasks run on a background thread, so the re-enable is posted to
						// the UI thread.
						panelActivity.runOnUiThread(new Runnable() {
							public void run() {
								buttonView.setEnabled(true);
							}
						});
					}
				};
			   Timer timer = new Timer();
			   timer.schedule(task,milliseconds);
			}		

			tableRow.addView(buttonView);
		}        
		tableLayout.addView(tableRow);
		buttonLayout.addView(tableLayout);
		requestLayout();
	}





	/**
	 * Decodes section 0 of the topic from ISO-8859-1 bytes and records a topic show. Any
	 * Throwable, including a missing topic, becomes the error paragraph with the exception message
	 * appended.
	 */
	private void initializeText(String topicUrl, String docId) {
		TitleManager titleManager = controller.getTitleManager();
		try {
			
			title = titleManager.getTitle(docId);
			if (title == null) {
				text = "<p>An internal error ocurred.  Sorry for the inconvenience.  Please contact Belrilor Support.<p>";
			} else {
				final Topic topic = title.getTopic(topicUrl);
				byte[] data = topic.getSection(0);
				text = new String(EncodingConversions.iso8859ToUnicode(data, 0, data.length));
				// Points the cache at the title just fetched, which can differ from the one it was
				// built with in init.
				imageCache.setTitle(title);
				TrackTopic.show(title.createReference(topic.getUrl(), null));
			}
		} catch (Throwable e) {
			text = "<p>An internal error ocurred.  Sorry for the inconvenience.  Please contact Belrilor Support.<p>" +
			"Error: " + e.getMessage();
		}
	}

	private void setBrowserText(Browser browser) {

		browserView.setLoading(true);
		browser.setText(text);
	}


	@Override
	public void onClick(View view) {

		if (view instanceof Button) {

			Button b = ((Button) view);
			ButtonElement btn = (ButtonElement)b.getTag();

			// A scroll-to-end button acts only once the reader has reached the bottom, where the
			// visible bottom edge (scroll offset plus view height) is at least the browser's
			// preferred content height.
			if (btn.isScrollToEnd()) {


				// For example, a scroll of 400 in a view 600 high gives 1000; with content 1500
				// high, the toast is shown instead of the action.
				int currTopOfBest = browserView.getScrollY() + browserView.getHeight();

				Browser currBrowser = browserView.getBrowser();

				// A click during loading does nothing, not even the toast.
				if (!currBrowser.isLoading()) {	//If still loading, the calculated text height will not yet be set and will be incorrect
					int preferred = currBrowser.getPreferredHeight();

					if (currTopOfBest < preferred) {


						String dtMsg = "You must read this information in its entirety before closing this window.";
						Toast toast = Toast.makeText(panelActivity, dtMsg, 3000);
						toast.show();


					} else {
						panelActionListener.onButtonClick((ButtonElement)btn);
					}
				}
			} else {
				panelActionListener.onButtonClick((ButtonElement)btn);
			}
		}
	}

}
