/*
 * Opens a fixed URL in an external browser without a confirmation dialog, but only while the
 * controller reports an active activity. The icon is the panel's no-image drawable.
 */
package com.belrilor.android.ui.branding.action;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.branding.PanelController;

public class WebAction implements AndroidElementAction {
	private String name;

	private String webUrl;

	private Controller controller;

	public WebAction(String name, String headerImage, String url) {
		controller = Controller.getController();
		this.name = name;
		webUrl = url;
	}

	public void performAction() {
		open();
	}

	public void open() {
		Activity activeActivity = controller.getActiveActivity();
        if (activeActivity != null) {
        	// The active activity is only checked for null; the URL itself goes straight to the
        	// controller.
        	controller.openInExternalBrowserWithoutAskDialog(webUrl);
        }
    }

	public Drawable getDefaultDrawable() {
		return PanelController.getPanelController().getNoImage();
	}

}
