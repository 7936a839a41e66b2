/*
 * Activity form of a title group list: the group is found by the "name" intent extra, each of its
 * titles becomes a TitleItem row, and the group's display name is shown above the list. Tapping a
 * row asks the Controller to show that title and finishes the activity. A long press offers Delete
 * and About, and onContextItemSelected dispatches the choice by menu item id.
 */
package com.belrilor.android.ui;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrilor.android.ui.home.TitleItem;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TitleGroup;
import com.belrilor.mdp.art.TitleManager;

public class TitleGroupPopupActivity extends ActiveActivity implements AdapterView.OnItemClickListener, MenuIds {

	private TitleGroup titleGroup;
	private ImageListAdapter imageListAdapter;
	private ListView listView;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

	    String title = getIntent().getStringExtra("name");
   	    TitleManager titleManager = TitleManager.getInstance();
	    titleGroup = titleManager.getTitleGroup(title);

	    setContentView(R.layout.popup_title_list);
	    Title[] titles = titleGroup.getTitles();
	    TitleItem[] items = new TitleItem[titles.length];
	    for (int i = 0; i < titles.length; i++) {
	    	items[i] = new TitleItem(this, titles[i]);
	    }
	    imageListAdapter = new ImageListAdapter(this, items);
	    listView = (ListView)findViewById(android.R.id.list);
	    TextView name = (TextView)findViewById(R.id.text);
	    name.setText(titleGroup.getDisplayName());
	    listView.setAdapter(imageListAdapter);
	    listView.setOnItemClickListener(this);
	    listView.setCacheColorHint(0);
        registerForContextMenu(listView);
	}

	@Override
	public void onItemClick(AdapterView list, View parent, int position, long id) {
		// Relies on each row view's tag being its TitleItem.
		TitleItem titleItem = (TitleItem)parent.getTag();
		Controller controller = Controller.getController();
		Title t = titleItem.getTitle();
		controller.showTitle(t);
		this.finish();
	}

    public void onCreateContextMenu(ContextMenu contextMenu, View view,
            ContextMenu.ContextMenuInfo menuInfo) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        TitleItem titleItem = (TitleItem)imageListAdapter.getItem(info.position);
        contextMenu.setHeaderTitle(titleItem.getText());
        if (titleItem.canDelete()) {
	        // Ids 19 and 5 are the values onContextItemSelected switches on; both methods must
	        // keep them in step.
	        contextMenu.add(Menu.NONE, 19, Menu.NONE, "Delete");
        }
        if (titleItem.hasAbout()) {
	        contextMenu.add(Menu.NONE, 5, Menu.NONE, "About");
        }
    }

    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The row comes from the menu info position, not from the item id.
        TitleItem titleItem = (TitleItem)imageListAdapter.getItem(info.position);
        switch (item.getItemId()) {
        case 19:
        	titleItem.delete();
        	// The item is removed from the adapter and the adapter set again so the list redraws
        	// without it.
        	imageListAdapter.deleteItem(titleItem);
        	listView.setAdapter(imageListAdapter);
        	break;
        case 5:
        	titleItem.about();
        	break;
        }

        return true;
    }
}
