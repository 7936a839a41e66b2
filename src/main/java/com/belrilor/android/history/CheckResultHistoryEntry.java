/*
 * History entry that reopens a check-result screen for a chosen topic. View resolves the title and
 * index and puts the selected topic ordinal in the extras. It then passes the checked ordinals, as
 * a Vector, and the selected entry ordinal to the Android Controller.
 */
package com.belrilor.android.history;

import android.os.Bundle;

import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.ExtraKeys;
import com.belrilor.mdp.art.Index;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.history.AbstractCheckResultHistoryEntry;
import com.belrilor.mdp.ui.AbstractController;
import com.belrilor.mdp.util.TypeConversions;

import java.util.Hashtable;
import java.util.Vector;

public class CheckResultHistoryEntry extends AbstractCheckResultHistoryEntry implements ExtraKeys
{
	public CheckResultHistoryEntry()
	{
	}

	public CheckResultHistoryEntry(Index index, int indexEntryOrdinal, int topicOrdinal, Vector ordinals, int resultIndex, Hashtable browserScroll)
	{
		super(index, indexEntryOrdinal, topicOrdinal, ordinals, resultIndex, browserScroll);
	}
	
	@Override
	public boolean view(AbstractController controller)
	{
		// Returns false without showing anything when the title or the index is gone.
		boolean success = false;
	
		Title title = getTitle();
		if(title != null)
		{
			Index index = getIndex();
			
			if(index != null)
			{
				Bundle extras = new Bundle();
				extras.putInt("ordinal", selectedTopicOrdinal);
				
				Controller activCont = (Controller)controller;
				// The ordinals are held as an int array, so TypeConversions turns them back into
				// the Vector form this Controller method takes.
				activCont.showCheckResultActivity(index, TypeConversions.intArrayToVector(ordinals), selectedEntryOrdinal, extras);
				
				success = true;
			}
		}

		return success;
	}
}
