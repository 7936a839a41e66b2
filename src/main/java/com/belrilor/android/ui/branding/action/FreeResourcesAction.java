/*
 * Opens the free resources install screen, optionally limited to a list of document ids.
 * performAction hands the splash element and this action to the panel controller's handleAction.
 * open starts the activity directly from the active activity.
 */
package com.belrilor.android.ui.branding.action;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.belrilor.android.install.FreeResourcesActivity;
import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.branding.AndroidSplashElement;
import com.belrilor.android.ui.branding.PanelController;

/**
 * Opens the free Resources activity
 * 
 */
public class FreeResourcesAction implements AndroidElementAction {
	private String[] documentIds;
	private PanelController panelController;
	private AndroidSplashElement splashElement;

	/**
	 * When built this way, documentIds and splashElement stay null, and open starts the screen
	 * with no document extra.
	 */
	public FreeResourcesAction(PanelController panelController) {
		this.panelController = panelController;
	}

	public FreeResourcesAction(
			PanelController panelController, AndroidSplashElement splashElement, String[] documentIds) {
		this.documentIds = documentIds;
		this.panelController = panelController;
		this.splashElement = splashElement;
	}

	public void performAction() {
		panelController.handleAction(splashElement, this);
	}

	public void open() {
		Controller controller = Controller.getController();
		Activity activity = controller.getActiveActivity();
		// With no active activity, nothing is started.
		if (activity != null) {
			Intent intent = new Intent(activity, FreeResourcesActivity.class);
			// The id array is attached only when it has at least one entry. A null or empty array
			// sends no extra.
			if (documentIds != null && documentIds.length > 0) {
				intent.putExtra("extraDownloadDocId", documentIds);
			}
			activity.startActivity(intent);
		}
	}

	public Drawable getDefaultDrawable() {
		return panelController.getNoImage();
	}

}
