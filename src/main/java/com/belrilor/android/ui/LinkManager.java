package com.belrilor.android.ui;

import android.app.Activity;
import android.os.Bundle;

import com.belrilor.mdp.art.ArtInArtReference;
import com.belrilor.mdp.art.Index;
import com.belrilor.mdp.art.IndexEntry;
import com.belrilor.mdp.art.LinkMatch;
import com.belrilor.mdp.art.LinkMatchGroup;
import com.belrilor.mdp.art.Reference;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TitleCategory;
import com.belrilor.mdp.art.TitleGroup;
import com.belrilor.mdp.history.HistoryEntry;
import com.belrilor.mdp.tracking.TrackTopic;

import java.util.Stack;
import java.util.Vector;

public class LinkManager
{
	protected HistoryProducer historyProducer;
	private Title source;
	private Stack backstack;
	ArtInArtReference reference;
	private Controller controller;
	private Activity activity;

	/**
	 * The ArtActivity serves as both the activity and the history producer.
	 */
	protected LinkManager(ArtActivity activity, Title source)
	{
		this(activity, activity, source);
	}

	protected LinkManager(Activity activity, HistoryProducer historyProducer, Title source)
	{
		this.activity = activity;
		this.historyProducer = historyProducer;
		this.source = source;
		controller = Controller.getController();
		// Each link manager has its own back stack, separate from the controller's.
		backstack = new Stack();
	}

	/**
	 * Get the activity assciated with this linkmanager
	 */
	public Activity getActivity()
	{
		return activity;
	}

	/**
	 * Create a history entry with our history producer. This method is
	 * intended to create history on the source activity prior to showing
	 * something else.
	 */
	public HistoryEntry createHistoryEntry()
	{
		// Returns null when there is no history producer.
		HistoryEntry historyEntry = null;

		if (historyProducer != null)
		{
			historyEntry = historyProducer.createHistoryEntry();
		}

		return historyEntry;
	}

	/*
	 * Get the controller associated with this linkManager
	 */
	public Controller getController()
	{
		return controller;
	}

	/*
	 * Get the source Title
	 */
	public Title getSource()
	{
		return source;
	}

	/**
	 * Select a title group. This is called when an ArtInArt reference is selected in
	 * a topic view.
	 */
	public void selectTitleGroup(ArtInArtReference ref)
	{

		this.reference = ref;
		TitleGroup[] titleGroups = ref.getTitleGroups();
		TitleCategory category = ref.getCategory();

		// The source title is removed before the empty check. If that leaves nothing and a
		// category is known, the alert names the category.
		titleGroups = removeMyself(titleGroups);

		if (titleGroups.length == 0 && category != null)
		{
			controller.alert(activity, "This link refers to " + category.getDisplayName() + " resources; none were found.", null);
		}
		else
		{

			selectTitleGroup(titleGroups);

		}
	}

	/**
	 * Select a title group after removing the source title. If only one
	 * title group remains, it is chosen automatically for the user.
	 */
	public void selectTitleGroup(TitleGroup[] titleGroups)
	{

		if (titleGroups.length == 0)
		{
			String message = null;
			if (reference != null)
			{
				message = reference.getResourceMissingMessage("androidmessage");
			}
			if (message == null)
				message = "This link refers to a Belrilor resource that is not found.";
			controller.alert(activity, message, null);
		}
		else
		{
			// A second removal runs here because this overload can also be called directly.
			TitleGroup[] groups = removeMyself(titleGroups);
			if (groups.length == 0)
			{
				controller.alert(activity, "There is no other Belrilor resource to link to.  You must install at least 2 Belrilor resources.", null);
			}
			else if (groups.length == 1)
			{
				// A single remaining group is chosen without asking the user.
				onTitleGroupSelected(groups[0]);
			}
			else
			{
				LinkTitleGroupDialog linkTitleGroupDialog = new LinkTitleGroupDialog(this, "SmartLink to Resource:", groups);
				linkTitleGroupDialog.show();
			}
		}
	}

	/**
	 * Select a title channel from this group.
	 */
	public void selectTitle(Title[] titles)
	{
		Title[] filteredTitles = removeMyself(titles);
		LinkTitleDialog linkTitleDialog = new LinkTitleDialog(this, "Select a Channel:", filteredTitles);
		linkTitleDialog.show();
	}

	/**
	 * Called after a search completes. Display a dialog showing the search
	 * results. If only one match is found, it is chosen automatically.
	 */
	public void selectMatch(final LinkMatch[] matches, TitleGroup titleGroup)
	{
		if (matches == null || matches.length == 0)
		{
			// After a failed search, dismissing the alert steps back through this manager's back
			// stack.
			Runnable goBack = new Runnable()
			{
				public void run()
				{
					goBack();
				}
			};
			if (titleGroup != null)
			{
				controller.alert(activity, "SmartLink did not find related information in " + titleGroup.getDisplayName(), goBack);
			}
			else
			{
				controller.alert(activity, "SmartLink did not find related information", goBack);
			}
		}
		else if (matches.length == 1)
		{
			LinkMatch match = matches[0];
			if (match instanceof LinkMatchGroup)
			{
				onMatchGroupSelected((LinkMatchGroup) match);
			}
			else
			{
				onMatchSelected(match);
			}
		}
		else
		{
			LinkMatchDialog linkMatchDialog = new LinkMatchDialog(this, "SmartLink Results:", titleGroup, matches);

			// Only show the dialog if its activity is still the current one,
			// so that duplicate calls do not show duplicate dialogs
			Activity activeActivity = controller.getActiveActivity();
			TitleActivityGroup titleActivity = controller.getTitleActivity();
			// The dialog is shown only if its activity is still current, either inside the title
			// activity group or as the active activity. A later duplicate result for a stale
			// activity is dropped.
			if ((titleActivity != null && titleActivity.getLocalActivityManager().getCurrentActivity().equals(linkMatchDialog.getActivity()))
					|| (activeActivity != null && activeActivity.equals(linkMatchDialog.getActivity())))
			{
				linkMatchDialog.show();
			}
		}
	}

