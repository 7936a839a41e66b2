/*
 * Opens the universe screen by starting TabUniverseActivity from the currently active activity.
 * performAction just calls open, and the icon is the panel controller's no-image drawable.
 */
package com.belrilor.android.ui.branding.action;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.TabUniverseActivity;
import com.belrilor.android.ui.branding.PanelController;

public class UniverseAction implements AndroidElementAction {

	public static final String UNIVERSE_URL = "/mobile/universe.aspx";

	private PanelController panelController;
	
	private Controller controller;

	public UniverseAction(PanelController panelController) {
		this.panelController = panelController;
		// The controller is obtained through the static getter, not from the panel controller
		// passed in.
		controller = Controller.getController();
	}

	/**
	 * @see com.belrilor.android.ui.branding.action.AndroidElementAction#open()
	 */
	public void open() {
		
		Activity activeActivity = controller.getActiveActivity();
		
		// Without an active activity there is no context to start from, so the request is dropped
		// without any message.
		if (activeActivity != null) {
			Intent universeIntent = new Intent(activeActivity
	                , TabUniverseActivity.class);
            activeActivity.startActivity(universeIntent);	
		}
		
	}

	/**
	 * @see com.belrilor.android.ui.branding.action.AndroidElementAction#performAction()
	 */
	public void performAction() {
		open();

	}

	/**
	 * @see com.belrilor.android.ui.branding.action.AndroidElementAction#getDefaultDrawable()
	 */
	public Drawable getDefaultDrawable() {
		return panelController.getNoImage();
	}

}
