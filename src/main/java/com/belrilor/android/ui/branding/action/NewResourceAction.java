/*
 * Opens the new resources install screen. performAction hands the splash element and this action
 * to the panel controller's handleAction. When a serial number was supplied, open first stores it
 * as the registration serial global value and sets the noSerialRequest extra to true. Otherwise it
 * starts the screen without that extra.
 */
package com.belrilor.android.ui.branding.action;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.belrilor.android.install.NewResourcesActivity;
import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.branding.AndroidSplashElement;
import com.belrilor.android.ui.branding.PanelController;

/**
 * Opens the New resources activity
 * 
 */

public class NewResourceAction implements AndroidElementAction {
	private AndroidSplashElement splashElement;
	private PanelController panelController;
	private String serialNumber;
	private Controller controller;

	public NewResourceAction(
			PanelController panelController, AndroidSplashElement splashElement,
			String serialNumber, String userName, String password) {
		this.panelController = panelController;
		this.splashElement= splashElement;
		this.serialNumber = serialNumber;
		this.controller=Controller.getController();

	}

	public void performAction() {
		panelController.handleAction(splashElement, this);
	}

	public void open() {
		Activity activity = controller.getActiveActivity();
		// With no active activity, nothing starts and the serial is not stored.
		if (activity != null) {
			// An empty serial string is treated the same as null.
			if (serialNumber != null && serialNumber.length() > 0) {
				controller.setGlobalValue("/RegistrationScreen/Serial",
						serialNumber);
				Intent intent = new Intent(activity,
						NewResourcesActivity.class);
				intent.putExtra("noSerialRequest", true);
				activity.startActivity(intent);

			} else {
				Intent intent = new Intent(activity,
						NewResourcesActivity.class);
				activity.startActivity(intent);
			}
		}
	}

	public Drawable getDefaultDrawable() {
		return panelController.getNoImage();
	}

}
