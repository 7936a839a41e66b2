/*
 * Performs the universe element action by starting the universe tab screen from whichever activity
 * is currently active. Both performAction and open do the same thing, and when no activity is
 * active nothing happens.
 */
package com.belrilor.android.ui.branding;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.belrilor.android.ui.TabUniverseActivity;
import com.belrilor.android.ui.branding.action.AndroidElementAction;

public class AndroidUniverseAction implements AndroidElementAction {

	private PanelController panelController;

	public AndroidUniverseAction(PanelController panelController) {
		this.panelController = panelController;
	}

	@Override
	public void performAction() {
		open();
	}

	@Override
	public void open() {
	
		Activity activity = panelController.getController().getActiveActivity();
		if (activity != null) {
			Intent universeIntent = new Intent(activity, TabUniverseActivity.class);

			activity.startActivity(universeIntent);
		}
	}
	
	@Override
	public Drawable getDefaultDrawable() {
		// Used when the element has no image of its own.
		return panelController.getNoImage();
	}

}
