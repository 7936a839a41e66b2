/*
 * Runs an uninstall through a new UninstallController built from a source document ID, a set of
 * document IDs and a flag for showing a list. Performing and opening the action do the same thing.
 */
package com.belrilor.android.ui.branding.action;

import android.graphics.drawable.Drawable;

import com.belrilor.android.ui.UninstallController;
import com.belrilor.android.ui.branding.PanelController;

public class UninstallAction implements AndroidElementAction {
	private PanelController panelController;

	private String[] documentIds;

	private String sourceDocId;

	private boolean showList;

	private UninstallController uninstallController;

	public UninstallAction(PanelController panelController,
			String sourceDocId, final String[] documentIds, boolean list) {
		this.panelController = panelController;
		this.sourceDocId = sourceDocId;
		this.documentIds = documentIds;
		showList = list;
	}

	/**
	 * @see com.belrilor.android.ui.branding.action.AndroidElementAction#open()
	 */
	public void open() {
		// A fresh UninstallController is created on every open and stored in the field, replacing
		// the one from any earlier call.
		uninstallController = new UninstallController(sourceDocId, documentIds,
				showList);
		uninstallController.uninstallAction();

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
