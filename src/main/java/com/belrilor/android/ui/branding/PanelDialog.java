package com.belrilor.android.ui.branding;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.belrilor.android.ui.ApplicationStateImpl;
import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.R;
import com.belrilor.android.ui.widget.ScrollTextView;
import com.belrilor.mdp.art.ColorScheme;
import com.belrilor.mdp.art.Colors;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TitleManager;
import com.belrilor.mdp.art.Version;
import com.belrilor.mdp.ui.branding.ButtonElement;
import com.belrilor.mdp.ui.branding.ColorContext;
import com.belrilor.mdp.ui.branding.DisplayPolicy;
import com.belrilor.mdp.ui.branding.ItemElement;
import com.belrilor.mdp.ui.branding.MessageElement;
import com.belrilor.mdp.ui.branding.PopupElement;
import com.belrilor.mdp.ui.branding.TabElement;
import com.belrilor.mdp.ui.branding.WebElement;

public class PanelDialog extends Dialog implements OnPanelActionListener {
	/**
	 * popupNote supplies the content, the header text and the source title of the dialog.
	 */
	public PanelDialog(PanelActivity activity, PopupElement popupNote) {
		super(activity);
		panelActivity = activity;
		this.popupElement = popupNote;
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
		setContentView(R.layout.panel_dialog);

		titleFrame = (LinearLayout) findViewById(R.id.title_frame);
		headerName = (ScrollTextView) findViewById(R.id.header_text);
		titleName = (ScrollTextView) findViewById(R.id.title_above);
		panelLayout = (LinearLayout) findViewById(R.id.popup_layout);

		WebElement webElement = popupElement.getWebElement();
		MessageElement message = popupElement.getMessageElement();

		// default to the popup element name
		String text = popupElement.getName();
		if (webElement != null) {
			text = webElement.getName();
		} else if (message != null) {
			text = message.getName();
		}

		headerName.setText(text);

		// get display name from title name
		Title title = TitleManager.getInstance().getTitle(
				popupElement.getSourceDocId());
		if (title != null) {
			titleName.setText(title.getDisplayName());
		} else {
			titleName.setText("");
		}

		panelView = panelActivity
				.getPanelContentView(popupElement, this, false);
		panelLayout.addView(panelView);

		applyColorScheme();

		// pop the popup context when the dialog is closed
		setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				// the popup has its own color scheme, pop it to restore the
				// previous colors
				if (popupElement != null
						&& popupElement.getColorScheme() != null) {
					ColorContext colorContext = ColorContext.getInstance();
					if (colorContext.getColorSchemeCount() > 1) {
						colorContext.popColorScheme();
					}
				}
			}
		});
	}

	private void applyColorScheme() {
		ColorContext colorContext = ColorContext.getInstance();

		ColorScheme colorscheme = colorContext.getColorScheme();

		if (colorscheme != null) {
			Colors popupHeaderColors = colorscheme.getPopupHeaderColors();
			// When there are no header colors, the fallback is white, with the skyorange resource
			// as the second color.
			if (popupHeaderColors == null) {
				popupHeaderColors = new Colors(Color.WHITE, panelActivity
						.getResources().getColor(R.color.skyorange));
			}
			headerName.setBackgroundColor(PanelController
					.getHexadecimalColor(popupHeaderColors.getBackgroundColor()));
			headerName.setTextColor(PanelController
					.getHexadecimalColor(popupHeaderColors.getTextColor()));
			titleName.setBackgroundColor(PanelController
					.getHexadecimalColor(popupHeaderColors.getBackgroundColor()));
			titleName.setTextColor(PanelController
					.getHexadecimalColor(popupHeaderColors.getTextColor()));
			titleFrame.setBackgroundColor(PanelController
					.getHexadecimalColor(popupHeaderColors
							.getBackgroundColor()));
		}
		// controller is set from a field initializer, so it is already available here during
		// onCreate.
		controller.performOrientationLock(controller.getActiveTitle());
	}

	/**
	 * The button was clicked in the panel.
	 * 
	 * @param buttonElement
	 *            the button element that was clicked.
	 */
	public void onButtonClick(ButtonElement buttonElement) {

		// The default button dismisses first, then records the display policy so the popup is not
		// shown again too soon.
		if (buttonElement.isDefault()) {
			// close the dialog
			dismiss();

			/*
			 * get and save display policy
			 */
			DisplayPolicy displayPolicy = popupElement.getDisplayPolicy();
			if (displayPolicy != null) {
				int displayFrequency = displayPolicy.getFrequency();
				String titleDocId = popupElement.getSourceDocId();
				PanelController panelController = PanelController
						.getPanelController();

				// Frequency codes: 0 means always, 1 means once per session (kept in memory), and
				// 2 means once per title version (stored in the application state).
				if (displayFrequency == 0) {
					// always shown, nothing to do

				} else if (displayFrequency == 1) {
					// once per session
					panelController.displayPolicyAcceptedElements
							.add(panelActivity.getPopupName());
				} else if (displayFrequency == 2) {
					// remember the current title version
					Title title = TitleManager.getInstance().getTitle(
							titleDocId);
					if (title != null) {
						ApplicationStateImpl applicationState = Controller
								.getController().getApplicationState();
						Version version = new Version(title.getVersion());
						applicationState
								.setStringValue(
										titleDocId,
										"display_policy_"
												+ panelActivity.getPopupName(),
										version.toString());
					}
				}

				// When there is a display policy, its element action runs instead of the button's
				// own action.
				if (displayPolicy.getElementAction() != null) {
					displayPolicy.getElementAction().performAction();
				}
			} else {
				// perform the element action
				buttonElement.performAction();
			}
		} else {
			if (buttonElement.hasCloseAction()) {
				// close the dialog
				dismiss();
			} else {
				// The dialog is dismissed before forwarding, so the activity handles the action
				// with no dialog on screen.
				dismiss();
				// perform the element action
				panelActivity.onButtonClick(buttonElement);
			}
		}
	}

	/**
	 * The list item was clicked in the panel.
	 * 
	 * @param itemElement
	 *            the item element that was clicked.
	 */
	public void onListItemClick(ItemElement itemElement, int itemIndex) {
		// we must forward the call on to the panel activity
		// in case it happens to be a nested parent
		// but we don't want to respond to section headers,
		// they are just for decoration only
		if (!(itemElement instanceof AndroidSectionHeaderElement)) {
			dismiss();
			// The index is always passed as 0, not the itemIndex received here.
			panelActivity.onListItemClick(itemElement, 0);
		}

	}

	/**
	 * The tab has been changed.
	 * 
	 * @param tabElement
	 *            the tab element that has been changed
	 * @param tabIndex
	 *            the index of the tab after the change.
	 */
	public void onPanelTabChanged(TabElement tabElement, int tabIndex) {
		panelActivity.onPanelTabChanged(tabElement, tabIndex);

	}

	private LinearLayout panelLayout;
	private LinearLayout titleFrame;
	private ScrollTextView headerName;
	private ScrollTextView titleName;

	private View panelView;
	private PopupElement popupElement;
	private Controller controller = Controller.getController();

	private PanelActivity panelActivity;

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Dialog#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_SEARCH:
			// search key not allowed
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
