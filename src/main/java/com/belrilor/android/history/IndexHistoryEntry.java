/*
 * History entry that reopens an index screen at a given ordinal. It can be built from an Index
 * object, or from document and index ids with a directory ordinal, all kept by the superclass.
 * View resolves the title and index, builds extras and asks the Android Controller to show the
 * index.
 */
package com.belrilor.android.history;

import android.os.Bundle;

import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.ExtraKeys;
import com.belrilor.mdp.art.Index;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.history.AbstractIndexHistoryEntry;
import com.belrilor.mdp.ui.AbstractController;

public class IndexHistoryEntry extends AbstractIndexHistoryEntry implements ExtraKeys
{
	public IndexHistoryEntry()
	{
	}

	public IndexHistoryEntry(Index index, int ordinal)
	{
		super(index, ordinal);
	}
	
	public IndexHistoryEntry(String docId, String indexId, int dirOrdinal, int ordinal)
	{
		super(docId, indexId, dirOrdinal, ordinal);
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
				Controller activCont = (Controller)controller;
				extras.putInt("ordinal", ordinal);
				// True for the entry restored by LastViewedScreenHistoryManager.load, which sets
				// this flag before calling view.
				extras.putBoolean("nobrandingmessage", isCurrentScreenHistoryEntry);
				// Every view from this entry marks the shown index as a back-stack entry.
				extras.putBoolean("multisplashbackstackentry", true);
				
				activCont.showIndex(index, extras);
				success = true;
			}
		}

		return success;
	}



}
