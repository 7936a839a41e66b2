/*
 * Back navigation action: performAction pops the shared backstack through the singleton
 * Controller's backstack manager. open does nothing, so callers must use performAction to go back.
 */
package com.belrilor.android.ui.branding.action;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.R;
import com.belrilor.android.ui.branding.PanelController;

/**
 * Goes back to previous screen
 * 
 */
public class BackAction implements AndroidElementAction {
	private Controller controller;
	private PanelController panelController;

	public BackAction(PanelController panelController) {
		this.panelController = panelController;
		// The Controller taken from the panel controller is used only to load the default icon.
		this.controller = panelController.getController();

	}

	public void performAction() {
		Controller.getController().getBackstackManager().goBack();
	}

	public void open() {

	}

	public Drawable getDefaultDrawable() {
		final Resources resources = controller.getArtApplicationContext()
				.getResources();
		// The home drawable from the application resources serves as this action's icon.
		return resources.getDrawable(R.drawable.branding_home);
	}

}
