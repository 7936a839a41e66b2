/*
 * Loads the controller's history entries, either all of them or only those of the document named
 * in the intent, into one array that the adapter and the click and context menu handlers all index
 * by row position. Every change, whether a delete, a clear or an open that leaves the screen up,
 * reloads that array, notifies the adapter and lets update choose between the list layout and the
 * empty message. Deletes and clears are saved through the history manager at once.
 */
package com.belrilor.android.ui;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrilor.android.history.TopicHistoryEntry;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.history.AbstractTopicHistoryEntry;
import com.belrilor.mdp.history.HistoryEntry;
import com.belrilor.mdp.history.HistoryManager;
import com.belrilor.mdp.tracking.TrackHistory;

/**
 * The History tab of BookmarkAndHistory: lists the recently viewed screens, newest first, either
 * all of them or those of one document. An entry opens its screen again; menu item 9, which the
 * tab host adds hidden, is shown here to clear the list.
 */
public class HistoryActivity extends AbstractBookmarkHistoryActivity implements MenuIds
{
	private static final String EMPTY_HISTORY_MESSAGE = "There is no history.";
	/**
	 * These mark which layout currentView holds; its starting value of 0 matches neither, so the
	 * first update always sets a layout, whether or not there are entries.
	 */
	private static final int EMPTY_VIEW = 1;
	private static final int LIST_VIEW = 2;

	private HistoryManager historyManager;
	private HistoryEntry[] entries;
	private HistoryEntryAdapter historyEntryAdapter;
	private String documentId;
	/**
	 * Read from the "launchfromhome" extra and passed on to each TopicHistoryEntry this screen
	 * opens.
	 */
	private boolean isLaunchFromHome = false;
	private int currentView;

	@Override
	public void onCreate(android.os.Bundle bundle)
	{
		super.onCreate(bundle);
		initView();
	}

	@Override
	protected void initView()
	{
		Intent intent = getIntent();
		// With no "documentid" extra documentId stays null, which means every document, both when
		// loading and when clearing.
		documentId = intent.getStringExtra("documentid");
		isLaunchFromHome = intent.getBooleanExtra("launchfromhome", false);
		historyManager = controller.getHistoryManager();
		historyEntryAdapter = new HistoryEntryAdapter();
		loadEntries();
		update();
	}

	private void loadEntries()
	{
		if (documentId == null)
			entries = historyManager.getEntries();
		else
			entries = historyManager.getEntries(documentId);
	}

	@Override
	public void updateAdapter()
	{
		loadEntries();
		// The array is reloaded before the adapter is notified, so getCount already sees the new
		// length; update may then replace the list with the empty message.
		historyEntryAdapter.notifyDataSetChanged();
		update();
	}

	/**
	 * Shows the list while there are entries and the empty message otherwise. The layout is only
	 * set when the view kind changes.
	 */
	private void update()
	{
		if (entries.length > 0)
		{
			if (currentView != LIST_VIEW)
			{
				setContentView(R.layout.history_page);
				currentView = LIST_VIEW;
				list = (android.widget.ListView)findViewById(R.id.history_list);
				list.setOnItemClickListener(this);
				registerForContextMenu(list);
			}
			list.setAdapter(historyEntryAdapter);
		}
		else if (currentView != EMPTY_VIEW)
		{
			setContentView(new HistoryEntryLayout(this, EMPTY_HISTORY_MESSAGE, ""));
			currentView = EMPTY_VIEW;
			// The list belonged to the layout just replaced, so it is dropped with it.
			list = null;
		}
	}

	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		// Positions map straight onto entries because the list has no header rows and its adapter
		// reads the same array.
		openEntry(entries[position]);
	}

	/**
	 * Opens the entry's screen. The screen closes once the entry was shown, unless a branding
	 * message is waiting for the user, which closes it later.
	 */
	public void openEntry(HistoryEntry entry)
	{
		Title title = entry.getTitle();
		// The title is looked up again by document id, so a document the controller no longer
		// returns gives null and the entry is refused below.
		if (title != null)
			title = controller.getTitle(title.getDocumentId());

		if (title == null || !entry.isValid() || entry.isMedAlertUnMountEntry())
		{
			controller.alert(this, "The resource for this history entry is not available.", null);
		}
		else
		{
			if (entry instanceof TopicHistoryEntry)
				((TopicHistoryEntry)entry).setLaunchFromHome(isLaunchFromHome);
			if (entry instanceof AbstractTopicHistoryEntry)
				TrackHistory.topicHistoryInvoked(title, (AbstractTopicHistoryEntry)entry);
			// When view returns false the screen stays open and reloads its entries.
			if (historyManager.view(entry) && !controller.isBrandingMessage())
				finish();
			else
				updateAdapter();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View view,
			ContextMenu.ContextMenuInfo contextMenuInfo)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)contextMenuInfo;
		// The context menu's position indexes the same entries array as the rows.
		HistoryEntry entry = entries[info.position];
		contextMenu.setHeaderTitle(entry.getDisplayName());
		contextMenu.add(Menu.NONE, MENU_OPEN, 0, "Open");
		contextMenu.add(Menu.NONE, MENU_DELETE, 0, "Delete");
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuItem.getMenuInfo();
		final HistoryEntry entry = entries[info.position];
		switch (menuItem.getItemId())
		{
		case MENU_OPEN:
			openEntry(entry);
			break;
		case MENU_DELETE:
			// Removing the last entry makes update switch to the empty message.
			historyManager.removeEntry(entry);
			historyManager.save();
			updateAdapter();
			break;
		}
		return true;
	}

	/**
	 * The tab host adds "Clear History" hidden; it is shown while this tab has entries.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		boolean result = super.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(MENU_CLEAR);
		if (item != null)
			item.setVisible(entries != null && entries.length > 0);
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == MENU_CLEAR)
		{
			// Nothing is removed unless the user confirms; a screen filtered to one document
			// clears only that document's entries.
			controller.yesno(this, "Are you sure you want to clear the history?", new Runnable()
			{
				public void run()
				{
					if (documentId == null)
						historyManager.removeAllEntries();
					else
						historyManager.removeAllEntries(documentId);
					historyManager.save();
					updateAdapter();
				}
			}, null);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * One row per entry: its name, and the title it belongs to as the description.
	 */
	private class HistoryEntryAdapter extends android.widget.BaseAdapter
	{
		public int getCount()
		{
			// A null array counts as zero rows.
			return entries == null ? 0 : entries.length;
		}

		public Object getItem(int position)
		{
			return entries[position];
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			// The icon is set only when a row is first inflated; a recycled row keeps it, and only
			// its texts and tag are set for the new position.
			if (convertView == null)
			{
				convertView = getLayoutInflater().inflate(R.layout.history_item, null);
				ImageView image = (ImageView)convertView.findViewById(R.id.list_item_image);
				image.setFocusable(false);
				image.setImageResource(R.drawable.topic);
			}
			HistoryEntry entry = entries[position];
			TextView text = (TextView)convertView.findViewById(R.id.list_item_text);
			text.setText(entry.getDisplayName());
			String description = "";
			Title title = entry.getTitle();
			// An entry without a title gets an empty description.
			if (title != null)
				description = title.getDisplayName();
			TextView textDesc = (TextView)convertView.findViewById(R.id.list_item_description);
			textDesc.setText(description);
			// The tag holds the entry shown in the row.
			convertView.setTag(entry);
			return convertView;
		}
	}
}
