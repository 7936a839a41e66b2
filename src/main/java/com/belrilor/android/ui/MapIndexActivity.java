/*
 * Shows a list of index entries as rows that can be checked, and lets the user act on the checked
 * set. The checked positions live in the MapIndexAdapter's vector, and this activity reaches that
 * vector through casts of the base class's indexAdapter. Go needs at least two checked entries. It
 * sends a tracking request, pushes a history entry, and opens the map result screen with the
 * ordinals in a bundle. Show All lists the checked entries in a dialog that writes its selection
 * back when it stops, and Clear empties the set. apply() restores the set from the
 * "checkedordinals" bundle key.
 */
package com.belrilor.android.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.belrilor.android.history.MapIndexHistoryEntry;
import com.belrilor.mdp.art.Index;
import com.belrilor.mdp.history.HistoryEntry;
import com.belrilor.mdp.tracking.TrackContainer;
import com.belrilor.mdp.util.TypeConversions;

import java.util.Vector;

public class MapIndexActivity extends IndexActivity {
    public static final String LOG_TAG = "MapIndexActivity";
    private static final boolean DBG = false;
    
    
    /**
     * Holds the most recent Show All dialog; each press builds a new one.
     */
    private MapIndexActivitySelectedListDialog dialog;
    
    private ImageButton goButton;
    private ImageButton showAllButton;
    private ImageButton clearButton;
    
    /**
     * Filled by setHeaderText just before the dialog is built, because the dialog's constructor
     * takes the title as it is at that moment.
     */
    protected String title = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set after the base class's onCreate has run, so it overrides any view type set there.
        viewType = Controller.MAP_INDEX_VIEW_TYPE;
        
        // Buttons
        initButtonListeners();
    }

    @Override
    protected void setListAdapter() {
        // The adapter is built with a null index; it is then registered as the row click listener
        // and as the filter text watcher, so taps and typing both reach it.
        indexAdapter = new MapIndexAdapter(this, null);
        listView.setAdapter(indexAdapter);
        listView.setOnItemClickListener(indexAdapter);
        editText.addTextChangedListener(indexAdapter);
    }

    @Override
    public HistoryEntry createHistoryEntry() {
        Index index = indexAdapter.getIndex();
        // Stays null when the adapter has no index, so callers may receive a null history entry.
        MapIndexHistoryEntry entry = null;
        if (index != null) {
            // Captures the index, the highlighted row and the adapter's own vector of checked
            // ordinals.
            entry = new MapIndexHistoryEntry(index, indexAdapter.getSelectedPosition(), ((MapIndexAdapter)indexAdapter).getListOrdinalsSelected());
        }

        return entry;
    }

    @Override
    public void apply(Bundle bundle) {
        // A null bundle is ignored completely, and super.apply is not called either.
        if (bundle != null) {
            Index index = indexAdapter.getIndex();
            int mapIndexOrdinals[] = bundle.getIntArray("checkedordinals");
            // Restores only when the array is shorter than the index. With 10 entries, 3 saved
            // ordinals are restored, but 10 or more are skipped. The restore runs before
            // super.apply.
            if (mapIndexOrdinals != null && index != null && mapIndexOrdinals.length < index.getCount()) {
                setListOrdinalsSelected(TypeConversions.intArrayToVector(mapIndexOrdinals));
            }
            super.apply(bundle);
        }
    }

    protected void initButtonListeners() {
    	goButton = (ImageButton) findViewById(R.id.go_btn);
    	goButton.setVisibility(View.VISIBLE);
    	goButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			onGoButtonClick();
    		}
    	});
    	
    	showAllButton = (ImageButton) findViewById(R.id.showall_btn);
    	showAllButton.setVisibility(View.VISIBLE);
    	showAllButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			onShowAllButtonClick();
    		}
    	});
    	
    	clearButton = (ImageButton) findViewById(R.id.clear_btn);
    	clearButton.setVisibility(View.VISIBLE);
    	clearButton.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View v) {
    			onClearButtonClick();
    		}
    	});
    }
    
    protected void onGoButtonClick() {
    	Vector ordinals = ((MapIndexAdapter)indexAdapter).getListOrdinalsSelected();

        // With zero or one checked entry an alert is shown instead, and nothing is pushed or
        // opened.
        if (ordinals.size() > 1) {
            TrackContainer.request(indexAdapter.getIndex(), TypeConversions.vectorToIntArray(ordinals),
                    "Interaction");
            // Pushed before navigating, so going back returns to this list with its checks intact.
            controller.addBackstackEntry(createHistoryEntry());

            // indicate that the resultindex start on the first entry.
            Bundle bundle = new Bundle();
            bundle.putIntArray("checkedordinals", 
                    TypeConversions.vectorToIntArray(ordinals));
            bundle.putInt("resultindex", 0);
                                
            // The first element is the entry checked earliest, because setChecked always appends
            // newly checked ordinals to the end.
            controller.showMapResultActivity(indexAdapter.getIndex(), (Integer) ordinals.elementAt(0), bundle);
        } else {
            controller.alert(MapIndexActivity.this, "Select two or more drugs and then select Go to find interactions.", null);
        }
    }
    
    private void onClearButtonClick() {
        ((MapIndexAdapter)indexAdapter).clearAllListOrdinalsSelected();
    }
    
    protected void onShowAllButtonClick() {
        Index index = indexAdapter.getIndex();
        
        // populate the items in the Dialog
        CheckboxItem[] checkboxItem = new CheckboxItem[((MapIndexAdapter)indexAdapter).getListOrdinalsSelected().size()];
        if (checkboxItem.length > 0) {
            for (int i = 0; i < ((MapIndexAdapter)indexAdapter).getListOrdinalsSelected().size(); i++) {
                Integer ordinal = (Integer)((MapIndexAdapter)indexAdapter).getListOrdinalsSelected().elementAt(i);
                
                // Each checked ordinal is looked up in the index to get its display label.
                String label = index.getEntry(ordinal).getDisplayName();
                
                checkboxItem[i] = new CheckboxItem(ordinal, label);
            }
            
            // Must run before the dialog is built, since the constructor reads title.
            setHeaderText(checkboxItem);
            dialog = new MapIndexActivitySelectedListDialog(MapIndexActivity.this, checkboxItem, title);
            dialog.show();
        } else {
            controller.alert(MapIndexActivity.this, "You did not select any items.", null);
        }
    }

    /**
     * Examples: 1 item gives "1 Selected Item" and 3 items give "3 Selected Items". The only
     * caller passes at least one item.
     */
    protected void setHeaderText(CheckboxItem[] checkboxItem) {
        if (checkboxItem.length > 1) {
            title = checkboxItem.length + " Selected Items";
        } else {
            title = checkboxItem.length + " Selected Item";
        }
    }
    
    /**
     * Replaces the adapter's vector with the one given, not a copy, and refreshes the list.
     */
    public void setListOrdinalsSelected(Vector listOrdinalSelected) {
        ((MapIndexAdapter)indexAdapter).setListOrdinalsSelected(listOrdinalSelected);
    }

    private void dbgLog(String caller) {
        // Writes the caller's name to the debug log under LOG_TAG.
        Log.d(LOG_TAG, caller); 
    }    
}
