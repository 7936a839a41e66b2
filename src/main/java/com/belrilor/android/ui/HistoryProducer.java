package com.belrilor.android.ui;

import com.belrilor.mdp.history.HistoryEntry;

/**
 * A screen that can describe itself as a history entry, so the back stack, the history list and
 * bookmarks can bring the user back to it.
 */
public interface HistoryProducer
{
	/**
	 * Returns an entry that reopens the screen in its current state, or null when there is
	 * nothing to record.
	 */
	HistoryEntry createHistoryEntry();
}
