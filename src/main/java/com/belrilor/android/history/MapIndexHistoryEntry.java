/*
 * History entry that returns to an index in map mode with checked entries. View rebuilds an extras
 * bundle holding the ordinal and the checked ordinals and shows the index through the Android
 * Controller.
 */
package com.belrilor.android.history;

import android.os.Bundle;

import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.ExtraKeys;
import com.belrilor.mdp.art.Index;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.history.AbstractMapIndexHistoryEntry;
import com.belrilor.mdp.ui.AbstractController;

import java.util.Vector;

public class MapIndexHistoryEntry extends AbstractMapIndexHistoryEntry implements ExtraKeys
{
	public MapIndexHistoryEntry()
	{
	}

	public MapIndexHistoryEntry(Index index, int ordinal, Vector ordinals)
	{
		super(index, ordinal, ordinals);
	}
	
	@Override
	public boolean view(AbstractController controller)
	{
		// Returns false, showing nothing, when the title or index can no longer be resolved.
		boolean success = false;
	
		Title title = getTitle();
		if(title != null)
		{
			Index index = getIndex();
			
			if(index != null)
			{
				Bundle extras = new Bundle();
				extras.putInt("ordinal", ordinal);
				// Unlike MapDrugsHistoryEntry, there is no null check, so a null array is stored
				// under the key as null.
				extras.putIntArray("checkedordinals", ordinals);
				Controller activCont = (Controller)controller;
				activCont.showIndex(index, extras);
				
				success = true;
			}
		}

		return success;
	}
}
