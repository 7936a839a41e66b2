/*
 * History entry that reopens a map-result screen at a stored result. The superclass holds the
 * index, entry ordinal, checked ordinals and result index. View puts the checked ordinals and
 * result index in extras and calls showMapResultActivity with the inherited ordinal.
 */
package com.belrilor.android.history;

import android.os.Bundle;

import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.ExtraKeys;
import com.belrilor.mdp.art.Index;
import com.belrilor.mdp.art.InteractionEntry;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.history.AbstractMapResultHistoryEntry;
import com.belrilor.mdp.ui.AbstractController;
import com.belrilor.mdp.ui.browser.BrowserPoint;

import java.util.Vector;

public class MapResultHistoryEntry extends AbstractMapResultHistoryEntry implements
ExtraKeys
{
	public MapResultHistoryEntry()
	{
	}

	public MapResultHistoryEntry(Index index, int indexEntryOrdinal, Vector ordinals, InteractionEntry[] topics, int resultIndex, int browserPosition, BrowserPoint offsetAndroid, int browserLinkId)
	{
		// Fixed null, false and null values fill three of the superclass slots. The Android
		// browser offset is assigned to the inherited browserOffset field once super returns.
		super(index, indexEntryOrdinal, ordinals, null, resultIndex, false, browserPosition, null, browserLinkId);

		this.browserOffset = offsetAndroid;
	}

	@Override
	public boolean view(AbstractController controller)
	{
		// Stays false, with no screen shown, when the title or index is missing.
		boolean success = false;
	
		Title title = getTitle();
		if(title != null)
		{
			Index index = getIndex();
			
			if(index != null)
			{
				Bundle extras = new Bundle();
				extras.putIntArray("checkedordinals", ordinals);
				extras.putInt("resultindex", resultIndex);
				
				Controller activCont = (Controller)controller;
				activCont.showMapResultActivity(index, ordinal, extras);
				
				success = true;
			}
		}
		
		return success;
	}

}
