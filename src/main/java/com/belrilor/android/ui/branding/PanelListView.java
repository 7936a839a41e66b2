/*
 * Hosts a white, full-size ListView of panel elements inside a LinearLayout. Construction first
 * flattens inline groups into their title elements. It then builds a PanelListAdapter over the
 * result and uses it as both the adapter and the item-click listener. Selection can be set by
 * index and is kept across window focus changes, and releaseAdapter detaches the data.
 */
package com.belrilor.android.ui.branding;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.belrilor.mdp.ui.branding.ItemElement;

import java.util.ArrayList;
import java.util.List;

public class PanelListView extends LinearLayout {

	private Context mContext;
	private ListView panelList;
	private ItemElement[] items;
	private PanelListAdapter panelListAdapter;
	private OnPanelActionListener panelActionListener;
	private PanelController panelController;

	public PanelListView(Context context, ItemElement[] items,
			OnPanelActionListener panelActionListener) {
		this(context, items, null, panelActionListener);
	}

	private PanelListView(Context context, ItemElement[] items,
			AttributeSet attrs, OnPanelActionListener panelActionListener) {
		super(context, attrs);

		mContext = context;
		this.items = items;
		this.panelActionListener = panelActionListener;
		panelController = PanelController.getPanelController();

		init();
	}

	private void init() {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		this.setLayoutParams(params);
		this.setBackgroundColor(Color.WHITE);

		mergeGroupInlineElements();

		this.panelListAdapter = new PanelListAdapter(mContext, items,
				panelActionListener);

		this.panelList = new ListView(mContext);
		this.panelList.setLayoutParams(params);
		this.panelList.setCacheColorHint(Color.TRANSPARENT);
		this.panelList.setBackgroundColor(Color.WHITE);
		this.panelList.setOnItemClickListener(this.panelListAdapter);
		this.panelList.setAdapter(this.panelListAdapter);
		this.addView(this.panelList);

	}

	/**
	 * Replaces each inline-type group that has title elements with those titles, giving each the
	 * group's text color (black when -1). Other items, and inline groups without titles, pass
	 * through unchanged. Every item adds at least one entry, so toArray reuses the original array
	 * when the sizes match and allocates a larger one otherwise. This must run before init builds
	 * the adapter.
	 */
	private void mergeGroupInlineElements() {
		List<ItemElement> listItems = new ArrayList<ItemElement>();
		for (int i = 0; i < this.items.length; i++) {
			ItemElement item = this.items[i];
			if (item instanceof AndroidGroupElement) {
				AndroidGroupElement group = (AndroidGroupElement) item;
				int textColor;
				if (group.getTextColor() != -1) {
					textColor = group.getTextColor();
				} else {
					textColor = Color.BLACK;
				}

				if (group.isInlineType()) {
					AndroidTitleElement[] titleElements = group
							.getAndroidTitleElements();
					if (titleElements != null && titleElements.length > 0) {
						for (AndroidTitleElement title : titleElements) {
							title.setTextColor(textColor);
							listItems.add(title);
						}
					} else {
						listItems.add(group);
					}
				} else {
					listItems.add(item);
				}
			} else {
				listItems.add(item);
			}
		}

		this.items = listItems.toArray(this.items);

	}

	/**
	 * Ignores -1 and any index at or past the adapter's count, and does nothing before init has
	 * created the list.
	 */
	public void setSelectedIndex(int value) {
		if (panelList != null) {
			int count = this.panelList.getAdapter().getCount();
			if (value < count && value != -1) {
				this.panelList.setSelection(value);
			}
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		if (hasWindowFocus && this.panelList != null
				&& this.panelListAdapter != null) {
			// save previous selection
			int position = panelList.getFirstVisiblePosition();
			this.panelList.setAdapter(this.panelListAdapter);
			if (position > 0) {
				this.panelList.setSelection(position);
			} else {
				this.panelList.setSelection(position);
			}
		}
	}

	/**
	 * Clears the adapter's items and detaches the adapter from the list.
	 */
	public void releaseAdapter() {
		if (panelListAdapter != null) {
			panelListAdapter.setItems(null);
		}

		if (panelList != null) {
			panelList.setAdapter(null);
		}
	}
}
