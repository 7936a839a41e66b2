/*
 * Shows the active title's index and, only when that succeeds, records the screen the user came
 * from on the backstack. On a panel screen the entry comes from the panel controller. On a screen
 * that produces history, the activity builds the entry itself. Other screens get no entry.
 */
package com.belrilor.android.ui.branding.action;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.HistoryProducer;
import com.belrilor.android.ui.branding.PanelActivity;
import com.belrilor.android.ui.branding.PanelController;
import com.belrilor.mdp.art.Index;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.history.HistoryEntry;

public class IndexAction implements AndroidElementAction {
	private PanelController panelController;
	private Controller controller;

	public IndexAction(PanelController panelController) {
		this.panelController = panelController;
		this.controller = Controller.getController();
	}

	public void performAction() {
		open();
	}

	public void open() {
		Index index;
		Title activeTitle = controller.getActiveTitle();
		// With no active title, nothing happens.
		if (activeTitle != null) {
			index = activeTitle.getIndex(0);
			HistoryEntry entry = null;
			final Activity activity = controller.getActiveActivity();
			if (activity instanceof PanelActivity) {
				// The entry is built before showIndex so it describes the screen being left.
				entry = panelController.getBackStackEntry();
			} else if (activity instanceof HistoryProducer) {
				entry = ((HistoryProducer) activity).createHistoryEntry();
			}

			// A null index is skipped silently, with no alert.
			if (index != null) {
				// On failure an alert is shown and the entry is dropped, so the backstack is
				// unchanged.
				if (!controller.showIndex(index)) {
					controller.alert("Unable to open Index");
				} else {
					if (entry != null) {
						controller.addBackstackEntry(entry);
					}
				}
			}
		}
	}

	public Drawable getDefaultDrawable() {
		return panelController.getNoImage();
	}

}
