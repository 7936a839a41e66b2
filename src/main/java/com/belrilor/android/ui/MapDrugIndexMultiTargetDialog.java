/*
 * Lets the user choose among an index entry's references on the drug map screen, recording each
 * choice for tracking before the base dialog handles it.
 */
package com.belrilor.android.ui;

import android.view.View;
import android.widget.AdapterView;

import com.belrilor.mdp.art.IndexEntry;
import com.belrilor.mdp.art.Reference;
import com.belrilor.mdp.tracking.TrackContainer;

public class MapDrugIndexMultiTargetDialog extends MultiTargetDialog
{

	private MapDrugActivity mapDrugActivity;
	private IndexEntry entry;

	public MapDrugIndexMultiTargetDialog(MapDrugActivity mapDrugActivity, String title, IndexEntry entry)
	{
		super(mapDrugActivity, title, entry.getReferences());
		this.mapDrugActivity = mapDrugActivity;
		this.entry = entry;
	}
	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id)
	{
		// Tracking gets the activity's current index and search text along with the entry and the
		// chosen reference, and runs before the superclass handles the click.
		Reference reference = (Reference)view.getTag();

		TrackContainer.invokeEntry(mapDrugActivity.getIndex(),
				mapDrugActivity.getSearch(),
				entry,
				reference);

		super.onItemClick(parent, view, position, id);
	}

}
