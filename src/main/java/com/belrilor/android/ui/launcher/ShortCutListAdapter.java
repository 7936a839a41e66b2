/*
 * Turns a list of ItemElement entries into either list rows (icon, name, optional description) or
 * grid cells (a single TextView with an icon above a short name), depending on the mode set
 * through setItemViewType. Title, group, display and application elements each supply their own
 * icons and description, and all but display elements can be flagged as grayed, which switches the
 * text from white to gray. Each built view carries its element as its tag, so a click handler can
 * recover the element from the view alone.
 */
package com.belrilor.android.ui.launcher;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrilor.android.ui.R;
import com.belrilor.android.ui.branding.AndroidApplicationElement;
import com.belrilor.android.ui.branding.AndroidDisplayElement;
import com.belrilor.android.ui.branding.AndroidGroupElement;
import com.belrilor.android.ui.branding.AndroidTitleElement;
import com.belrilor.mdp.ui.branding.ItemElement;

import java.util.ArrayList;

public class ShortCutListAdapter extends ArrayAdapter<ItemElement> {

	public static final int LIST_ITEM_VIEW = 0;
	public static final int GRID_ITEM_VIEW = 1;

	/**
	 * Rendering mode chosen by setItemViewType; any value other than LIST_ITEM_VIEW is treated as
	 * grid by getView.
	 */
	private int mItemViewType = LIST_ITEM_VIEW;
	/**
	 * Shared between both builders; each resets it to white per item so a gray from the previous
	 * item never carries over.
	 */
	private int textColor = Color.WHITE;

	protected final LayoutInflater mInflater;

	public ShortCutListAdapter(Context context, ArrayList<ItemElement> items) {
		super(context, 0, items);
		this.mInflater = LayoutInflater.from(context);
		mItemViewType = LIST_ITEM_VIEW;
	}

	protected LayoutInflater getLayoutInflater() {
		return mInflater;
	}

	/**
	 * Calls the builder for the current mode, and if that builder's cast of the inflated layout
	 * fails with ClassCastException, builds the item with the other one instead; a failure in the
	 * fallback propagates.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		if (mItemViewType == LIST_ITEM_VIEW) {
			try {
				view = getListItemView(position, convertView, parent);
			} catch (ClassCastException e) {
				view = getGridItemView(position, convertView, parent);
			}
		} else {
			try {
				view = getGridItemView(position, convertView, parent);
			} catch (ClassCastException e) {
				view = getListItemView(position, convertView, parent);
			}
		}

		return view;
	}

	/**
	 * The inflated layout root is cast straight to TextView, and the icon goes above the text. A
	 * null element leaves the freshly inflated view unfilled and untagged.
	 */
	public View getGridItemView(int position, View convertView, ViewGroup parent) {
		View view = mInflater.inflate(R.layout.shortcut, parent, false);
		TextView textView = (TextView) view;
		ItemElement itemElement = getItem(position);
		if (itemElement != null) {
			Drawable iconImage = null;
			textColor = Color.WHITE;
			if (itemElement instanceof AndroidTitleElement) {
				AndroidTitleElement titleElement = (AndroidTitleElement) itemElement;
				if (titleElement.isGrayed())
					textColor = Color.GRAY;
				iconImage = titleElement.getGridIconImage();
			} else if (itemElement instanceof AndroidGroupElement) {
				AndroidGroupElement groupElement = (AndroidGroupElement) itemElement;
				if (groupElement.isGrayed())
					textColor = Color.GRAY;
				iconImage = groupElement.getGridIconImage();
			} else if (itemElement instanceof AndroidDisplayElement) {
				AndroidDisplayElement displayElement = (AndroidDisplayElement) itemElement;
				iconImage = displayElement.getGridIconImage();
			} else if (itemElement instanceof AndroidApplicationElement) {
				AndroidApplicationElement applicationElement = (AndroidApplicationElement) itemElement;
				if (applicationElement.isGrayed())
					textColor = Color.GRAY;
				iconImage = applicationElement.getGridIconImage();
			}
			// With no icon, the drawables defined in the layout stay as they are.
			if (iconImage != null) {
				textView.setCompoundDrawablesWithIntrinsicBounds(null,
						iconImage, null, null);
			}
			// The short name wins when present; otherwise the full name is shown.
			String shortName = itemElement.getShortName();
			if (shortName == null)
				textView.setText(itemElement.getName());
			else
				textView.setText(shortName);

			textView.setTextColor(textColor);
			textView.setTag(itemElement);
		}

		return view;
	}

