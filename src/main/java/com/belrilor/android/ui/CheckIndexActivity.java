/*
 * Multi-select form of the map index screen, whose CheckIndexAdapter keeps a vector of checked
 * ordinals. Go pushes a history entry holding the index, the selected row and the checked
 * ordinals, then sends the ordinals to the result screen. Show All opens a dialog listing the
 * checked entries sorted by ordinal, and that dialog writes its selection back through
 * setListOrdinalsSelected when it stops. Both actions show an alert instead when nothing is
 * checked.
 */
package com.belrilor.android.ui;

import android.os.Bundle;

import com.belrilor.android.history.CheckIndexHistoryEntry;
import com.belrilor.mdp.art.Index;
import com.belrilor.mdp.history.HistoryEntry;
import com.belrilor.mdp.util.TypeConversions;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Vector;

/**
 * Activity that shows multiselect indexes.
 * 
 */
public class CheckIndexActivity extends MapIndexActivity {

    /**
     * Holds the most recent Show All dialog.
     */
    private CheckIndexActivitySelectedListDialog checkdialog;

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After super.onCreate the view type is switched to the check-index type.
        viewType = Controller.CHECK_INDEX_VIEW_TYPE;
        initButtonListeners();
    }

    /**
     * The adapter serves as list adapter, click listener and text watcher at once, so edits to the
     * search field reach it.
     */
    protected void setListAdapter() {
        indexAdapter = new CheckIndexAdapter(this, null);
        listView.setAdapter(indexAdapter);
        listView.setOnItemClickListener(indexAdapter);
        editText.addTextChangedListener(indexAdapter);
    }

    public HistoryEntry createHistoryEntry() {
        Index index = indexAdapter.getIndex();
        HistoryEntry entry = null;
        // Returns null when the adapter holds no index.
        if (index != null) {
            entry = new CheckIndexHistoryEntry(index, indexAdapter
                    .getSelectedPosition(), ((CheckIndexAdapter) indexAdapter)
                    .getListOrdinalsSelected());
        }
        return entry;
    }

    protected void initButtonListeners() {
        super.initButtonListeners();
    }

    protected void onGoButtonClick() {
        // show the results for the selected items
        Vector listOrdinalsSelected = ((CheckIndexAdapter) indexAdapter)
                .getListOrdinalsSelected();
        if (listOrdinalsSelected.size() == 0) {
            controller.alert(this, "You did not select any items.", null);
        } else {           
            int ordinal = 0;            
            Bundle intentData = new Bundle();
            // The checked ordinals go in as an int array under "checkedordinals", alongside a
            // result index of 0.
            intentData.putIntArray("checkedordinals", TypeConversions.vectorToIntArray(listOrdinalsSelected));
            intentData.putInt("resultindex", 0);
            // The back-stack entry is pushed before the result screen opens.
            controller.addBackstackEntry(createHistoryEntry());
            controller.showCheckResultActivity(indexAdapter.getIndex(),
                    listOrdinalsSelected, ordinal, intentData);
        }
    }

    protected void onShowAllButtonClick() {
        Index index = indexAdapter.getIndex();
        Vector selectedList = ((CheckIndexAdapter) indexAdapter)
                .getListOrdinalsSelected();
        CheckboxItem[] checkboxArray = new CheckboxItem[selectedList.size()];
        // Sorts the adapter's own vector in place, so checked ordinals 7, 2, 5 become 2, 5, 7 both
        // in the dialog and in the adapter.
        sortOrdinals(selectedList);
        if(checkboxArray.length > 0){
        for (int i = 0; i < selectedList.size(); i++) {
            // Reads the same vector as selectedList, now sorted.
            Integer ordinal = (Integer) ((MapIndexAdapter) indexAdapter)
                    .getListOrdinalsSelected().elementAt(i);
            String label = index.getEntry(ordinal).getDisplayName();
            checkboxArray[i] = new CheckboxItem(ordinal, label);
        }
        setHeaderText(checkboxArray);
        checkdialog = new CheckIndexActivitySelectedListDialog(this, checkboxArray, title);
        checkdialog.show();
        }else{
        	controller.alert(this, "You did not select any items.", null);
        }
    }

    protected void setHeaderText(CheckboxItem[] checkboxArray) {
        // Three checked items, for example, give "3 " followed by the index's attribute 5.
        title = checkboxArray.length + " " + indexAdapter.getIndex().getAttribute(5);
    }

    public void setListOrdinalsSelected(Vector list) {
        ((CheckIndexAdapter) indexAdapter).setListOrdinalsSelected(list);
    }

    /**
     * The listener is removed around the clearing so emptying the field does not reach the
     * adapter.
     */
    public void clearSearchTextOnItemChecked() {   
        editText.removeTextChangedListener(indexAdapter);
        editText.setText("");
        editText.addTextChangedListener(indexAdapter);
    }

    /**
     * Copies the vector into an array, sorts it by ascending int value and refills the same
     * vector, so every holder of that vector sees the new order.
     */
    private void sortOrdinals(Vector list) {
        int count = list.size();
        Integer[] ords = new Integer[count];
        list.copyInto(ords);
        Arrays.sort(ords, new Comparator() {
            public int compare(Object o1, Object o2) {
                int n1 = ((Integer) o1).intValue();
                int n2 = ((Integer) o2).intValue();
                return n1 - n2;
            }
        });
        list.removeAllElements();
        for (int i = 0; i < count; i++) {
            list.addElement(ords[i]);
        }
    }
}
