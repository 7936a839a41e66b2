/*
 * Builds the rows of the uninstall list from UnistallTitleImageListItem entries. Each row shows
 * the item's icon and text, plus its description when it has one. Tapping the icon asks
 * UninstallResourcesActivity to delete that item's title, and the item is stored as the row's tag.
 */
package com.belrilor.android.ui;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrilor.android.ui.home.UnistallTitleImageListItem;

/**
 * Represents the ImageListAdapter
 */
public class UninstallImageListAdapter extends ImageListAdapter 
{

	/**
	 * The same array given to the superclass; getView indexes it directly by position.
	 */
	private UnistallTitleImageListItem[] items;
	private UninstallResourcesActivity activity;
	
	/**
	 * @param activity holds the UninstallResources UI Activity
	 * @param items List of items in the TitleView
	 */
	public UninstallImageListAdapter(UninstallResourcesActivity activity, UnistallTitleImageListItem[] items) 
	{
		super(activity, items);
		this.items = items;
		this.activity = activity;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.BaseAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	public View getView(int itemPosition, View view, ViewGroup parent) 
	{
		final UnistallTitleImageListItem item = items[itemPosition];
		if (item.hasDescription()) 
		{
			// A recycled view is kept only when its id equals the required layout resource;
			// otherwise a new row is inflated.
			if ((view == null) || (view.getId() != R.layout.list_item_with_tag)) 
			{
				LayoutInflater inflater = activity.getLayoutInflater();
				view = inflater.inflate(R.layout.list_item_with_tag, null);
			}
		} 
		else 
		{
			if ((view == null) || (view.getId() != R.layout.list_item)) 
			{
				LayoutInflater inflater = activity.getLayoutInflater();
				view = inflater.inflate(R.layout.list_item, null);
			}
		}
			
		ImageView icon = (ImageView) view.findViewById(R.id.list_item_image);
		TextView text = (TextView) view.findViewById(R.id.list_item_text);
		
		// Keeping the icon unfocusable leaves the list row able to receive focus and item clicks.
		icon.setFocusable(false);
		
		//set drawable
		Drawable drawable = item.getDrawable();
		if (drawable == null) 
			icon.setVisibility(View.GONE);
		else
			icon.setImageDrawable(drawable);
		
		//set icon
		icon.setVisibility(View.VISIBLE);
		icon.setFocusable(false);
		icon.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Deletion is triggered by the icon, not the row, using the item captured for this
				// position.
				activity.deleteTitle(item.getTitle());
			}
		});
		
		text.setText(item.getText());
		
		if (item.hasDescription()) 
		{
			TextView description = (TextView) view.findViewById(R.id.list_item_description);
			description.setText(item.getDescription());
		}
		
		// Icon-only rows drop padding and margins and take the icon's measured height as their
		// minimum height.
		if (drawable != null &&
			item.getText() == null &&
			!item.hasDescription()) 
		{
			view.setPadding(0, 0, 0, 0);
			view.setMinimumHeight(icon.getMeasuredHeight());
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.setMargins(0, 0, 0, 0);
			icon.setLayoutParams(lp);
		}
		view.setTag(item);
		return view;

	}
}
