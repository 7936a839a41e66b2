package com.belrilor.android.ui;

import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belrilor.mdp.history.HistoryEntry;

/**
 * Shared base of the Bookmarks and History tabs of BookmarkAndHistory. Each tab builds its own
 * list in initView and rebuilds it in updateAdapter; the rename dialog calls back into both.
 */
public abstract class AbstractBookmarkHistoryActivity extends ActiveActivity implements
		AdapterView.OnItemClickListener
{
	protected Controller controller;
	/**
	 * The list on screen; null while the tab shows its empty message instead.
	 */
	protected ListView list;
	/**
	 * Used by the Bookmarks tab only; the History tab keeps its own adapter.
	 */
	protected BookmarkEntryAdapter bookmarkEntryAdapter;

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		// Assigned after super.onCreate; subclasses must call super.onCreate before using
		// controller.
		controller = Controller.getController();
	}

	/**
	 * Reads the launching intent and shows the list for the first time.
	 */
	protected abstract void initView();

	/**
	 * Reloads the entries after a change, such as a rename, an add or a delete.
	 */
	public abstract void updateAdapter();

	/**
	 * Drops the leading "Add as Bookmark" row once the bookmark has been stored.
	 */
	public void removeAddAsBookmark()
	{
		// Null on the History tab, where this does nothing.
		if (bookmarkEntryAdapter != null)
			bookmarkEntryAdapter.removeAddAsBookmark();
	}

	/**
	 * Asks for the bookmark's name and then adds or updates it. action is one of the
	 * RenameBookmarkDialog ACTION_ codes.
	 */
	protected void addUpdateEntry(HistoryEntry entry, int action)
	{
		// The result arrives later, when the dialog calls updateAdapter.
		RenameBookmarkDialog dialog = new RenameBookmarkDialog(this, entry, action);
		dialog.show();
	}

	/**
	 * Closes the Bookmark and History screen, for example once a branding message about the
	 * title being opened has been dismissed.
	 */
	public void close()
	{
		finish();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The state is saved each time a tab leaves the front.
		controller.saveState();
	}
}
