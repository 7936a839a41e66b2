package com.belrilor.android.ui;

import com.belrilor.mdp.art.Index;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.history.HistoryEntry;

/**
 * The index link manager handles index links selected from a title
 * content view.
 * 
 * 
 */
public class IndexLinkManager extends LinkManager {

	// Fields
	private Index index;

	// Constructor
	public IndexLinkManager(ArtActivity activity, Index index) {
		super(activity, index.getTitle());
		this.index = index;
	}

	/**
	 * The index link manager selects an initial index and saves the history
	 * entry on the back stack. If it cannot select a visible index, it will move
	 * to the toc.
	 */
	public void onTitleSelected(Title title) {

		// Select the desired index on the title
		Index target = title.getIndex(index.getDisplayName());
		Controller controller = getController();
		// The history entry is taken before anything new is shown, so it records the state being
		// left.
		HistoryEntry backstackEntry = createHistoryEntry();
		boolean success;


		if (target == null) {
			int indexPos = controller.getInitialIndexPosition(title);
			// Position 0 is excluded here, but the next branch falls back to index 0 anyway. Any
			// position outside the range ends up there too.
			if (indexPos > 0 && indexPos < title.getIndexCount()) {
				success = openIndex(title.getIndex(indexPos));
			}
			else if (title.getIndexCount() > 0) {
				success = openIndex(title.getIndex(0));
			}
			else {
				// A title with no indexes is shown as a whole.
				success = getController().showTitle(title);
			}
		}
		else {
			success = openIndex(target);
		}

		// Add to the back stack
		if (success) {
			// Only a successful navigation pushes the back-stack entry, so goBack never returns to
			// a state that was never left.
			controller.addBackstackEntry(backstackEntry);
		}
	}

	private boolean openIndex(Index index) {

		boolean showIndex;
		if (index.isVisible()) {

			// Open the selected index
			showIndex = getController().showIndex(index);
		}
		else {

			// Look for another visible, non-search index
			Title title = index.getTitle();
			if (title != null) {

				int n = title.getIndexCount();
				for (int i = 0; i < n; i++) {
					Index tempIndex = title.getIndex(i);
					// The first visible index that is not a special search index replaces a hidden
					// one.
					if (tempIndex.isVisible() && !tempIndex.isSpecialSearchIndex()) {
						return getController().showIndex(tempIndex);
					}
				}

				// No luck, must be toc
				if (title.hasToc()) {
					return getController().showToc(title.getToc());
				}
				else {
					// False means nothing was shown, and the caller then skips the back-stack
					// entry.
					return false;
				}
			}
			else {
				return false;
			}
		}
		return showIndex;
	}
}
