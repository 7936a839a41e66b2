package com.belrilor.android.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A single fixed row for the bookmark and history lists: a heading and an optional second line.
 * It is used as the leading "Add as Bookmark" row of a bookmark list and, on its own, as the
 * message shown when there is nothing to list. It carries no tag, so list clicks on it can be told
 * apart from clicks on entry rows.
 */
public class HistoryEntryLayout extends LinearLayout
{
	private ImageView iconView;
	private TextView titleView;
	private TextView descriptionView;

	public HistoryEntryLayout(Context context, String title, String description)
	{
		super(context);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout is inflated into this view, which becomes its parent.
		inflater.inflate(R.layout.history_entry_layout, this);

		iconView = (ImageView) findViewById(R.id.favicon);
		titleView = (TextView) findViewById(R.id.title);
		descriptionView = (TextView) findViewById(R.id.list_item_description);

		// The icon is optional in the layout.
		if (iconView != null)
		{
			// Not focusable, so a click on the row reaches the list.
			iconView.setFocusable(false);
		}
		setTitle(title);
		setDescription(description);
	}

	public void setTitle(String title)
	{
		// The layout must have a title view; there is no null check here.
		titleView.setText(title);
	}

	/**
	 * An empty or missing description hides the second line.
	 */
	public void setDescription(String description)
	{
		// If the layout has no description view, setDescription does nothing.
		if (descriptionView == null)
		{
			return;
		}
		if (description == null || description.length() == 0)
		{
			descriptionView.setText("");
			descriptionView.setVisibility(View.GONE);
		}
		else
		{
			descriptionView.setText(description);
			descriptionView.setVisibility(View.VISIBLE);
		}
	}
}
