package com.belrilor.android.ui;

import com.belrilor.mdp.art.LinkMatch;
import com.belrilor.mdp.art.TitleGroup;
import com.belrilor.mdp.art.Topic;

/**
 * Link manager started from a topic. Once a title group is chosen, the group is searched for the
 * topic's keywords and the user picks among the matches.
 */
public class TopicLinkManager extends LinkManager
{
	private Topic topic;

	/**
	 * The link manager works on the topic's own title. A null topic throws before anything is set.
	 */
	public TopicLinkManager(ArtActivity activity, Topic topic)
	{
		super(activity, topic.getTitle());
		this.topic = topic;
	}

	public Topic getTopic()
	{
		return topic;
	}

	/**
	 * The keyword search runs inside showBusy; its results are handed back to the UI thread,
	 * because selectMatch shows dialogs.
	 */
	public void onTitleGroupSelected(final TitleGroup titleGroup)
	{
		getController().showBusy(getActivity(), new Runnable()
		{
			public void run()
			{
				// The matches are held final so the UI-thread runnable can read them.
				final LinkMatch[] matches = titleGroup.matchingKeywords(topic);

				// selectMatch shows dialogs, so it is run on the UI thread and not where the
				// search ran.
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
