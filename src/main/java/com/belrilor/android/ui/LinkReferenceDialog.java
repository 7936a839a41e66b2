package com.belrilor.android.ui;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;

import com.belrilor.mdp.art.IndexEntry;
import com.belrilor.mdp.art.Reference;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.tracking.TrackTopic;

/**
 * A dialog for selecting one of several links for an index entry.
 * This class plugs into the MultiTargetDialog class. 
 * 
 *
 */
public class LinkReferenceDialog extends MultiTargetDialog {

	// Fields
	private LinkManager linkManager;
	private Title target;
	private String keyword;
	private IndexEntry entry;

	// Constructor
	public LinkReferenceDialog(LinkManager linkManager, String name, Title target, String keyword, IndexEntry entry) {
		// Every reference of the entry is listed for the user to pick from.
		super(linkManager.getActivity(), name, entry.getReferences());
		this.linkManager = linkManager;
		this.target = target;
		this.keyword = keyword;
		this.entry = entry;
	}

	//Override the dialog event which  gets hit by nav/aux buttons
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		//Create a tracking event for the back and home buttons
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			// Back and Home are both tracked, but only Back is consumed below.
			TrackTopic.smartLinkBack(linkManager.getSource(), target, keyword, entry);
		}

		//Handle the back button to take the user to the previously opened smartlink
		boolean handled;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			linkManager.goBack();
			dismiss();
			handled = true;
		} else { //Pass other aux/nav buttons to the dialog
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	@Override
	public void onItemClick(AdapterView list, View convertView, int position, long id) {
		Reference ref = (Reference) convertView.getTag();
		// Tracking runs before the base class opens the chosen reference.
		TrackTopic.smartlinkCompleted(linkManager.getSource(), target, keyword, entry, ref);
		super.onItemClick(list, convertView, position, id);
	}


	@Override
	public Bundle addAcceptLaunchFlag(Reference ref) {

		if (ref == null)
			return null;

		// A null reference, or a reference without a title, gives no extras.
		Title refTitle = ref.getTitle();
		if (refTitle == null)
			return null;

		String acceptLegalPolicy = refTitle.getAttribute("legalPolicy", null);

		boolean acceptLegalPolicyVal = false;

		// Only legalPolicy "exceptlaunch" sets the flag. The rule matches
		// LinkManager.addAcceptLaunchFlag, but here it is keyed on the reference's own title.
		if (acceptLegalPolicy != null && acceptLegalPolicy.equals("exceptlaunch"))
			acceptLegalPolicyVal = true;

		// Check if this is already the active title
		Title activeTitle = Controller.getController().getActiveTitle();

		// No extras are returned when the reference's title is already the active one. The
		// comparison is by identity.
		if (activeTitle != null && activeTitle == refTitle) {
			return null;
		}
		else	{
			Bundle extras = new Bundle();
			extras.putBoolean("legalPolicy", acceptLegalPolicyVal);
			return extras;
		}
	}
}
