/*
 * Shows a title's legal-policy topic in a browser view inside a dialog. Accept stays disabled
 * until the content has loaded and any read delay has passed, and it closes the dialog only once
 * the user has scrolled to the end. onCreate builds the buttons and browser and looks up the title
 * and topic. initializeText then decodes the topic text, and setBrowserText loads it with Accept
 * disabled. The URL listener's doneLoading enables Accept, either at once or through a TimerTask
 * on the controller's shared Timer. Declining, by button or Back key, goes back in the backstack
 * or releases the active title and finishes the activity.
 */
package com.belrilor.android.ui.branding;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.R;
import com.belrilor.android.ui.browser.Browser;
import com.belrilor.android.ui.browser.BrowserView;
import com.belrilor.android.ui.browser.FontSizeSelectionDialog;
import com.belrilor.android.ui.browser.ImageCache;
import com.belrilor.android.ui.widget.ScrollTextView;
import com.belrilor.mdp.art.ColorScheme;
import com.belrilor.mdp.art.Colors;
import com.belrilor.mdp.art.Reference;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TitleManager;
import com.belrilor.mdp.art.Topic;
import com.belrilor.mdp.history.BackstackManager;
import com.belrilor.mdp.tracking.TrackTopic;
import com.belrilor.mdp.ui.browser.AbstractImage;
import com.belrilor.mdp.ui.browser.UrlListener;
import com.belrilor.mdp.util.EncodingConversions;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Displays the legal policy (e.g. terms of use) dialog which must be accepted
 * by the user prior to the user using the title.
 * 
 */
