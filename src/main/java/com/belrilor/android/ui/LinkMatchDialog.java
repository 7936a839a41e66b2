package com.belrilor.android.ui;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belrilor.android.history.SelectLinkMatchHistoryEntry;
import com.belrilor.mdp.art.LinkMatch;
import com.belrilor.mdp.art.LinkMatchGroup;
import com.belrilor.mdp.art.TitleGroup;
import com.belrilor.mdp.tracking.TrackTopic;
import com.belrilor.mdp.util.WeightedStringComparator;

/**
 * A dialog for selecting a match for a link.
 * 
 */
public class LinkMatchDialog extends ArrayDialog implements ListAdapter, AdapterView.OnItemClickListener {

	// Fields
	private LinkManager linkManager;
	private TitleGroup titleGroup;

	// Constructor
	public LinkMatchDialog(LinkManager linkManager, String title,
			TitleGroup titleGroup, LinkMatch[] matches) {
		super(linkManager.getActivity(), title, matches);
		this.linkManager = linkManager;
		this.titleGroup = titleGroup;
		// Matches are sorted once, at construction, with the weighted string comparator.
		sort (WeightedStringComparator.getInstance());
	}

	// Get methods
	public LinkManager getLinkManager() {
		return linkManager;
	}

	public TitleGroup getTitleGroup() {
		return titleGroup;
	}

	// Adapter methods
	public View getView(int position, View convertView, ViewGroup group) {

		// Get item for this position
		LinkMatch linkMatch = (LinkMatch) getItem(position);

		// Create view
		if (convertView == null) {
			convertView = linkManager.getActivity().getLayoutInflater().inflate(R.layout.list_item, null);
		}
		ImageView imageView = (ImageView) convertView.findViewById(R.id.list_item_image);
		TextView textView = (TextView) convertView.findViewById(R.id.list_item_text);
		imageView.setFocusable(false);

		textView.setText(linkMatch.getDisplayName());
		imageView.setImageResource(R.drawable.new_topic);
		textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.new_multitopic_dropdown, 0);

		convertView.setTag(linkMatch);
		return convertView;
	}

	public void onItemClick(AdapterView list, View convertView,
			int position, long id) {

		// Add this entry to the backstack
		LinkMatch match = (LinkMatch) convertView.getTag();
		// The current list of matches is pushed before navigating, so going back can show this
		// dialog again.
		linkManager.addBackstackEntry(new SelectLinkMatchHistoryEntry(linkManager, getTitle(), titleGroup, (LinkMatch[]) getItems()));
		if (match instanceof LinkMatchGroup) {
			linkManager.onMatchGroupSelected((LinkMatchGroup) match);
		}
		else {
			linkManager.onMatchSelected(match);
		}
		// The dialog is dismissed after the selection has started any follow-up dialog or view.
		dismiss();
	}

	//Override the dialog event which  gets hit by nav/aux buttons
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		//Create a tracking event for the back and home buttons
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME) {
			// Back and Home are both tracked, but only Back is consumed below. Home goes on to the
			// dialog's default handling.
			TrackTopic.smartLinkBack(linkManager.getSource(), titleGroup, null);
		}

		//Handle the back button to take the user to the previously opened smartlink
		boolean handled;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back restores the previous link state from the manager's stack before the dialog
			// closes.
			linkManager.goBack();
			dismiss();
			handled = true;
		} else { //Pass other aux/nav buttons to the dialog
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}
}