	/**
	 * Channel has been selected. Now select a title in this channel.
	 */
	public void onTitleGroupSelected(TitleGroup titleGroup)
	{
		Title[] titles = titleGroup.getTitles();
		// A single title opens directly; several titles bring up a chooser.
		if (titles.length == 1)
		{
			onTitleSelected(titles[0]);
		}
		else
		{
			selectTitle(titles);
		}
	}

	/**
	 * Title has been selected.  Now display it.
	 */
	public void onTitleSelected(Title title)
	{
		if (historyProducer == null)
		{
			controller.showTitle(title);
		}
		else
		{
			// The history entry is captured before showTitle and pushed only if showTitle
			// succeeds.
			HistoryEntry backstackEntry = historyProducer.createHistoryEntry();
			if (controller.showTitle(title))
			{
				controller.addBackstackEntry(backstackEntry);
			}
		}
	}

	/**
	 * Channel has been selected.  Now select a title in the channel
	 */
	public void onMatchGroupSelected(LinkMatchGroup groupMatch)
	{
		TitleGroup titleGroup = groupMatch.getTitleGroup();
		LinkMatch[] matches = titleGroup.refineMatch(groupMatch, source);
		// A group is refined against the source title. A picker appears only when more than one
		// match remains; otherwise the group match itself is used.
		if (matches.length > 1)
		{
			ChannelLinkMatchDialog linkMatchDialog = new ChannelLinkMatchDialog(this, "Select a Channel:", groupMatch, matches);
			linkMatchDialog.show();
		}
		else
		{
			onMatchSelected(groupMatch);
		}
	}

	/**
	 * Title has been selected.  Try to select a topic.
	 */
	public void onMatchSelected(LinkMatch match)
	{
		Index index = match.getIndex();
		Title title = index.getTitle();

		// Select the appropriate entry.
		LinkMatch refinedMatch = title.refineMatch(match);
		// The refined match's ordinal picks the entry from the original match's index.
		IndexEntry entry = index.getEntry(refinedMatch.getOrdinal());
		if (entry.hasSingleReference())
		{
			Reference ref = entry.getSingleReference();

			TrackTopic.smartlinkCompleted(source, title, refinedMatch.getKeyword(), entry, ref);
			controller.showReference(ref, addAcceptLaunchFlag(title), historyProducer);

		}
		else {
			LinkReferenceDialog linkRefDialog = new LinkReferenceDialog(this, "Select a Topic:", title, refinedMatch.getKeyword(), entry);
			linkRefDialog.show();
		}
	}

	public Bundle addAcceptLaunchFlag(Title title)
	{
		if (title == null)
			return null;

		// A title whose legalPolicy attribute is "exceptlaunch" sets the flag to true. Any other
		// value, or none, gives false.
		String acceptLegalPolicy = title.getAttribute("legalPolicy", null);

		boolean acceptLegalPolicyVal = false;

		if (acceptLegalPolicy != null && acceptLegalPolicy.equals("exceptlaunch"))
			acceptLegalPolicyVal = true;

		// Check if this is already the active title
		Title activeTitle = Controller.getController().getActiveTitle();

		// Returns null, meaning no extras, when the title is already the active one. The check is
		// by identity.
		if (activeTitle != null && activeTitle == title)
		{
			return null;
		}
		else
		{
			Bundle extras = new Bundle();
			extras.putBoolean("legalPolicy", acceptLegalPolicyVal);
			return extras;

		}
	}

	/*
	 * Add history entry to backstack
	 */
	public void addBackstackEntry(HistoryEntry entry)
	{
		backstack.push(entry);
	}

	/**
	 * Goes back to the previous state.
	 */
	public boolean goBack()
	{

		boolean success;
		// An empty stack returns false and leaves everything as it was.
		if (backstack.size() > 0)
		{
			HistoryEntry entry = (HistoryEntry) backstack.pop();
			entry.view(controller);
			success = true;
		}
		else
		{
			success = false;
		}

		return success;
	}

	/**
	 * Removes the source title from the title group array, matching by
	 * identity or by document id.
	 */
	private TitleGroup[] removeMyself(TitleGroup[] titleGroups)
	{
		if (source != null)
		{
			Vector temp = new Vector();
			for (int i = 0; i < titleGroups.length; i++)
			{
				TitleGroup titleGroup = titleGroups[i];
				Title[] titles = titleGroup.getTitles();
				// A group is dropped when its only title is the source, or when its first title
				// shares the source's document id.
				if ((titles.length > 1 || titles[0] != source) && !source.getDocumentId().equals(titles[0].getDocumentId()))

					temp.addElement(titleGroup);
			}
			titleGroups = new TitleGroup[temp.size()];
			temp.copyInto(titleGroups);
		}
		return titleGroups;
	}

	private Title[] removeMyself(Title[] titles)
	{
		if (source != null)
		{
			Vector temp = new Vector();
			for (int i = 0; i < titles.length; i++)
			{
				Title title = titles[i];
				// This checks only titles[0]'s document id, so a match there removes every title
				// in the array.
				if (title != source && !source.getDocumentId().equals(titles[0].getDocumentId()))
					temp.addElement(title);
			}
			titles = new Title[temp.size()];
			temp.copyInto(titles);
		}
		return titles;
	}

}
