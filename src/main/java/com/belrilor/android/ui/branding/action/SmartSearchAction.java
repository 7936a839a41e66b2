/*
 * Starts a smart search through the panel controller, optionally seeded with a search term given
 * at construction. The smart_search drawable serves as the icon.
 */
package com.belrilor.android.ui.branding.action;

import android.graphics.drawable.Drawable;

import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.R;
import com.belrilor.android.ui.branding.PanelController;

public class SmartSearchAction implements AndroidElementAction {

	private PanelController panelController;

	private Controller controller;

	private String searchTerm;

	public SmartSearchAction(PanelController panelcon) {
		panelController = panelcon;
		controller = panelController.getController();

	}

	public SmartSearchAction(PanelController panelController, String search) {

		this(panelController);

		searchTerm = search;

	}

	/**
	 * @see com.belrilor.android.ui.branding.action.AndroidElementAction#performAction()
	 */
	public void performAction() {
		// With the one-argument constructor, searchTerm stays null, and that null is what the
		// panel controller receives.
		panelController.showSmartSearchAction(searchTerm);

	}

	@Override
	public void open() {

	}

	/**
	 * @see com.belrilor.android.ui.branding.action.AndroidElementAction#getDefaultDrawable()
	 */
	public Drawable getDefaultDrawable() {
		return controller.getArtApplicationContext().getResources()
				.getDrawable(R.drawable.smart_search);
	}

}