	/**
	 * The element at position is dereferenced for its name, so it must be non-null here. Icon,
	 * description and gray state are gathered first because the description decides which layout
	 * to inflate.
	 */
	public View getListItemView(int position, View convertView, ViewGroup parent) {
		ItemElement itemElement = getItem(position);

		Drawable iconImage = null;
		String description = null;
		textColor = Color.WHITE;
		if (itemElement instanceof AndroidTitleElement) {
			AndroidTitleElement titleElement = (AndroidTitleElement) itemElement;
			description = titleElement.getDescription();
			iconImage = titleElement.getListIconImage();
			if (titleElement.isGrayed())
				textColor = Color.GRAY;
		} else if (itemElement instanceof AndroidGroupElement) {
			AndroidGroupElement groupElement = (AndroidGroupElement) itemElement;
			description = groupElement.getDescription();
			iconImage = groupElement.getListIconImage();
			if (groupElement.isGrayed())
				textColor = Color.GRAY;
		} else if (itemElement instanceof AndroidDisplayElement) {
			AndroidDisplayElement displayElement = (AndroidDisplayElement) itemElement;
			description = displayElement.getDescription();
			iconImage = displayElement.getListIconImage();
		} else if (itemElement instanceof AndroidApplicationElement) {
			AndroidApplicationElement applicationElement = (AndroidApplicationElement) itemElement;
			iconImage = applicationElement.getListIconImage();
			description = applicationElement.getDescription();
			if (applicationElement.isGrayed())
				textColor = Color.GRAY;
		}

		View view;
		// Only the layout chosen when a description exists is later searched for the description
		// view.
		if (description != null)
			view = getLayoutInflater().inflate(R.layout.list_item_with_tag, null);
		else
			view = getLayoutInflater().inflate(R.layout.list_item, null);

		ImageView imageView = (ImageView) view
				.findViewById(R.id.list_item_image);
		TextView textView = (TextView) view.findViewById(R.id.list_item_text);
		// Keeps the image from taking focus away from the row itself.
		imageView.setFocusable(false);
		if (iconImage == null)
			imageView.setVisibility(View.GONE);
		else
			imageView.setImageDrawable(iconImage);

		textView.setText(itemElement.getName());
		textView.setTextColor(textColor);
		if (description != null) {
			TextView descriptionView = (TextView) view
					.findViewById(R.id.list_item_description);
			descriptionView.setText(description);
			descriptionView.setTextColor(textColor);
		}
		view.setTag(itemElement);

		return view;
	}

	public void setItemViewType(int itemViewType) {
		this.mItemViewType = itemViewType;
	}

	/**
	 * Returns 1 when a title, group or display element has a description and 0 otherwise;
	 * application elements are not inspected, so they always report 0. Example: a group with
	 * description "x" gives 1, an application with one gives 0. Positions at or past getCount()
	 * return 0.
	 */
	@Override
	public int getItemViewType(int position) {
		if (position < getCount()) {
			ItemElement itemElement = getItem(position);
			String description = null;
			if (itemElement instanceof AndroidTitleElement) {
				AndroidTitleElement titleElement = (AndroidTitleElement) itemElement;
				description = titleElement.getDescription();
			} else if (itemElement instanceof AndroidGroupElement) {
				AndroidGroupElement groupElement = (AndroidGroupElement) itemElement;
				description = groupElement.getDescription();
			} else if (itemElement instanceof AndroidDisplayElement) {
				AndroidDisplayElement displayElement = (AndroidDisplayElement) itemElement;
				description = displayElement.getDescription();
			}

			return description != null ? GRID_ITEM_VIEW : LIST_ITEM_VIEW;
		} else {
			return LIST_ITEM_VIEW; 
		}
	}

	/**
	 * Two types, matching the 0 and 1 values above; the adapter view requires every returned type
	 * to be below this count.
	 */
	@Override
	public int getViewTypeCount() {
		return 2; 
	}
}
