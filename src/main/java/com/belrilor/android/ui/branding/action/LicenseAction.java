/*
 * Action that only forwards performAction to the panel controller's license handler. It implements
 * the base ElementAction, so it has no open method or default icon.
 */
package com.belrilor.android.ui.branding.action;

import com.belrilor.android.ui.branding.PanelController;
import com.belrilor.mdp.ui.branding.ElementAction;

/**
 * Shows the license activity
 * 
 */
public class LicenseAction implements ElementAction {
	private PanelController controller;

	public LicenseAction(PanelController controller) {
		this.controller = controller;
	}

	public void performAction() {
		controller.licenseAction();
	}

}
