/*
 * A list adapter that draws each index entry as a row with a checkbox and an extra icon. It keeps
 * the checked positions in a Vector of Integer that the activity and dialog read and replace.
 * getView restores each recycled row's checkbox from that vector before reattaching listeners.
 * Checking a box or tapping a row updates the vector, and tapping the icon opens the drug screen
 * with the current checked ordinals.
 */
package com.belrilor.android.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belrilor.mdp.art.Index;
import com.belrilor.mdp.art.IndexEntry;
import com.belrilor.mdp.util.TypeConversions;

import java.util.Vector;

public class MapIndexAdapter extends IndexAdapter {
    /**
     * Holds Integer row positions in the order they were checked. setChecked removes before
     * adding, so no position appears twice.
     */
    private Vector listOrdinalSelected = new Vector();
    
    public MapIndexAdapter(IndexActivity activity, Index index) {
        super(activity, index);
    }
    
    public View getView(int itemPos, View convertView, ViewGroup parent) {
        // item position is finalized for use in the anonymous inner class.
        final int itemPosition = itemPos;
        
        if (parent instanceof IndexListView) {
            IndexListView listView = (IndexListView) parent;
            // While the list is closing, the recycled view is returned untouched, and it may be
            // null.
            if (listView.isClosing()) {
                return convertView;
            }
        }
        
        if(convertView == null) {
            // Inflates only when no recycled row is offered; otherwise the old row's widgets are
            // reused.
            convertView = indexActivity.getLayoutInflater().inflate(R.layout.list_checkboxitem_with_extra, null);
        }
        
        // Set the text of the list item to the entry name
        TextView text = (TextView)convertView.findViewById(R.id.list_item_text);
        IndexEntry entry = index.getEntry(itemPos);
        text.setText(entry.getDisplayName());
        
        // Set the selected background for the entry
        if (itemPos == getSelectedPosition())
            convertView.setBackgroundColor(0x33FFFFFF);
        else
            convertView.setBackgroundColor(0x00000000);
        
        // Set the listener for the different checkbox interactions
        CheckBox cb = (CheckBox)convertView.findViewById(R.id.list_item_checkbox);
        // A focusable child inside a list row would stop the row itself from receiving item
        // clicks.
        cb.setFocusable(false);
        
        // Clear out the current listener so that restoring the checked state below doesn't trigger it.
        cb.setOnCheckedChangeListener(null);
        
        // This sets the checked state of the checkbox when the list is scrolled, and it gets recreated.
        if (listOrdinalSelected.contains(new Integer(itemPosition))) {
            cb.setChecked(true);
        } else {
            cb.setChecked(false);
        }
        
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Refreshes the list only when membership really changed.
                if (setChecked(itemPosition, isChecked))
                    onInvalidated();
                setSelectedPosition(itemPosition);
            }
        });
        
        // Set the listener to navigate to the drug activity
        ImageButton ib = (ImageButton)convertView.findViewById(R.id.list_item_extra);
        ib.setFocusable(false);
        ib.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                setSelectedPosition(itemPosition);
                onMapDrugIcon(itemPosition);
            }
        });
        
        // The tag lets onItemClick find this row's checkbox without another lookup.
        convertView.setTag(cb);
        return convertView;
    }
    
    /**
     * Returns true when membership changed. If 4 is absent and checked is true, old is false and
     * the result is true. If 4 is present and checked is true, it is removed and re-added at the
     * end, so it returns false but its order moves.
     */
    private boolean setChecked(int ordinal, boolean checked) {
        boolean old = listOrdinalSelected.removeElement(new Integer(ordinal));
        
        if (checked)
            listOrdinalSelected.addElement(new Integer(ordinal));
        
        return old != checked;
    }
    
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        onInvalidated();
        setSelectedPosition(position);
        
        // Toggling the checkbox fires the listener set in getView, which already updates the
        // vector. The later setChecked call repeats the same state and leaves membership
        // unchanged.
        CheckBox cb = (CheckBox)view.getTag();
        if (cb.isChecked())
            cb.setChecked(false);
        else
            cb.setChecked(true);
        
        setChecked(position, cb.isChecked());
        // Scrolls the list to keep the tapped row in view.
        parent.setSelection(position);
    }
    
    public void onMapDrugIcon(int ordinal) {
    	// History is pushed first so the back action returns to this list with its checks.
    	Controller.getController().addBackstackEntry(indexActivity.createHistoryEntry());
		
		Bundle bundle = new Bundle();
		bundle.putIntArray("checkedordinals", 
		        TypeConversions.vectorToIntArray(listOrdinalSelected));
		Controller.getController().showMapDrugActivity(index, ordinal, bundle);
    }

    protected void clearAllListOrdinalsSelected() {
        // Empties the shared vector in place, so anyone holding a reference sees it cleared.
        listOrdinalSelected.removeAllElements();
        onInvalidated();
    }
    
    protected Vector getListOrdinalsSelected() {
        // Returns the live vector, so changes by callers alter this adapter's state.
        return listOrdinalSelected;
    }

    public void setListOrdinalsSelected(Vector listOrdinalSelected) {
        // Keeps the caller's vector by reference and redraws so the checkboxes match it.
        this.listOrdinalSelected = listOrdinalSelected;
        onInvalidated();
    }    
}
