/*
 * A dialog that lists the CheckboxItems handed to its constructor, with buttons to select all or
 * clear all. The adapter is only built in onCreate. If there are no items, the dialog dismisses
 * itself and the adapter stays null. When the dialog stops, the adapter's relative selected
 * ordinals are passed back to the parent, but only when the parent is a MapIndexActivity. That
 * keeps the parent's checked set in step with any changes made here.
 */
package com.belrilor.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

public class MapIndexActivitySelectedListDialog extends Dialog {	
	private ListView listView;
	private CheckboxListAdapter checkboxListAdapter;
	private CheckboxItem[] checkboxItems;

	private String titleName;
	private Activity parent;
	
    /**
     * Only stores its arguments; views and the adapter are created later in onCreate.
     */
    public MapIndexActivitySelectedListDialog(Activity parent, CheckboxItem[] checkboxItems, String titleName) {
        super(parent);

        this.parent = parent;
        this.titleName = titleName;
        this.checkboxItems = checkboxItems;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	
	    // The layout must supply android.R.id.list plus the selectall and deselectall buttons
	    // looked up below.
	    setContentView(R.layout.checkbox_list);
	    
	    setTitle(titleName);
	    
	    listView = (ListView) findViewById(android.R.id.list);
	    
	    checkboxListAdapter = createCheckboxListAdapter();
	    listView.setAdapter(checkboxListAdapter);
	    listView.setOnItemClickListener(checkboxListAdapter);
	    // A zero cache color hint is transparent, so rows don't flash an opaque background while
	    // the list scrolls.
	    listView.setCacheColorHint(0x0);
	    
	    // Set the select all and clear all buttons
	    Button selectButton = (Button)findViewById(R.id.selectall);
	    selectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkboxListAdapter.onSelectAll();
            }
        });

	    Button clearAllButton = (Button)findViewById(R.id.deselectall);
	    clearAllButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkboxListAdapter.onClearAll();
            }
        });
	}
  
	public void onStop() {
	    super.onStop();
	    
	    // Propagate any changes back to the Activity
	    if (parent instanceof MapIndexActivity) {
	        MapIndexActivity mapIndexActivity = (MapIndexActivity)parent;
	        // Replaces the parent's checked set with whatever remains selected in this dialog.
	        mapIndexActivity.setListOrdinalsSelected(checkboxListAdapter.getRelativeSelectedOrdinals());
	    }
	}

    private CheckboxListAdapter createCheckboxListAdapter() {
        CheckboxListAdapter checkboxListAdapter = null;
        // A null or empty item array dismisses the dialog and returns a null adapter.
        if (checkboxItems == null || checkboxItems.length == 0) {
            dismiss();
        } else {
            checkboxListAdapter = new CheckboxListAdapter(parent, checkboxItems);
        }
        return checkboxListAdapter;
    }
    
    public CheckboxItem[] getCheckboxItems() {
        return checkboxItems;
    }
}
