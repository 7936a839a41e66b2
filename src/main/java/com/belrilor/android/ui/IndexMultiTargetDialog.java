package com.belrilor.android.ui;

import android.view.View;
import android.widget.AdapterView;

import com.belrilor.mdp.art.IndexEntry;
import com.belrilor.mdp.art.Reference;
import com.belrilor.mdp.tracking.TrackContainer;

/**
 * A dialog for selecting one of several targets for an index entry.
 * This class plugs into the MultiTargetDialog class. 
 * 
 *
 */
public class IndexMultiTargetDialog extends MultiTargetDialog {

	// Fields
	private IndexActivity indexActivity;
	private IndexEntry entry;
	
	// Constructor
	public IndexMultiTargetDialog(IndexActivity indexActivity, String title, IndexEntry entry, boolean hasNotifications) {
		// The dialog lists all of the entry's references.
		super(indexActivity, title, entry.getReferences(), hasNotifications);
		this.indexActivity = indexActivity;
		this.entry = entry;
	}
	
	// Event when an item has been clicked
	public void onItemClick(AdapterView list, View convertView, int position, long id) {
		// The row tag is expected to hold the Reference that MultiTargetDialog set for that row.
		Reference ref = (Reference) convertView.getTag();
		// Tracking runs before the base class handles the click and opens the reference.
		TrackContainer.invokeEntry(indexActivity.getIndex(), indexActivity.getSearch(), entry, ref);
		super.onItemClick(list, convertView, position, id);
		}
	}
