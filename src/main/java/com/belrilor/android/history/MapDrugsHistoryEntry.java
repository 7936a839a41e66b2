/*
 * History entry that reopens the drug-mapping screen. The index, ordinals, topics and entry
 * ordinals are held by the superclass. View resolves the title and index, builds extras and calls
 * showMapDrugActivity on the Android Controller.
 */
package com.belrilor.android.history;

import android.os.Bundle;

import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.ExtraKeys;
import com.belrilor.mdp.art.Index;
import com.belrilor.mdp.art.InteractingDrugEntry;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.history.AbstractMapDrugsHistoryEntry;
import com.belrilor.mdp.ui.AbstractController;

import java.util.Vector;

public class MapDrugsHistoryEntry extends AbstractMapDrugsHistoryEntry implements ExtraKeys
{
	public MapDrugsHistoryEntry()
	{
	}

	public MapDrugsHistoryEntry(Index index, int indexEntryOrdinal, Vector ordinals, InteractingDrugEntry[] topics, int entryOrdinal)
	{
		super(index, indexEntryOrdinal, ordinals, topics, entryOrdinal);
	}
	
	@Override
	public boolean view(AbstractController controller)
	{
		boolean success = false;

		Title title = getTitle();
		if(title != null)
		{
			Index index = getIndex();
			
			if(index != null)
			{
				Bundle extras = new Bundle();
				extras.putInt("ordinal", entryOrdinal);
				
				// Checked ordinals are optional here: a null array leaves the "checkedordinals"
				// key out of the extras instead of storing null.
				if(ordinals != null)
					extras.putIntArray("checkedordinals", ordinals);
				
				Controller activCont = (Controller)controller;				
				
				// Two ordinals travel separately: the inherited ordinal goes in as a call
				// argument, while entryOrdinal rides in the extras under "ordinal".
				activCont.showMapDrugActivity(index, ordinal, extras);
				
				success = true;
				
			}
		}
		

		return success;
	}
}
