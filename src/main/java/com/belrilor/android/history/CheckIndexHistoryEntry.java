/*
 * History entry that returns to an index screen with a set of checked entries. The index, ordinal
 * and checked ordinals are kept by the superclass. View only resolves them, builds the extras and
 * asks the Android Controller to show the index.
 */
package com.belrilor.android.history;

import android.os.Bundle;

import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.ExtraKeys;
import com.belrilor.mdp.art.Index;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.history.AbstractCheckIndexHistoryEntry;
import com.belrilor.mdp.ui.AbstractController;

import java.util.Vector;

public class CheckIndexHistoryEntry extends AbstractCheckIndexHistoryEntry implements ExtraKeys
{
	public CheckIndexHistoryEntry()
	{
	}

	public CheckIndexHistoryEntry(Index index, int ordinal, Vector ordinals)
	{
		super(index, ordinal, ordinals);
	}

	@Override
	public boolean view(AbstractController controller) 
	{
		// Stays false, and nothing is shown, when either the title or the index can no longer be
		// resolved.
		boolean success = false;
		
		Title title = getTitle();
		
		if(title != null)
		{
			Index index = getIndex();
		
			if(index != null)
			{
				Bundle extras = new Bundle();
				extras.putInt("ordinal", ordinal);
				// putIntArray means the inherited ordinals field is an int array at this point,
				// although the constructor hands a Vector to the superclass.
				extras.putIntArray("checkedordinals", ordinals);
				
				Controller activCont = (Controller)controller;
			
				activCont.showIndex(index, extras);	
				
				success = true;
			}
		}
		
		return success;
	}



}
