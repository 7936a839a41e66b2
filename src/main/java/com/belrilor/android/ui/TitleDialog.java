/*
 * Shows the titles of one title group in a dialog list and keeps it current while the dialog runs.
 * onCreate builds the adapter and registers with the TitleManager as a title-list listener, and
 * onStop removes that registration. Each titleListChanged rebuilds the adapter from the manager's
 * current group. A row click opens its TitleItem and closes the dialog, and a long press offers
 * Delete and About when the item allows them.
 */
package com.belrilor.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belrilor.android.ui.home.TitleItem;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TitleGroup;
import com.belrilor.mdp.art.TitleListListener;
import com.belrilor.mdp.art.TitleManager;

public class TitleDialog extends Dialog implements AdapterView.OnItemClickListener, MenuItem.OnMenuItemClickListener, TitleListListener {

	private Activity parent;
	private TitleGroup titleGroup;
	private ImageListAdapter imageListAdapter; 
	private ListView listView;
	
	public TitleDialog(Activity context, TitleGroup titleGroup) {
		super(context);
		this.parent = context;
		this.titleGroup = titleGroup;
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list);
        this.setTitle(titleGroup.getDisplayName());
        listView = (ListView)findViewById(android.R.id.list);
        imageListAdapter = createImageListAdapter();
        listView.setAdapter(imageListAdapter);
        listView.setOnItemClickListener(this);
        listView.setCacheColorHint(0);
        registerForContextMenu(listView);
        TitleManager titleManager = TitleManager.getInstance();
        titleManager.addTitleListListener(this);
    }

    @Override
    public void onStop() {
    		super.onStop();
    		TitleManager titleManager = TitleManager.getInstance();
    		titleManager.removeTitleListListener(this);
    }
    
	@Override
	public void onItemClick(AdapterView list, View parent, int position, long id) {
		// Relies on each row view's tag being the TitleItem for that row.
		TitleItem titleItem = (TitleItem)parent.getTag();
		titleItem.open();
		this.dismiss();
	}

    public void onCreateContextMenu(ContextMenu contextMenu, View view,
            ContextMenu.ContextMenuInfo menuInfo) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        TitleItem titleItem = (TitleItem)imageListAdapter.getItem(info.position);
        contextMenu.setHeaderTitle(titleItem.getText());
        if (titleItem.canDelete()) {
	        // The row position serves as the menu item id so onMenuItemClick can find the item
	        // again; Delete and About share that id and are told apart by title, so these labels
	        // must match the strings compared there.
	        MenuItem menuItem = contextMenu.add(Menu.NONE, info.position, Menu.NONE, "Delete");
	        menuItem.setOnMenuItemClickListener(this);
        }
        if (titleItem.hasAbout()) {
	        MenuItem menuItem = contextMenu.add(Menu.NONE, info.position, Menu.NONE, "About");
	        menuItem.setOnMenuItemClickListener(this);
        }
    }

    public boolean onMenuItemClick(MenuItem item) {
        TitleItem titleItem = (TitleItem)imageListAdapter.getItem(item.getItemId());
        if ("Delete".equals(item.getTitle())) {
        		titleItem.delete();
        }
        else if ("About".equals(item.getTitle())) {
    			titleItem.about();
        }
        return true;
    }

    public void titleListChanged() {
    	    imageListAdapter = createImageListAdapter();
    	    // When the group no longer exists, the old adapter stays on the list while the dialog
    	    // is dismissed.
    	    if (imageListAdapter != null)
    	    		listView.setAdapter(imageListAdapter);
    }
    
    private ImageListAdapter createImageListAdapter() {
    	    TitleManager titleManager = TitleManager.getInstance();
    	    // The group is looked up again by display name on each call, so titles added or
    	    // removed since the last build appear; an unknown name dismisses the dialog and
    	    // returns null.
    	    titleGroup = titleManager.getTitleGroup(titleGroup.getDisplayName());
	    	if (titleGroup == null) {
	        	this.dismiss();
	    	}
	    	else {
	    		Title[] titles = titleGroup.getTitles();
	    		TitleItem[] items = new TitleItem[titles.length];
	    		for (int i = 0; i < titles.length; i++) {
	    			items[i] = new TitleItem(parent, titles[i]);
	    		}
	    		return new ImageListAdapter(parent, items);
	    	}
	    	return null;
    	}
}
