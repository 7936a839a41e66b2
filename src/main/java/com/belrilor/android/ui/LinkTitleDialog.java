/*
 * Shows the titles a link can lead to, one row per title with a fixed icon, and passes the chosen
 * title to the link manager. A row click first pushes a history entry that can rebuild this same
 * list, then reports the choice and closes. Back is tracked, steps the manager back and closes.
 */
package com.belrilor.android.ui;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belrilor.android.history.SelectLinkTitleHistoryEntry;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.tracking.TrackTopic;

public class LinkTitleDialog extends ArrayDialog implements ListAdapter,
		AdapterView.OnItemClickListener

{

	/**
	 * Supplies the activity, back stack, tracking source and the selection and goBack callbacks
	 * this dialog relies on.
	 */
	private LinkManager linkManager;

	public LinkTitleDialog(LinkManager linkManager, String title,
			Title [] titles)
	{
		super(linkManager.getActivity(), title, titles);
		this.linkManager = linkManager;
	}

	public View getView(int position, View view, ViewGroup parent)
	{
		if (view == null)
		{
			view = getActivity().getLayoutInflater().inflate(
					R.layout.list_item, null);
		}
		
		final ImageView imageView = (ImageView)view.findViewById(R.id.list_item_image);
		TextView tv = (TextView)view.findViewById(R.id.list_item_text);
		imageView.setFocusable(false);
		final Title t = (Title)getItem(position);
		tv.setText(t.getDisplayName());
		imageView.setImageResource(R.drawable.new_topic);

		// The title is stored as the row tag so onItemClick reads it from the clicked view rather
		// than by position.
		view.setTag(t);
		return view;
	}

	public void onItemClick(AdapterView parent, View view, int position, long id)
	{
		Title t = (Title)view.getTag();
		// The entry keeps this dialog's heading and full title array, so returning from the
		// selection can show the same list again.
		linkManager.addBackstackEntry(new SelectLinkTitleHistoryEntry(
				linkManager, getTitle(), (Title []) getItems()));
		linkManager.onTitleSelected(t);
		dismiss();

	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Home is tracked like Back, but only Back is consumed here; Home falls through to the
		// superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME)
		{
			TrackTopic.smartLinkBack(linkManager.getSource(), null, null, null);
		}
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			linkManager.goBack();
			dismiss();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
