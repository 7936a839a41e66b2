/*
 * Opens the history side of the bookmark and history screen. On a topic screen, reached directly
 * or inside a title activity group, the panel controller handles it with true, where
 * BookmarkAction passes false. Elsewhere, the controller's current history entry is pushed on the
 * backstack and the screen opens on its history tab, limited to the document id when one is set.
 */
package com.belrilor.android.ui.branding.action;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.belrilor.android.ui.BookmarkAndHistory;
import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.R;
import com.belrilor.android.ui.TitleActivityGroup;
import com.belrilor.android.ui.TopicActivity;
import com.belrilor.android.ui.branding.PanelController;
import com.belrilor.mdp.history.HistoryEntry;

/**
 * Shows bookmark and history screen
 * 
 */
public class HistoryAction implements AndroidElementAction {	
	private PanelController panelControler;
	private String documentId;
	private Controller controller;

	public HistoryAction(PanelController panelControler, String documentId) {
		this.panelControler = panelControler;
		this.documentId = documentId;
		this.controller = panelControler.getController();
	}

	public void performAction() {
		open();
	}

	public void open() {
		Activity activeActivity = controller.getActiveActivity();
		// With no active activity, nothing happens.
		if (activeActivity != null) {
			// Unwraps the group so the topic check sees the child activity it is showing.
			if (activeActivity instanceof TitleActivityGroup) {
				activeActivity = ((TitleActivityGroup) activeActivity)
						.getCurrentActivity();
			}
			if (activeActivity instanceof TopicActivity) {
				panelControler.performBookmarkHistoryAction(
						(TopicActivity) activeActivity, true, documentId);
			} else {
				// Unlike BookmarkAction, the entry comes from the Controller rather than the
				// activity. It is pushed for every non-topic screen before the new screen starts.
				final HistoryEntry backstackEntry = controller
						.createHistoryEntry();
				controller.addBackstackEntry(backstackEntry);

				Intent intent = new Intent(activeActivity,
						BookmarkAndHistory.class);
				// open the history tab
				intent.putExtra("tabordinal", 1);
				// The document id extra is sent only when an id was supplied.
				if (documentId != null) {
					intent.putExtra("documentid", documentId);
				}
				activeActivity.startActivity(intent);
			}
		}
	}

	/**
	 * Obtain an Drawable to use when an icon is not available for this object.
	 */
	public Drawable getDefaultDrawable() {
		final Resources resources = controller.getArtApplicationContext()
				.getResources();
		return resources.getDrawable(R.drawable.history);
	}

	/**
	 * @return the documentId
	 */
	public String getDocumentId() {
		return documentId;
	}
}
