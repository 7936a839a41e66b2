package com.belrilor.android.ui;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.belrilor.mdp.art.Index;
import com.belrilor.mdp.art.IndexEntry;

import java.util.Vector;

/**
 * Class mapping the index entries into the view used by
 * {@link com.belrilor.android.ui.IndexListView}.
 * 
 */
public class CheckIndexAdapter extends MapIndexAdapter {
	/**
	 * Checked list positions, kept as Integer values. The order is the order they were checked in,
	 * because setChecked re-adds at the end.
	 */
	private Vector listOrdinalSelected = new Vector();
	private CheckIndexActivity checkIndexActivity;

	public CheckIndexAdapter(IndexActivity indexActivity, Index index) {
		super(indexActivity, index);
		checkIndexActivity = (CheckIndexActivity) indexActivity;

	}

	public View getView(final int itemPos, View convertView, ViewGroup parent) {
		final int itemPosition = itemPos;
		// Returns the old view while the list is closing. It may be null.
		if (parent instanceof IndexListView) { // in the middle of
			// transitioning
			IndexListView ilv = (IndexListView) parent;
			if (ilv.isClosing()) {
				// return a throwaway view to save time
				return convertView;
			}
		}
		if (convertView == null) {
			LayoutInflater inflater = indexActivity.getLayoutInflater();
			convertView = inflater.inflate(R.layout.list_checkboxitem, null);
		}

		// put the index entry's text in it
		TextView text = (TextView) convertView.findViewById(R.id.list_item_text);

		IndexEntry entry = (IndexEntry) index.getEntry(itemPos);
		text.setText(entry.getDisplayName());
		if (itemPos == getSelectedPosition()) {
			// The int is an ARGB colour that highlights the selected row.
			convertView.setBackgroundColor(872415231);
		} else {
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}
		final CheckBox chkbox = (CheckBox) convertView.findViewById(R.id.list_item_checkbox);
		chkbox.setFocusable(false);

		// Checkbox listener must come after it is initialized
		// with the right value and not while initializing which would cause
		// it to be called again. That's why it must be removed and then
		// reapplied.
		chkbox.setOnCheckedChangeListener(null);

		if (listOrdinalSelected.contains(new Integer(itemPosition))) {
			chkbox.setChecked(true);
		} else {
			chkbox.setChecked(false);
		}

		chkbox
				.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						// Refreshes only when the checked state really changed. Checking also
						// clears the search text, so the full list comes back.
						if (setChecked(itemPosition, isChecked)) {
							onInvalidated();
						}
						if (isChecked) {
							checkIndexActivity.clearSearchTextOnItemChecked();
						}
						setSelectedPosition(itemPosition);
					}
				});
		convertView.setTag(chkbox);

		return convertView;
	}

	/**
	 * Takes the listOrdinalSelected and removes the item at itemPosition, then
	 * if isChecked is true, re-adds it to the end.
	 * 
	 * @param itemPosition
	 * @param isChecked
	 * @return true if the checked state of the item changed
	 */
	private boolean setChecked(int itemPosition, boolean isChecked) {
		boolean ret = listOrdinalSelected
				.removeElement(new Integer(itemPosition));
		if (isChecked) {
			listOrdinalSelected.addElement(new Integer(itemPosition));
		}
		// Reports a change only when the membership differs from the new state. For example,
		// removing an item that was absent with isChecked false gives false.
		return (ret != isChecked);
	}

	/**
	 * Toggling the checkbox fires its listener, which already updates the set. The setChecked call
	 * after it just re-applies the same state.
	 */
	public void onItemClick(AdapterView list, View view, int position, long id) {
		onInvalidated();
		setSelectedPosition(position);
		CheckBox chkbox = (CheckBox) view.getTag();

		if (chkbox.isChecked()) {
			chkbox.setChecked(false);
		} else {
			chkbox.setChecked(true);
		}

		setChecked(position, chkbox.isChecked());
		list.setSelection(position);

	}

	protected void clearAllListOrdinalsSelected() {
		listOrdinalSelected.removeAllElements();
		onInvalidated();
	}

	protected java.util.Vector getListOrdinalsSelected() {
		return listOrdinalSelected;

	}

	/**
	 * Takes the caller's vector as is, without copying it, so later changes are shared.
	 */
	public void setListOrdinalsSelected(Vector listOrdinals) {
		listOrdinalSelected = listOrdinals;
		onInvalidated();

	}

}
