/*
 * Asks the panel controller to show the titles for a smart link, passing the active activity from
 * the controller that the panel controller supplies. The icon is the smartlink drawable.
 */
package com.belrilor.android.ui.branding.action;

import android.graphics.drawable.Drawable;

import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.R;
import com.belrilor.android.ui.branding.PanelController;

public class SmartLinkAction implements AndroidElementAction {

	private PanelController panelController;
	
	private Controller controller;

	public SmartLinkAction(PanelController panelcon) {
		panelController = panelcon;
		controller = panelController.getController();
	}

	/**
	 * @see com.belrilor.android.ui.branding.action.AndroidElementAction#performAction()
	 */
	public void performAction() {
		// The active activity is read when the action is performed, not at construction, so it is
		// whatever the controller reports as active at that moment.
		panelController.showTitlesForSmartLink(controller.getActiveActivity()) ;
	}

	@Override
	public void open() {

	}

	/**
	 * @see com.belrilor.android.ui.branding.action.AndroidElementAction#getDefaultDrawable()
	 */
	public Drawable getDefaultDrawable() {
		return controller.getArtApplicationContext().getResources()
				.getDrawable(R.drawable.smartlink);
	}
}
