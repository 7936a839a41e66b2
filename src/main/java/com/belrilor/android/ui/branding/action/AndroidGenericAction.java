/*
 * Action for features that are not yet available: performing or opening it shows a fixed alert
 * through the shared Controller. Its default icon is the panel controller's no-image drawable.
 */
package com.belrilor.android.ui.branding.action;

import android.graphics.drawable.Drawable;

import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.branding.PanelController;
import com.belrilor.mdp.ui.branding.GenericAction;

/**
 * Opens the generic message for features which are not supported yet
 * 
 */
public class AndroidGenericAction extends GenericAction implements
		AndroidElementAction {
	/**
	 * Filled from the singleton Controller while the object is created, before the constructor
	 * body runs.
	 */
	private Controller controller = Controller.getController();
	private PanelController panelController;

	public AndroidGenericAction() {
		panelController = PanelController.getPanelController();
	}

	public void performAction() {
		open();
	}

	public void open() {
		showGenericMessage();

	}

	/**
	 * Shows generic message
	 */
	private void showGenericMessage() {
		controller.alert("This feature will be supported soon");
	}

	/**
	 * Returns drawable
	 */
	public Drawable getDefaultDrawable() {
		return panelController.getNoImage();
	}
}
