/*
 * Opens the titles behind a set of document IDs from a branding panel element. performAction looks
 * the titles up through the title manager and either hands the action to the panel controller
 * (when there are titles and a splash element) or calls open directly. With one title, open shows
 * the search term, topic URL, index position or whole title, in that order of priority. open reads
 * the titles that performAction stored, so performAction has to run first.
 */
package com.belrilor.android.ui.branding.action;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.HistoryProducer;
import com.belrilor.android.ui.R;
import com.belrilor.android.ui.branding.AndroidSplashElement;
import com.belrilor.android.ui.branding.PanelActivity;
import com.belrilor.android.ui.branding.PanelController;
import com.belrilor.android.ui.branding.PopupTilteDialog;
import com.belrilor.mdp.art.Index;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TitleManager;
import com.belrilor.mdp.art.Toc;
import com.belrilor.mdp.art.Topic;

public class ResourceAction implements AndroidElementAction {
 
	/**
	 * The value -2 means no table of contents or index was asked for. In open, -1 selects the
	 * table of contents and any other value selects that index of the title.
	 */
	private int indexPos = -2;

	private Title[] titlesInGroup;

	private PanelController panelController;

	private String[] documentIds;

	private AndroidSplashElement splashElement;

	private Controller controller;

	private String displayName;

	private TitleManager titleManager;

	private boolean isLaunchFromHome;

	private String topicUrl;
	private String searchTerm;

	public ResourceAction(PanelController panelcon, String[] docIds) {
		panelController = panelcon;
		documentIds = docIds;
		controller = Controller.getController();
	}

	public ResourceAction(PanelController panelcon, String[] docIds,
			AndroidSplashElement el, int pos, String url, String search) {
		this(panelcon, docIds);
		splashElement = el;
		indexPos = pos;
		topicUrl = url;
		searchTerm = search;
	}

	/**
	 * @see com.belrilor.android.ui.branding.action.AndroidElementAction#performAction()
	 */
	public void performAction() {
		titleManager = controller.getTitleManager();
		// The titles are kept in a field because open, which may be called later through the panel
		// controller, reads them. A null result ends the action with nothing shown.
		titlesInGroup = titleManager.getTitles(documentIds);
		if (titlesInGroup != null) {
			// An empty array with a splash element still goes to open, which then reports the
			// resource as unavailable.
			if (titlesInGroup.length > 0 && splashElement != null) {
				panelController.handleAction(splashElement, this);
			} else {
				open();
			}
		}
	}

	/**
	 * @see com.belrilor.android.ui.branding.action.AndroidElementAction#open()
	 */
	public void open() {

		if (titlesInGroup.length == 0) {
			controller.alert("Resource is not available.", null);
		} else if (titlesInGroup.length > 1) {
			Dialog dialog = new PopupTilteDialog(controller
					.getActiveActivity(), titlesInGroup, indexPos, topicUrl,
					searchTerm, this.displayName);
			dialog.show();
		} else {
			Title title = titlesInGroup[0];
			if (title != null) {
				// A search term wins over every other target and is passed as a single label to
				// the link handler.
				if (searchTerm != null) {
					String[] labels = {searchTerm};
					controller.handleLink(labels, title);
				} else if (topicUrl != null && title.getTopic(topicUrl) != null) {
					Topic topic = title.getTopic(topicUrl);
					// An activity that keeps a history gets the reference through showReference,
					// with itself as producer. Any other activity gets a plain topic view with an
					// empty bundle.
					if (controller.getActiveActivity() instanceof HistoryProducer) {
						controller.showReference(topic.getReference(),
								(HistoryProducer) controller.getActiveActivity());
					} else {
						controller.showTopic(topic.getReference(),
								new Bundle());
					}
				} else if (indexPos != -2) {
					// For example, indexPos 3 shows title.getIndex(3), while -1 shows the table of
					// contents.
					if (indexPos == -1) {
						Toc toc = title.getToc();
						// The panel is pushed to the back stack only when it is the active screen
						// and there is a table of contents to show.
						if (controller.getActiveActivity() instanceof PanelActivity
								&& toc != null) {
							panelController.addToBackStack();
						}
						controller.showToc(toc);

					} else {
						Index index = title.getIndex(indexPos);
						if (controller.getActiveActivity() instanceof PanelActivity
								&& index != null) {
							panelController.addToBackStack();
						}
						controller.showIndex(title.getIndex(indexPos));
					}
				} else {
					if (controller.getActiveActivity() instanceof PanelActivity) {
						panelController.addToBackStack();
					}
					controller.setLaunchFromHome(isLaunchFromHome);
					controller.showTitle(title);
				}
			}
		}

	}

	/**
	 * @see com.belrilor.android.ui.branding.action.AndroidElementAction#getDefaultDrawable()
	 */
	public Drawable getDefaultDrawable() {
		return controller.getArtApplicationContext().getResources()
				.getDrawable(R.drawable.isipi);
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setLaunchFromHome(boolean isLaunchFromHome) {
		this.isLaunchFromHome = isLaunchFromHome;

	}

}
