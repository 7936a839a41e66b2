/*
 * Routes a chosen title group for an ArtInArt reference. With no keywords it defers to
 * LinkManager's title selection. With a topic URL it resolves that URL against the group's first
 * title and shows the topic or alerts. Otherwise it matches keywords inside a busy task and passes
 * the matches to selectMatch.
 */
package com.belrilor.android.ui;

import android.app.Activity;

import com.belrilor.mdp.art.ArtInArtReference;
import com.belrilor.mdp.art.LinkMatch;
import com.belrilor.mdp.art.Reference;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TitleGroup;
import com.belrilor.mdp.art.Topic;

public class KeywordLinkManager extends LinkManager
{
	private String[] keywords;
	private ArtInArtReference aaRef;
	
	public KeywordLinkManager(Activity activity, HistoryProducer historyProducer, ArtInArtReference aaRef)
	{
		super(activity, historyProducer, aaRef.getTitle());
		this.aaRef = aaRef;
		// Keywords are read once here, so later onTitleGroupSelected calls use this snapshot.
		this.keywords = aaRef.getKeywords();
	}
	
	public void onTitleGroupSelected(final TitleGroup titleGroup)
	{
		String topicUrl = aaRef.getUrl();
		
		if (keywords == null || keywords.length == 0)
		{
			super.onTitleGroupSelected(titleGroup);
		}
		else
		{	
			if (topicUrl != null && aaRef != null)
			{
				Topic topic = null;
				Reference r = null;

				// Resolve the topic url against the first title of the group
				Title title = titleGroup.getTitles()[0];
				if (title != null)
				{
					r = title.createReference(topicUrl, null);
					if (r != null)
						topic = r.getTopic();
				}

				if (topic != null)
				{
					Controller controller = getController();
					controller.showReference(r, historyProducer);
				}
				else
				{
					String message = null;

					// reference is the inherited field set by selectTitleGroup, so it is null
					// unless that method ran first.
					if (reference != null)
						message = reference.getResourceMissingMessage("androidmessage");

					if (message == null)
						message = "This link refers to a Belrilor resource that was not found.";

					getController().alert(getActivity(), message, null);
				}
			}
			else
			{
				Controller controller = getController();
				controller.showBusy(getActivity(), new Runnable()
				{
					public void run()
					{
						// Matching runs inside the runnable given to showBusy; selectMatch then
						// goes through runOnUiThread because it may show a dialog.
						final LinkMatch[] matches = titleGroup.matchingKeywords(keywords, getSource());

						getActivity().runOnUiThread(new Runnable()
						{
							public void run()
							{

								selectMatch(matches, titleGroup);
							}
						});
					}
				});
			}
		}
	}
}
