/*
 * Action menu for one download-list row. It offers expand or collapse only for expandable rows,
 * include or exclude always, and hide only when allowed, with each action represented by a
 * sentinel object in items. getView draws each action with either a check box or an icon.
 * onItemClick applies the chosen action through the adapter, rebuilds the list with onChanged, and
 * dismisses the dialog.
 */
package com.belrilor.android.install;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrilor.android.ui.ArrayDialog;
import com.belrilor.android.ui.R;

import java.util.Vector;

public class DownloadListAdapterDialog
	extends ArrayDialog 
{
	private DownloadListAdapter adapter;
	private DownloadListItemWrapper itemWrapper;
	
	/**
	 * The sentinels are compared by identity to tell which action a row holds.
	 */
	private Object expand = new Object();
	private Object include = new Object();
	private Object hide = new Object();	
	private Vector items = new Vector();

	public DownloadListAdapterDialog(Activity activity, DownloadListAdapter adapter, DownloadListItemWrapper itemWrapper, boolean canHide) {
		// The rows come from the overridden getCount, getItem and getView below, which read items
		// rather than the string array given to super.
		super(activity, (itemWrapper).getProductName(), new String[]{"One", "Two", "Three"});
		this.adapter = adapter;
		this.itemWrapper = itemWrapper;		
		// Actions are listed in order: expand, include, hide.
		if (itemWrapper.isExpandable()) {
			items.addElement(expand);
		}
		items.addElement(include);
		if (canHide) {
			items.addElement(hide);			
		}
	}
	
	// Overriding methods from ArrayDialog
	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.elementAt(position);
	}
	
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		if (convertView == null) {
			convertView = getActivity().getLayoutInflater().inflate(R.layout.list_item, null);
			
			// A CheckBox with id check is inserted at index 0 of a newly inflated row, so a
			// recycled row finds it again by id.
			CheckBox checkBox = new CheckBox(viewGroup.getContext());
			checkBox.setId(R.id.check);
			((ViewGroup)convertView).addView(checkBox, 0);			
		}
		
		ImageView imageView = (ImageView)convertView.findViewById(R.id.list_item_image);	 
		TextView textView = (TextView)convertView.findViewById(R.id.list_item_text);
		CheckBox checkBox = (CheckBox)convertView.findViewById(R.id.check);
		imageView.setFocusable(false);
		checkBox.setFocusable(false);		

		Object item = getItem(position);
		if (item == include) {
			imageView.setVisibility(View.GONE);
			checkBox.setVisibility(View.VISIBLE);
			checkBox.setChecked(itemWrapper.isIncluded());
			if (itemWrapper.isIncluded()) {
				textView.setText("Exclude During Download");
			} else {
				textView.setText("Include During Download");
			}
		} else if (item == hide) {			
			// The hide icon's minimum size is set to the check box's size plus padding, to line
			// its text up with the include row.
			imageView.setMinimumWidth(checkBox.getWidth() + checkBox.getPaddingLeft() + checkBox.getPaddingRight());
			imageView.setMinimumHeight(checkBox.getHeight() + checkBox.getPaddingTop() + checkBox.getPaddingBottom());
			imageView.setVisibility(View.VISIBLE);
			checkBox.setVisibility(View.GONE);
			imageView.setImageResource(R.drawable.tools_uninstall);
			imageView.setBackgroundResource(R.drawable.transparant); 
			textView.setText("Hide Download");			
		} else if (item == expand) {			
			// The expand icon uses the check box size without padding.
			imageView.setMinimumWidth(checkBox.getWidth());
			imageView.setMinimumHeight(checkBox.getHeight());
			imageView.setVisibility(View.VISIBLE);
			checkBox.setVisibility(View.GONE);
			if (itemWrapper.isExpanded()) {
				imageView.setImageResource(R.drawable.down);
				textView.setText("Collapse Download Group");
			} else {
				imageView.setImageResource(R.drawable.forward);
				textView.setText("Expand Download Group");
			}
			imageView.setBackgroundResource(R.drawable.transparant); 
		}
		
		return convertView;		
	}

	public void onItemClick(AdapterView adapterView, View view, int position, long id) {		
		Object object = getItem(position);
		if (object == include) {
			// Include is toggled on the wrapper directly. Every action is followed by onChanged,
			// so the adapter list is rebuilt even after setHidden starts its own refresh.
			itemWrapper.setIncluded(!itemWrapper.isIncluded());
		} else if (object == hide) {
			adapter.setHidden(itemWrapper, true);			
		} else if (object == expand) {
			adapter.setExpanded(itemWrapper, !itemWrapper.isExpanded());
		}
		adapter.onChanged();
		dismiss();
	}
}
