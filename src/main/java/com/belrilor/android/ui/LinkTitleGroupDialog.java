/*
 * Lists title groups for a link, each row showing the group's name and an icon picked from its
 * category's display name, and passes the chosen group to the link manager. A click pushes a
 * history entry holding the whole group array before reporting the choice and closing. Back
 * records a tracking event and only closes the dialog; unlike the title list dialog, it does not
 * call the manager's goBack.
 */
package com.belrilor.android.ui;

import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belrilor.android.history.SelectLinkTitleGroupHistoryEntry;
import com.belrilor.android.ui.home.ImageListItem;
import com.belrilor.mdp.art.TitleGroup;
import com.belrilor.mdp.tracking.TrackTopic;

public class LinkTitleGroupDialog extends ArrayDialog implements ListAdapter, AdapterView.OnItemClickListener
{

	private LinkManager linkManager;
	
	public LinkTitleGroupDialog(LinkManager linkManager, String title, TitleGroup[] titleGroups)
	{
		super(linkManager.getActivity(), title, titleGroups);
		this.linkManager = linkManager;
	}

	public View getView(int position, View view, ViewGroup parent)
	{
		if (view == null)
		{
			view = getActivity().getLayoutInflater().inflate(R.layout.list_item, null);
		}
		
		ImageView imageView = (ImageView)view.findViewById(R.id.list_item_image);
		TextView tv = (TextView)view.findViewById(R.id.list_item_text);
		imageView.setFocusable(false);
		TitleGroup tg = (TitleGroup)getItem(position);
		tv.setText(tg.getDisplayName());
		
		// The icon depends only on the group's category display name, so groups in one category
		// share an icon.
		Drawable imageDrawable = ImageListItem.determineDrawable(linkManager.getActivity().getResources(), 
				tg.getCategory().getDisplayName());
		imageView.setImageDrawable(imageDrawable);
		
		// Keeping the group as the tag lets onItemClick take it from the clicked view.
		view.setTag(tg);
		return view;
	}
	public void onItemClick(AdapterView parent, View view, int position, long id)
	{
		TitleGroup tg = (TitleGroup)view.getTag();
		// Unlike the title dialog's entry, this one keeps only the groups, not the dialog heading.
		linkManager.addBackstackEntry(new SelectLinkTitleGroupHistoryEntry(linkManager, (TitleGroup[]) getItems()));
		linkManager.onTitleGroupSelected(tg);
		dismiss();
		
	}
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_HOME)
		{
			// This tracking call takes one fewer trailing null than the title dialog's; Home is
			// logged but still passed to the superclass.
			TrackTopic.smartLinkBack(linkManager.getSource(), null, null);
		}
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			dismiss();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
