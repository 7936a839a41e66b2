package com.belrilor.android.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrilor.mdp.art.Reference;
import com.belrilor.mdp.art.Topic;

/**
 * Lets the user pick one of several references (an index entry, a search result or a see-also
 * list with more than one target). Each row's tag is its Reference; picking a row shows that
 * reference, recording history through the activity when it is a HistoryProducer.
 */
public class MultiTargetDialog extends ArrayDialog
{
	private boolean hasNotifications;
	/**
	 * Set when the list was reached from the home screen's search; passed on with the launch
	 * extras of the picked reference.
	 */
	private boolean isLaunchFromHomeSearch;

	public MultiTargetDialog(Activity activity, String title, Reference[] references)
	{
		this(activity, title, references, false);
	}

	public MultiTargetDialog(Activity activity, String title, Reference[] references, boolean hasNotifications)
	{
		super(activity, title, references);
		this.hasNotifications = hasNotifications;
	}

	public void setLaunchFromHomeSearch(boolean isLaunchFromHomeSearch)
	{
		this.isLaunchFromHomeSearch = isLaunchFromHomeSearch;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = getActivity().getLayoutInflater().inflate(
					R.layout.notification_list_item_with_extra, null);
		}

		ImageView imageView = (ImageView) convertView.findViewById(R.id.list_item_image);
		TextView textView = (TextView) convertView.findViewById(R.id.list_item_text);
		ImageButton ntfButton = (ImageButton) convertView.findViewById(R.id.list_item_extra);
		imageView.setFocusable(false);
		ntfButton.setFocusable(false);

		Reference ref = (Reference) getItem(position);
		textView.setText(ref.getDisplayName());
		imageView.setImageResource(R.drawable.new_topic);

		// The flag is shown only when the caller said the entry has notifications and this
		// reference's topic carries some.
		Topic topic = hasNotifications ? ref.getTopic() : null;
		if (topic != null && topic.hasNotifications())
		{
			ntfButton.setImageDrawable(parent.getResources().getDrawable(R.drawable.notification_flag));
			ntfButton.setVisibility(View.VISIBLE);
		}
		else
		{
			ntfButton.setVisibility(View.GONE);
		}

		// Subclasses read the Reference back from the row's tag in onItemClick.
		convertView.setTag(ref);
		return convertView;
	}

	/**
	 * Shows the picked reference. The dialog is dismissed first, so whatever the reference opens
	 * (a topic, a popup or another dialog) is not covered by it.
	 */
	public void onItemClick(AdapterView list, View view, int position, long id)
	{
		Reference ref = (Reference) view.getTag();
		Activity activity = getActivity();
		HistoryProducer producer = null;
		if (activity instanceof HistoryProducer)
		{
			producer = (HistoryProducer) activity;
		}
		// Like a single-reference row of the search list: the home-search flag travels only with
		// launch extras, which are there only when the reference opens another title.
		Bundle bundle = addAcceptLaunchFlag(ref);
		if (bundle != null)
		{
			bundle.putBoolean("launchfromhome", isLaunchFromHomeSearch);
		}
		dismiss();
		Controller.getController().showReference(ref, bundle, producer);
	}

	/**
	 * The launch extras for a picked reference. The references listed here belong to the title
	 * being read, so none are needed; dialogs whose references may open another title override it.
	 */
	public Bundle addAcceptLaunchFlag(Reference ref)
	{
		return null;
	}
}
