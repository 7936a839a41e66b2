/*
 * Shows the see-also content of whatever topic or form is currently displayed inside a title
 * activity group. It uses the controller taken from the panel controller.
 */
package com.belrilor.android.ui.branding.action;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.FormActivity;
import com.belrilor.android.ui.R;
import com.belrilor.android.ui.TitleActivityGroup;
import com.belrilor.android.ui.TopicActivity;
import com.belrilor.android.ui.branding.PanelController;

public class SeeAlsoAction implements AndroidElementAction {

	private PanelController panelController;

	private Controller controller;

	public SeeAlsoAction(PanelController panelcon) {
		panelController = panelcon;
		controller = panelController.getController();
	}

	@Override
	public Drawable getDefaultDrawable() {
		return controller.getArtApplicationContext().getResources()
				.getDrawable(R.drawable.seealso);
	}

	@Override
	public void open() {

	}

	@Override
	public void performAction() {
		// Nothing happens unless the active activity is a title activity group. Within it, only a
		// current topic or form activity is asked to show its see-also view, and any other child
		// is ignored.
		final Activity activeActivity = controller.getActiveActivity();
		if (activeActivity != null && activeActivity instanceof TitleActivityGroup) {
			TitleActivityGroup ag = (TitleActivityGroup) activeActivity;
			Activity currentActivity = ag.getCurrentActivity();
			if (currentActivity instanceof TopicActivity) {
				((TopicActivity) currentActivity).showSeeAlso();
			} else if (currentActivity instanceof FormActivity) {
				((FormActivity) currentActivity).showSeeAlso();
			}
		}
	}

}
