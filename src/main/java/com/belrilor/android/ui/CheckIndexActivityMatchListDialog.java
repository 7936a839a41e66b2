package com.belrilor.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * Read-only list of the checked index entries that matched a result, under a heading such as
 * "Matches" or "3 symptoms".
 */
public class CheckIndexActivityMatchListDialog extends Dialog
{
	private Activity parent;
	private List matchedTopics;
	private String titleName;

	public CheckIndexActivityMatchListDialog(Activity parent, List matchedTopics, String titleName)
	{
		super(parent);
		this.parent = parent;
		this.matchedTopics = matchedTopics;
		this.titleName = titleName;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout carries its own heading.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Must follow requestWindowFeature; window features cannot be requested once the content
		// is set.
		setContentView(R.layout.check_index_match_list);
		// Tapping outside the dialog dismisses it.
		setCanceledOnTouchOutside(true);

		TextView heading = (TextView) findViewById(R.id.title_name);
		heading.setText(titleName);

		ListView listView = (ListView) findViewById(R.id.matched_list);
		listView.setCacheColorHint(0);
		listView.setAdapter(new NameListAdapter(parent, matchedTopics));
	}

	/**
	 * One text row per name, using the plain list row without its icon. Rows are not clickable.
	 */
	static class NameListAdapter extends android.widget.ArrayAdapter
	{
		NameListAdapter(Activity activity, List names)
		{
			// Each row shows the element's toString in list_item_text.
			super(activity, R.layout.list_item, R.id.list_item_text, names);
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = super.getView(position, convertView, parent);
			View image = view.findViewById(R.id.list_item_image);
			if (image != null)
			{
				// Hidden on every call, so recycled rows stay without an icon.
				image.setVisibility(View.GONE);
			}
			return view;
		}

		public boolean areAllItemsEnabled()
		{
			// Both methods return false, so rows give no click or selection feedback.
			return false;
		}

		public boolean isEnabled(int position)
		{
			return false;
		}
	}
}
