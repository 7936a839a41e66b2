/*
 * Both performing and opening the action go to the panel controller's settings handling, and the
 * icon is the panel controller's no-image drawable.
 */
package com.belrilor.android.ui.branding.action;

import android.graphics.drawable.Drawable;

import com.belrilor.android.ui.branding.PanelController;

public class SettingsAction implements AndroidElementAction {

	private PanelController controller;

	public SettingsAction(PanelController panelController) {
		controller = panelController;

	}

	public void performAction() {
		open();
	}

	public void open() {
		controller.settingsAction();
	}

	public Drawable getDefaultDrawable() {
		return controller.getNoImage();
	}

}
