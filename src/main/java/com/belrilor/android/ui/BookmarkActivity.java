/*
 * Shows saved bookmarks, either all of them or one document's, and can offer the current topic as
 * a new bookmark. initView reads the launching Intent and builds the BookmarkEntryAdapter. update
 * switches between the list layout and an empty-message layout. Row clicks open an entry or add
 * the offered one. The context menu opens, renames or deletes, and deletions refresh through
 * updateAdapter.
 */
package com.belrilor.android.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belrilor.android.history.TopicHistoryEntry;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.history.BookmarkManager;
import com.belrilor.mdp.history.HistoryEntry;
import com.belrilor.mdp.tracking.TrackHistory;

public class BookmarkActivity extends AbstractBookmarkHistoryActivity implements MenuIds
{
    private static final String WARNING_UNABLE_TO_SAVE = "There are no bookmarks.";
    private final String emptyBookmarkMessage = "There are no bookmarks.";

    /**
     * Topic offered for bookmarking; stays null when adding was not requested or the topic already
     * has an equal bookmark.
     */
    private TopicHistoryEntry topicHistoryEntry = null;
    protected HistoryEntry[] entries;
    private BookmarkManager bookmarkManager;
    private boolean canAddBookmark;
    private static final int EMPTY_VIEW=1;
    private static final int LIST_VIEW=2;
    /**
     * Which layout update last installed. It starts at 0, which matches neither constant, so the
     * first update always sets a content view.
     */
    private int currentView;
    private String documentId;
    private boolean isLaunchFromHome=false;

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        this.initView();
    }

    @Override
    protected void initView()
    {

        Intent localIntent=getIntent();

        documentId=localIntent.getStringExtra("bookmarkdocumentid");
        isLaunchFromHome=localIntent.getBooleanExtra("launchfromhome", false);
        bookmarkManager = this.controller.getBookMarkManager();
        // Without a bookmarkdocumentid extra every bookmark is listed; otherwise only that
        // document's entries are loaded.
        if (documentId==null){
            entries = bookmarkManager.getEntries();
        }else{
            entries =bookmarkManager.getEntries(documentId);
        }

        canAddBookmark = localIntent.getBooleanExtra(
                "isaddbookmak", false);
        // An existing bookmark with the same document id and topic URL that equals the offered
        // entry cancels the offer, so the same topic is not added twice.
        if (canAddBookmark)
        {
            topicHistoryEntry =  (TopicHistoryEntry)localIntent.getExtras().getParcelable("isparcelhistoryentry");
            BookmarkManager bkManager =  controller.getBookMarkManager();
            int position = bkManager.getBookmarkPostion(topicHistoryEntry.getDocumentId(), topicHistoryEntry.getTopicUrl());
            if (position >=0)
            {
                TopicHistoryEntry entry =  (TopicHistoryEntry)bkManager.getEntryAt(position);
                if (entry.equals(topicHistoryEntry))
                {
                    canAddBookmark=false;
                    topicHistoryEntry=null;
                }
            }
        }
        bookmarkEntryAdapter =
                new BookmarkEntryAdapter(this, entries, topicHistoryEntry);
        // The adapter gets the document id only when it is non-blank.
        if (documentId!=null && documentId.trim().length()>0)
            bookmarkEntryAdapter.setDocumentId(documentId);

        this.update();
    }




    /*@Activity*/
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem)
    {
        final AdapterView.AdapterContextMenuInfo adapterContextMenuInfo =
                (AdapterView.AdapterContextMenuInfo)menuItem.getMenuInfo();
        final BookmarkEntryAdapter adapter =
                (BookmarkEntryAdapter)list.getAdapter();
        final TopicHistoryEntry entry =
                (TopicHistoryEntry)adapter.getItem(adapterContextMenuInfo.position);

        // The ids match the items added in onCreateContextMenu: 20 opens, 19 asks to confirm the
        // delete, 21 opens the rename dialog.
        switch (menuItem.getItemId())
        {
            case 20 :{

                this.openEntry(entry);

            }
            break;

            case 19 :

            {final BookmarkActivity owner = BookmarkActivity.this;
            final String message = new StringBuilder().append("Are you sure you want to delete the bookmark for ").append(entry.getDisplayName()).append("?").toString();
            final Runnable onYesAction = new Runnable()
            {
                public void run()
                {
                    // Runs only on Yes; the refresh may swap to the empty layout if this was the
                    // last bookmark and no add is on offer.
                    controller.getBookMarkManager().removeEntry(entry);
                    updateAdapter();
                }// run
            };
            controller.yesno(owner,
                    message,
                    onYesAction,
                    null);
            }
            break;

            case 21:{
                RenameBookmarkDialog renameBookmarkDialog=new RenameBookmarkDialog(this, entry, 1);
                renameBookmarkDialog.show();

            }

            break;
        }// switch

        return true;
    }// onContextItemSelected

    @Override
    public void onCreateContextMenu(final ContextMenu contextMenu, final View view, final ContextMenu.ContextMenuInfo contextMenuInfo)
    {
        final AdapterView.AdapterContextMenuInfo ctxMenuInfo =
                (AdapterView.AdapterContextMenuInfo)contextMenuInfo;
        final BookmarkEntryAdapter adapter =
                (BookmarkEntryAdapter)list.getAdapter();
        final Object o = adapter.getItem(ctxMenuInfo.position);
        // Rows whose item is not a HistoryEntry get no menu.
        if (o instanceof HistoryEntry)
        {
            final HistoryEntry entry =
                    (HistoryEntry)adapter.getItem(ctxMenuInfo.position);
            contextMenu.setHeaderTitle(entry.getDisplayName());
            contextMenu.add(Menu.NONE, 20, 0, "Open");
            contextMenu.add(Menu.NONE, 21, 0, "Edit");
            contextMenu.add(Menu.NONE, 19, 0, "Delete");
        }
    }// onCreateContextMenu

    public void onItemClick(final AdapterView<?> adapterView,
                            final View view,
                            final int position,
                            final long id)
    {
        // A row with no entry in its tag is treated as the add row, and the offered topic, if any,
        // is added at position 0. Any other row opens its bookmark.
        TopicHistoryEntry bookmarkEntry = (TopicHistoryEntry) view.getTag();
        if (bookmarkEntry == null)
        {
            if ( topicHistoryEntry != null)
            {
                this.addUpdateEntry(topicHistoryEntry, 0);
            }
        }
        else
        {
            this.openEntry(bookmarkEntry);
        }
    }// onItemClick


    public void openEntry(final TopicHistoryEntry bookmarkEntry) {
        // The title is looked up again by document id through the controller, so a bookmark whose
        // resource is gone is caught here.
        Title title = bookmarkEntry.getTitle();
        bookmarkEntry.setLaunchFromHome(isLaunchFromHome);
        title = controller.getTitle(title.getDocumentId());

        // Missing titles, invalid entries and entries flagged by isMedAlertUnMountEntry only raise
        // an alert.
        if (title==null || (!bookmarkEntry.isValid()) || bookmarkEntry.isMedAlertUnMountEntry())
            controller.alert(this, "The resource for this bookmark is not available.", null);
        else
        {
            TrackHistory.bookmarkInvoked(title, bookmarkEntry);
            // The activity finishes only when the manager viewed the entry and no branding message
            // is pending; otherwise the list stays open.
            if ( bookmarkManager.view(bookmarkEntry) && !controller.isBrandingMessage())
            {
                this.finish();
            }
        }

    }// openEntry


    public void removeAddAsBookmark() {
        super.removeAddAsBookmark();
        // Clearing the flag lets update fall back to the empty layout when there are no bookmarks.
        canAddBookmark=false;
    }

    public void updateAdapter(){
        bookmarkEntryAdapter.OnChangeEntry();
        update();
    }


    private void update()
    {
        // The list layout is used while there is an entry or an add offer. Layouts are inflated
        // only on a switch, but the adapter is set again each time so the rows refresh.
        if ((canAddBookmark)||(bookmarkEntryAdapter.getCount()!=0)){
            if (currentView!=LIST_VIEW){
                this.setContentView(R.layout.history_page);
                currentView=LIST_VIEW;
                list =
                        (ListView)findViewById(
                                R.id.history_list);
                list.setOnItemClickListener(this);
                this.registerForContextMenu(list);
            }
            list.setAdapter(bookmarkEntryAdapter);

        }else{
            if (currentView!=EMPTY_VIEW ){
                HistoryEntryLayout historyEntryLayout=new HistoryEntryLayout(this, WARNING_UNABLE_TO_SAVE, "");
                this.setContentView(historyEntryLayout);
                currentView=EMPTY_VIEW;
            }
        }

    }// update
}