public class LegalPolicyPopupDialog extends Dialog implements
		View.OnClickListener {
	/**
	 * Only stores the arguments; all views are built later in onCreate.
	 */
	public LegalPolicyPopupDialog(	Activity activity, String docId, String topicUrl) {
		super(activity);
		this.activity = activity;
		controller = Controller.getController();
		this.docId = docId;
		this.topicUrl = topicUrl;

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Dialog#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getContext().setTheme(R.style.Theme_Panel_Notification);
		setContentView(R.layout.legal_policy_dialog);

		titleFrame = (LinearLayout) findViewById(R.id.title_frame);
		headerName = (ScrollTextView) findViewById(R.id.header_text);

		titleName = (ScrollTextView) findViewById(R.id.title_above);

		buttonLayout = (LinearLayout) findViewById(R.id.button_layout);
		// The buttons must exist before setBrowserText runs, because it disables acceptButton.
		addButtons();

		browserView = new BrowserView(activity);
		browserView.setId(R.id.text);
		browserView.setDoubleClickAction(new Runnable() {
			// Keeps the last font dialog, so a double-tap opens a new one only when none exists or
			// the previous one has closed; two are never stacked.
			private FontSizeSelectionDialog mFontSizeDialog;

			public void run() {
				if (mFontSizeDialog != null) {
					if (!mFontSizeDialog.isShowing()) {
						mFontSizeDialog = null;
						mFontSizeDialog = new FontSizeSelectionDialog(activity,
								browserView.getBrowser());
						mFontSizeDialog.show();
					}
				} else {
					mFontSizeDialog = new FontSizeSelectionDialog(activity,
							browserView.getBrowser());
					mFontSizeDialog.show();
				}
			}
		});
		FrameLayout frameLayout = (FrameLayout) findViewById(R.id.browser_frame);
		frameLayout.addView(browserView);

		// Must exist before initializeText calls setTitle on it; the URL listener reads images
		// through it.
		imageCache = new ImageCache();


		/*
		 * display the legal policy content in the browser view
		 */
		Browser browser = browserView.getBrowser();
		browser.setAntiAliasing(true);
		browser.setImageScaling(false);
		browser.setFontSize(16);

		// Without a title there is no URL listener or color scheme, and the browser shows a fixed
		// error text.
		title = TitleManager.getInstance().getTitle(docId);
		if (title == null) {
			displayContentNotAvailable(browser);

		} else {
			browser.setUrlListener(new UrlListener() {
				public void doneLoading() {
					browserView.setLoading(false);
					// readDuration is in seconds, so 5 schedules the task after 5000 ms; zero or
					// less enables Accept immediately.
					if (readDuration > 0) {
						// set timer to enable the accept button
						timerTask = new TimerTask() {

							@Override
							public void run() {
								// Timer tasks run off the UI thread, so the button change is
								// posted back to it; clearing readDuration and timerTask marks the
								// wait as over.
								activity.runOnUiThread(new Runnable() {
									public void run() {
										acceptButton.setEnabled(true);
										readDuration = 0; // no more waiting
										timerTask = null;
									}
								});
							}
						};

						Timer timer = controller.getTimer();
						timer.schedule(timerTask, readDuration * 1000);
					} else {
						acceptButton.setEnabled(true);
					}
				}

				// Links resolve relative to this dialog's topic URL and open through the
				// controller; only urlSelected also records the hyperlink for tracking, and
				// refreshUrl does not.
				public void urlSelected(final String url) {
					TrackTopic.hyperlink(topic, url);
					Reference urlRef = title.createReference(url, topicUrl);
					controller.showReference(urlRef);
				}

				public void refreshUrl(String url) {
					Reference urlRef = title.createReference(url, topicUrl);
					controller.showReference(urlRef);
				}

				public void nextSection() {
				}

				public void previousSection() {
				}

				public AbstractImage readImageFromURL(String imageUrl) {
					AbstractImage image = null;
					image = imageCache.readImageFromURL(imageUrl);

					return image;
				}
			});

			titleName.setText(title.getDisplayName());

			topic = title.getTopic(topicUrl);
			if (topic != null) {
				headerName.setText(topic.getDisplayName());
			}

			// initializeText fills the text field that setBrowserText then loads, so this order
			// must hold.
			initializeText(topicUrl);
			setBrowserText(browser);

			applyColorScheme();

		}
	}

	/**
	 * Builds one table row with Accept and Decline in stretchable columns that share the width;
	 * both send clicks to onClick, which tells them apart by identity.
	 */
	private void addButtons() {
		buttonLayout.removeAllViews();
		TableLayout tableLayout = new TableLayout(activity);
		TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(
				(buttonLayout.getWidth() / 2), TableLayout.LayoutParams.WRAP_CONTENT);
		tableLayout.setLayoutParams(layoutParams);

		TableRow tableRow = new TableRow(activity);

		acceptButton = new Button(activity);
		acceptButton.setOnClickListener(this);
		acceptButton.setText("Accept");
		acceptButton.setTextSize(15);
		acceptButton.setTextColor(Color.BLACK);
		tableRow.addView(acceptButton);
		tableLayout.setColumnStretchable(0, true);

		declineButton = new Button(activity);
		declineButton.setText("Decline");
		declineButton.setTextSize(15);
		declineButton.setTextColor(Color.BLACK);
		declineButton.setOnClickListener(this);
		tableRow.addView(declineButton);
		tableLayout.setColumnStretchable(1, true);

		tableLayout.addView(tableRow);
		buttonLayout.addView(tableLayout);
	}

	/**
	 * Sets text to the HTML of the topic's first section, or to an error paragraph; it never
	 * throws, because any Throwable, including one from a null topic, becomes an error message
	 * with its detail appended.
	 */
	protected void initializeText(String topicUrl) {
		text = "";
		TitleManager titleManager = controller.getTitleManager();
		try {
			title = titleManager.getTitle(docId);
			if (title == null) {
				text = "<p>An internal error ocurred.  Sorry for the inconvenience.  Please contact Belrilor Support.<p>";
				return;
			}

			topic = title.getTopic(topicUrl);
			byte[] data = topic.getSection(0);
			// The section bytes are ISO-8859 and are converted to Unicode before becoming a
			// String.
			text = new String(EncodingConversions.iso8859ToUnicode(data, 0, data.length));

			imageCache.setTitle(title);

			Reference reference = title.createReference(topic.getUrl(), null);
			TrackTopic.show(reference);

		} catch (Throwable t) {
			text = "<p>An internal error ocurred.  Sorry for the inconvenience.  Please contact Support.<p>Error: "
					+ t.getMessage();
		}
	}

	protected void setBrowserText(Browser browser) {

		// Cancels a countdown left over from earlier text, so it cannot enable Accept for new
		// content.
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}

		browserView.setLoading(true);
		// Accept stays disabled until the URL listener's doneLoading runs.
		acceptButton.setEnabled(false);
		browser.setText(text);
	}

	/**
	 * Paints the header text, title text and title frame with the scheme's popup header colors;
	 * with no scheme or no header colors the layout defaults remain. The orientation lock applies
	 * in every case.
	 */
	private void applyColorScheme() {
		ColorScheme colorscheme = title.getColorScheme();
		if (colorscheme != null) {
			Colors popupHeaderColors = colorscheme.getPopupHeaderColors();
			if (popupHeaderColors != null) {
				headerName.setBackgroundColor(PanelController
						.getHexadecimalColor(popupHeaderColors
								.getBackgroundColor()));
				headerName.setTextColor(PanelController
						.getHexadecimalColor(popupHeaderColors.getTextColor()));
				titleName.setBackgroundColor(PanelController
						.getHexadecimalColor(popupHeaderColors
								.getBackgroundColor()));
				titleName.setTextColor(PanelController
						.getHexadecimalColor(popupHeaderColors.getTextColor()));
				titleFrame.setBackgroundColor(PanelController
						.getHexadecimalColor(popupHeaderColors
								.getBackgroundColor()));
			}
		}

		controller.performOrientationLock(controller.getActiveTitle());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	public void onClick(View view) {

		if (view == acceptButton) {
			/*
			 * check to ensure that the user has read all of the content
			 */
			int bottom = browserView.getScrollY() + browserView.getHeight();
			Browser browser = browserView.getBrowser();
			// Taps are ignored while content is still loading, before any height comparison is
			// made.
			if (browser.isLoading()) {
				return;
			}
			int actualBottom = browser.getPreferredHeight();

			if (bottom < actualBottom) {

				Toast toast = Toast
						.makeText(
								activity,
								"You must read this information in its entirety before closing this window.",
								3000);
				toast.show();

			} else {
				dismiss();
			}
			return;

		} else { // decline
			performDeclineAction();
		}
	}

	/**
	 * Navigates back if possible, otherwise releases the active title and
	 * closes the activity.
	 */
	private void performDeclineAction() {

		// Runs as a posted UI-thread task. After a successful go-back, the dialog is dismissed
		// only if the controller has no branding enter or leave message; otherwise it stays open
		// and is handed to the controller. With nothing to go back to, the title is first released
		// with false.
		activity.runOnUiThread(new Runnable() {
			public void run() {

				// check to see if the user can go back
				BackstackManager backstackManager = controller
						.getBackstackManager();
				if (backstackManager.canGoBack()) {
					backstackManager.goBack();
					// now that we have successfully navigated back we can
					// displayed the popup again - maybe

					if (controller.getBrandingLeaveMessage() == null
							&& controller.getBrandingEnterMessage() == null) {
						dismiss();
					} else {
						controller.setLegalPolicyPopupDialog(LegalPolicyPopupDialog.this);
					}
				} else {
					controller.releaseActiveTitle(false);
					// see if there's a branding leave message
					if (controller.getBrandingLeaveMessage() != null) {
						// With a leave message, dismissal, finishing and the second release with
						// true all wait until the alert runs this runnable; without one, the
						// dialog closes and the activity finishes at once.
						Runnable runnable = new Runnable() {
							public void run() {
								activity.runOnUiThread(new Runnable() {
									public void run() {
										dismiss();
										activity.finish();
										controller.releaseActiveTitle(true);
									}
								});
							}
						};

						controller.alert(controller.getBrandingLeaveMessage(),
								runnable);
					} else {
						dismiss();
						activity.finish();
					}
				}
			}
		});
	}

	private ScrollTextView headerName;
	private ScrollTextView titleName;
	private LinearLayout titleFrame;
	private LinearLayout buttonLayout;
	private Activity activity;
	private Button acceptButton;
	private Button declineButton;
	private Controller controller;
	private BrowserView browserView;
	private String text;
	private ImageCache imageCache;
	private Title title;
	private Topic topic;
	private String docId;
	private String topicUrl;
	protected boolean readToEnd;
	/**
	 * Seconds to wait after loading before Accept is enabled; reset to 0 when the wait ends.
	 */
	protected int readDuration;
	private TimerTask timerTask;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Dialog#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back counts as declining, and the key is still passed to the default Dialog handling
			// afterwards.
			performDeclineAction();
			break;
		// Search is consumed here, so it never reaches the default handler.
		case KeyEvent.KEYCODE_SEARCH:
			// search key not allowed
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void displayContentNotAvailable(Browser browser) {
		browser.setText("<p>An internal error ocurred.  Sorry for the inconvenience.  Please contact Belrilor Support.<p>");
	}

}
