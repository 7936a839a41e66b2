/*
 * Menu action that sends both performAction and open to the panel controller's about-resource
 * handler, with the controller's no-image drawable as its default icon.
 */
package com.belrilor.android.ui.branding.action;

import android.graphics.drawable.Drawable;

import com.belrilor.android.ui.branding.PanelController;

/**
 * This class shows about resource activity for the selected Title
 * 
 */
public class AboutResourceAction implements AndroidElementAction {
	private PanelController controller;

	public AboutResourceAction(PanelController controller) {
		this.controller = controller;
	}

	public void performAction() {
		open();
	}

	public void open() {
		controller.aboutResourceAction();
	}

	public Drawable getDefaultDrawable() {
		return controller.getNoImage();
	}

}
