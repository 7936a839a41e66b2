/*
 * Starts the resource update screen, either for a given list of document IDs or, without IDs, for
 * a general update once the update manager allows it. performAction hands the action and its
 * splash element to the panel controller, and open does the actual launch.
 */
package com.belrilor.android.ui.branding.action;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.belrilor.android.install.UpdateManager;
import com.belrilor.android.install.UpdateResourcesActivity;
import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.branding.AndroidSplashElement;
import com.belrilor.android.ui.branding.PanelController;

import java.util.Vector;

public class UpdateResourcesAction implements AndroidElementAction {

	private PanelController panelController;

	private AndroidSplashElement splashElement;

	private String[] documentIds;

	/**
	 * This copy of the document IDs serves hasDocumentId. It stays null when the IDs are null or
	 * empty, so every lookup then returns false.
	 */
	private Vector<String> documentIdVector;

	public UpdateResourcesAction(PanelController panelcon) {
		panelController = panelcon;
	}

	public UpdateResourcesAction(PanelController panelcon,
			AndroidSplashElement el, String[] docIds) {
		panelController = panelcon;
		splashElement = el;
		documentIds = docIds;
		if (docIds != null && docIds.length > 0) {
			
			documentIdVector = new Vector<String>(docIds.length);
			int len = docIds.length;
			for (int i = 0; i < len; i++) {
				documentIdVector.addElement(docIds[i]);
			}
			
		}
	}

	public boolean hasDocumentId(String id) {
		if (documentIdVector == null) {
			return false;
		}
		return documentIdVector.contains(id);
	}

	/**
	 * @see com.belrilor.android.ui.branding.action.AndroidElementAction#performAction()
	 */

	public void performAction() {
		panelController.handleAction(splashElement,this);
	}

	public void open() {

		Controller c = Controller.getController();

        final Activity activeActivity = c.getActiveActivity();
        if (activeActivity != null) {
		// With IDs, the activity receives them as the extraDownloadDocId extra and starts at once,
		// without the safety check.
		if (documentIds != null && documentIds.length > 0) {
			Intent intent = new Intent(activeActivity,
					UpdateResourcesActivity.class);
			intent.putExtra("extraDownloadDocId", documentIds);
			activeActivity.startActivity(intent);
		} else {
			UpdateManager um = c.getUpdateManager();
			if (um != null) {
				final Intent updateResourcesIntent = new Intent(activeActivity,
						UpdateResourcesActivity.class);
				// The launch is wrapped in a Runnable handed to isSafeToUpdate, so whether and
				// when it runs is up to the update manager. Nothing starts when there is no update
				// manager.
				um.isSafeToUpdate(new Runnable() {
					public void run() {
						activeActivity.startActivity(updateResourcesIntent);
					}
				});
			}
		}
        }
	}

	/**
	 * @see com.belrilor.android.ui.branding.action.AndroidElementAction#getDefaultDrawable()
	 */
	public Drawable getDefaultDrawable() {
		return panelController.getNoImage();
	}

}
