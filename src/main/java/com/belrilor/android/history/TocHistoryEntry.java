/*
 * Reopens a level of a title's table of contents. view finds the title by documentId, walks its
 * TOC from the root along the stored positions while checking the stored display names, and passes
 * the reached entry and display extras to the controller. A missing title or TOC, or any mismatch,
 * yields false.
 */
package com.belrilor.android.history;

import android.os.Bundle;

import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.ExtraKeys;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TitleManager;
import com.belrilor.mdp.art.Toc;
import com.belrilor.mdp.art.TocEntry;
import com.belrilor.mdp.history.AbstractTocHistoryEntry;
import com.belrilor.mdp.ui.AbstractController;

public class TocHistoryEntry extends AbstractTocHistoryEntry implements
																					ExtraKeys {
	/**
	 * Kept here as well as in the superclass so it can be sent as the scroll position; it is 0
	 * after the no-argument constructor.
	 */
	private int scrolledYPosition;

	public TocHistoryEntry() {

	}
	
	public TocHistoryEntry(TocEntry entry, int srcolledPositionY) {
		super(entry, srcolledPositionY);
		scrolledYPosition = srcolledPositionY;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.belrilor.mdp.history.AbstractHistoryEntry#view(com.belrilor.mdp.ui.AbstractController)
	 */
	@Override
	public boolean view(AbstractController abstractController) {
		TitleManager tm = TitleManager.getInstance();
		Title tmpTitle = tm.getTitle(this.documentId);
		if (tmpTitle != null && tmpTitle.hasToc()) {
			Toc toc = tmpTitle.getToc();
			TocEntry tmpEntry = toc.getRoot();
			TocEntry[] children = null;
			Bundle extras = new Bundle();
			Controller controller = ((Controller) abstractController);
			// Walk down the stored path, verifying each position and display name
			for (int i = 1; i < this.positionPath.length; i++) {
				children = tmpEntry.getChildren();
				int tmpPosition = this.positionPath[i];
				if (tmpPosition < 0 || tmpPosition >= children.length ) {
					System.out.println("Wrong position at index " + i);
					return false;
				} else {
					tmpEntry = children[tmpPosition];
					if (!this.namePath[i].equals(tmpEntry.getDisplayName())) {
						System.out.println("Wrong display name at index " + i);
						return false;
					}
				}
			}
			
			// When the path ends at a child, its parent level is shown with the child's position
			// as ordinal; for {0, 2, 1} that is the root's child 2 with ordinal 1.
			if(this.pathIncludesChild) {
				extras.putInt("ordinal", this.positionPath[this.positionPath.length - 1]);
				tmpEntry = tmpEntry.getParent();
			}
			extras.putBoolean("nobrandingmessage", this.isCurrentScreenHistoryEntry);
			extras.putBoolean("multisplashbackstackentry", true);
			extras.putInt("scrollyposition", this.scrolledYPosition);
				
			controller.showTocLevel(tmpEntry, extras);
			
			return true;
		} else {
			return false;
		}
	}
}
