/*
 * Edits the display name of a bookmark entry in a dialog and stores it through the controller's
 * BookmarkManager. The action passed in picks the title and decides how a topic entry is written:
 * added, or replaced at its existing position. updateBookmark runs when OK is tapped, then asks
 * the owning activity to refresh and dismisses the dialog.
 */
package com.belrilor.android.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.belrilor.android.history.TopicHistoryEntry;
import com.belrilor.mdp.history.BookmarkManager;
import com.belrilor.mdp.history.HistoryEntry;

public class RenameBookmarkDialog extends Dialog
{

    private EditText editText;
    private Button okButton;
    private Button cancelButton;
    private HistoryEntry bookmarkEntry;
    private AbstractBookmarkHistoryActivity activity;
    
    public static final int ACTION_ADD_BOOKMARK = 0;
    public static final int ACTION_EDIT_BOOKMARK = 1;
    public static final int ACTION_UPDATE_BOOKMARK = 2;
    
    /**
     * Holds one of the three ACTION_ constants; updateBookmark may switch it from add to edit.
     */
    private int action;

    public RenameBookmarkDialog(AbstractBookmarkHistoryActivity activity, HistoryEntry entry , int action)
    {
        super(activity);
        this.activity = activity;
        this.bookmarkEntry = entry;
        this.action = action;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rename_bookmark_dialog);
        okButton =  ((Button) findViewById(R.id.savebookmark));
        
        if(this.action == ACTION_ADD_BOOKMARK){
        	setTitle("Add Bookmark");       	
        }else if (this.action == ACTION_UPDATE_BOOKMARK){
        	setTitle("Update Bookmark");
        }else if (this.action == ACTION_EDIT_BOOKMARK){
        	setTitle("Edit Bookmark");
        }
        
        okButton.setText("OK");
        editText = (EditText) findViewById(R.id.bookmarkname);
        editText.setText(bookmarkEntry.getDisplayName());
        // The current name is preselected so that typing replaces it.
        editText.selectAll();
        cancelButton =  ((Button) findViewById(R.id.cancelbookmark));
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                updateBookmark();
            }
        });
    }

    protected void updateBookmark()
    {
        String name = null;
        // Without the text field the existing name is kept; otherwise a blank or all-space name
        // sets an error and leaves the dialog open.
        if (editText == null)
        {
            name = bookmarkEntry.getDisplayName();
        }
        else
        {
            name = editText.getText().toString().trim();
            if (name.length() == 0)
            {
                editText.setError("Please enter a name");
                return;
            }
        }
        bookmarkEntry.setDisplayName(name);
        Controller controller = Controller.getController();
        BookmarkManager bookMarkmanager = controller.getBookMarkManager();
        
        // Only topic entries are written to the manager; any other entry just gets its new name
        // and the activity refresh below.
        if (bookmarkEntry instanceof TopicHistoryEntry)
        {
        	TopicHistoryEntry histEntry =  (TopicHistoryEntry) bookmarkEntry;
        	String docId = histEntry.getDocumentId();
            String url = histEntry.getTopicUrl();
            
            int indexPosition = bookMarkmanager.getBookmarkPostion(docId, url); 
            
	        if(this.action == ACTION_ADD_BOOKMARK){
	        	// A negative position means the topic is not yet bookmarked. If it already is, the
	        	// add becomes an edit only inside BookmarkActivity, so the toast then reads
	        	// Updated Bookmark; in any other activity nothing is stored.
	        	if(indexPosition > -1 ){
	        		if(activity instanceof BookmarkActivity){
	        			updateEntry(bookMarkmanager, histEntry, indexPosition);
	        			this.action = ACTION_EDIT_BOOKMARK;
	        		}
	        	}else{
	        		bookMarkmanager.addEntry(bookmarkEntry);
	        	}   		        	
	        }else if (this.action == ACTION_EDIT_BOOKMARK || this.action == ACTION_UPDATE_BOOKMARK){
	        	updateEntry(bookMarkmanager, histEntry, indexPosition);
	        }
        }
       
        activity.removeAddAsBookmark();
        activity.updateAdapter();
        dismiss();
        String title = "";
        if(this.action == ACTION_ADD_BOOKMARK)
        	title = "Added as Bookmark";
        else
        	title = "Updated Bookmark";
        
        Toast toast = Toast.makeText(activity, title, 1000);
        toast.show();       
    }

    /**
     * Replaces the entry by removing the one at indexPosition and adding bookmarkEntry; a negative
     * position leaves the manager unchanged.
     */
    private void updateEntry(BookmarkManager bookMarkmanager, TopicHistoryEntry histEntry, int indexPosition) {
		if (indexPosition > -1){      	
			bookMarkmanager.removeEntry(indexPosition);
			bookMarkmanager.addEntry(bookmarkEntry);
		}
	}
}
