/*
 * Supplies list rows for med alert items, each with an icon, text, optional description line and
 * optional delete button, and tints the row at the highlight index. Rows come in two view types,
 * with or without a description, so recycled views match the item's layout kind. deleteItem and
 * setItems replace the item array and call onChanged so the list redraws.
 */
package com.belrilor.android.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belrilor.android.ui.home.MedAlertListItem;
import com.belrilor.mdp.art.DataSource;

public class MedAlertListAdapter extends ArrayAdapter implements ListAdapter {

	private MedAlertListItem[] items;

	private Context context;

	/**
	 * Position of the highlighted row; -1, the start value, matches no position.
	 */
	private int indexPos = -1;

	/**
	 * -1 in either colour field means the layout's own colour is kept.
	 */
	private int textColor = -1;
	
	private int descriptionColor = -1;


	public MedAlertListAdapter(Context context, MedAlertListItem[] items,
			int textColor, int descriptionColor) {
		super(items);
		this.context = context;
		this.items = items;
		this.textColor = textColor;
		this.descriptionColor = descriptionColor;
	}

	public void setItems(MedAlertListItem[] items) {
		super.setItems(items);
		this.items = items;
		onChanged();
	}
	
	public void setHighLightIndex(int index) {
		this.indexPos = index;
	}


	/**
	 * Items are matched by identity and only the first match is removed. For 4 items with a match
	 * at 1, the first copy moves item 0 and the second moves items 2 and 3 into positions 1 and 2
	 * of a 3-slot array.
	 */
	public void deleteItem(MedAlertListItem item) {
		for (int i = 0; i < items.length; i++) {
			if (!(items[i] == item)) {
				continue;
			}
			int newSize = items.length - 1;
			MedAlertListItem[] newItems = new MedAlertListItem[newSize];
			System.arraycopy(items, 0, newItems, 0, i);
			System.arraycopy(items, i + 1, newItems, i, newSize - i);
			items = newItems;
			onChanged();
			break;
		}
	}
	
	@Override
	public int getItemViewType(int position) {
		MedAlertListItem item = items[position];
		// Type 1 for rows with a description and 0 otherwise, within the count of 2 from
		// getViewTypeCount.
		return item.hasDescription() ? 1 : 0;
	}
	
	public View getView(final int position, View convertView, ViewGroup parent) {
		final MedAlertListItem item = items[position];
			
		// A recycled view is reused only when its id equals the row layout's resource id; any
		// other view is replaced by a fresh inflation.
		if (convertView == null || (convertView.getId() != R.layout.list_item_with_tag_deletable)) {
			convertView = View.inflate(context, R.layout.list_item_with_tag_deletable, null);
		}		
		
		ImageView im = (ImageView)convertView.findViewById(R.id.list_item_image);
		TextView tv = (TextView)convertView.findViewById(R.id.list_item_text);
		ImageView deleteImage = (ImageView) convertView.findViewById(R.id.delete);
		
		// The delete listener is set on every bind because recycled rows may carry a listener for
		// another item.
		if (item.canDeletable()) {
			deleteImage.setVisibility(View.VISIBLE);
			deleteImage.setFocusable(false);
			deleteImage.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					item.delete();
				}
				
			});
		} else {
			deleteImage.setVisibility(View.GONE);
		}
		im.setFocusable(false);
		if (textColor != -1) {
			im.setSelected(false);
			im.setFocusableInTouchMode(false);
		}
		Drawable d = item.getDrawable();
		if (d != null) {
			im.setImageDrawable(d);
		} else {
			im.setImageResource(R.drawable.point_plain);
		}
		
		// Read alerts always show the plain point, replacing whatever drawable the item supplied.
		if (item.getMedAlertItem().isRead()) {
			im.setImageResource(R.drawable.point_plain);
		}
		tv.setText(item.getText());
		tv.setMaxLines(2);
		// Ellipsizing is skipped when the device OS version string is "1.5".
		if (!(DataSource.getInstance().getDeviceOSVersion()).trim().equals("1.5")) {
			tv.setEllipsize(TextUtils.TruncateAt.END);
		}
		if (textColor != -1) {
			tv.setTextColor(textColor);
		}
		
		if (item.hasDescription()) {
			TextView tvDescription = (TextView)convertView.findViewById(R.id.list_item_description);
			tvDescription.setText(item.getDescription());
			if (descriptionColor != -1) {
				tvDescription.setTextColor(descriptionColor);
				tvDescription.setMaxLines(1);
			}
		}
		
		// Non-highlighted rows are reset to transparent so a recycled view does not keep another
		// row's translucent highlight.
		if (position == indexPos) {
			convertView.setBackgroundColor(0x33ED9121);
		} else {
			convertView.setBackgroundColor(0x00000000);			
		}	
		
		convertView.setTag(item);

		return convertView;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}
	
}
