/*
 * Multi-target chooser opened from search. It records a search tracking event for the picked
 * reference, then lets MultiTargetDialog handle the click. It builds the same legal-policy bundle
 * as SearchAdapter, but takes the title from the reference.
 */
package com.belrilor.android.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.belrilor.mdp.art.Reference;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.tracking.TrackSearch;

public class SearchMultiTargetDialog extends MultiTargetDialog
{
	private SearchActivity searchActivity;
	private SmartSearchResult result;
	
	public SearchMultiTargetDialog(SearchActivity searchActivity, String name, Reference[] references, SmartSearchResult result, boolean hasNotifications)
	{
		super(searchActivity, name, references, hasNotifications);
		this.searchActivity = searchActivity;
		this.result = result;
	}
	
	public void onItemClick(AdapterView list, View convertView, int position, long id)
	{
		// The row tag is cast to Reference, so every row must carry its Reference as its tag.
		// Tracking happens before the superclass acts on the click.
		Reference ref = (Reference)convertView.getTag();
		TrackSearch.invokeEntry(result.getTitle(), searchActivity.getSearch(), ref);
		super.onItemClick(list, convertView, position, id);
	}
	
	public Bundle addAcceptLaunchFlag(Reference ref)
	{
		// The result is null when the reference is null, when its title is null, or when that
		// title is already the active one.
		Bundle bundle = null;
		if (ref != null)
		{
			Title title = ref.getTitle();
			if (title != null)
			{
				String str = title.getAttribute("legalPolicy", null);
				boolean isTitleExceptLaunch = (str != null && str.equals("exceptlaunch"));//title is exceptlaunch
				
				Title activeTitle = Controller.getController().getActiveTitle();
				if (activeTitle == null || activeTitle != title)
				{
					bundle = new Bundle();
					bundle.putBoolean("legalPolicy", isTitleExceptLaunch);
				}
			}
		}
		
		return bundle;
	}
}
