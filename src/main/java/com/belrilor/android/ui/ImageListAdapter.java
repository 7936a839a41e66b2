package com.belrilor.android.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrilor.android.ui.home.ImageListItem;

/**
 * List adapter over home-list items: an icon, a label and, when the item has one, a description
 * line. Each row's tag is its item, which the click handlers read back.
 */
public class ImageListAdapter extends android.widget.BaseAdapter
{
	private Activity activity;
	private ImageListItem[] items;

	public ImageListAdapter(Activity activity, ImageListItem[] items)
	{
		this.activity = activity;
		this.items = items;
	}

	public int getCount()
	{
		return items != null ? items.length : 0;
	}

	public Object getItem(int position)
	{
		return items[position];
	}

	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Rows with a description use the two-line layout, the others the one-line layout.
	 */
	public int getItemViewType(int position)
	{
		// The type must match the layout getView picks. A recycled view is only handed back for a
		// row of the same type, so a description row always gets a view that has the description
		// field.
		return items[position].hasDescription() ? 1 : 0;
	}

	public int getViewTypeCount()
	{
		return 2;
	}

	/**
	 * Removes the item, matched by identity, and refreshes the list. An item that is not listed
	 * leaves the list unchanged.
	 */
	public void deleteItem(ImageListItem item)
	{
		for (int i = 0; i < items.length; i++)
		{
			if (items[i] == item)
			{
				// The item was found, so the array holds at least one element and the new length
				// is never negative.
				ImageListItem[] newItems = new ImageListItem[items.length - 1];
				System.arraycopy(items, 0, newItems, 0, i);
				// With 5 items and i = 2, the first copy takes items 0 and 1, and this one moves
				// items 3 and 4 to positions 2 and 3 (5 - 2 - 1 = 2 copied).
				System.arraycopy(items, i + 1, newItems, i, items.length - i - 1);
				items = newItems;
				notifyDataSetChanged();
				break;
			}
		}
	}

	public View getView(int position, View view, ViewGroup parent)
	{
		ImageListItem item = items[position];
		if (view == null)
		{
			int layout = item.hasDescription() ? R.layout.list_item_with_tag : R.layout.list_item;
			view = activity.getLayoutInflater().inflate(layout, null);
		}

		ImageView icon = (ImageView) view.findViewById(R.id.list_item_image);
		TextView text = (TextView) view.findViewById(R.id.list_item_text);
		icon.setFocusable(false);

		Drawable drawable = item.getDrawable();
		if (drawable == null)
		{
			icon.setVisibility(View.GONE);
		}
		else
		{
			icon.setImageDrawable(drawable);
			// Visibility is reset because a recycled row may have been hidden for an item without
			// a drawable.
			icon.setVisibility(View.VISIBLE);
		}

		text.setText(item.getText());

		if (item.hasDescription())
		{
			TextView description = (TextView) view.findViewById(R.id.list_item_description);
			description.setText(item.getDescription());
		}

		view.setTag(item);
		return view;
	}
}
