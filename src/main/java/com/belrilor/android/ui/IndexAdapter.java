package com.belrilor.android.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belrilor.mdp.art.Index;
import com.belrilor.mdp.art.IndexEntry;
import com.belrilor.mdp.art.Reference;
import com.belrilor.mdp.tracking.TrackContainer;

/**
 * The index adapter for an index display. The index adapter is only
 * responsible for getting items for display from the Index.
 */
public class IndexAdapter extends BaseAdapter implements ListAdapter,
		AdapterView.OnItemClickListener, TextWatcher {

	// Fields
	protected IndexActivity indexActivity;
	protected Index index;

	// Constructor
	public IndexAdapter(IndexActivity titleActivity, Index index) {

		indexActivity = titleActivity;
		this.index = index;
	}

	// Set and get methods
	public void setIndex(Index index) {

		// Reassigning the same index does nothing, so the selection survives. A different index
		// clears the selection before the list is told to refresh.
		if (this.index != index) {
			this.index = index;
			setSelectedPosition(-1);
			onChanged();
		}
	}

	public Index getIndex() {

		return index;
	}

	// Adapter methods
	public int getCount() {

		// A null index reads as an empty list rather than throwing.
		return index == null ? 0 : index.getCount();
	}

	public Object getItem(int itemPos) {

		// Unlike getCount, this assumes a non-null index. The list only calls it for positions
		// below getCount.
		return index.getEntry(itemPos);
	}

	public long getItemId(int itemPos) {
		// Positions double as ids. Stable ids hold only while the index itself is unchanged, and
		// setIndex clears the selection when it changes.
		return itemPos;
	}

	public boolean hasStableIds() {
		return true;
	}

	/**
	 * Get the view for an item.
	 */
	public View getView(int itemPos, View convertView, ViewGroup parent) {

		// Do not update views while closing
		if (parent instanceof IndexListView) {

			IndexListView indexListView = (IndexListView) parent;
			// While the list is closing, the recycled view comes back untouched, and it may be
			// null.
			if (indexListView.isClosing()) {
				return convertView;
			}
		}

		// Create a topic or multi-topic list item with appropriate icon
		if (convertView == null) {
			convertView = indexActivity.getLayoutInflater().inflate(
					R.layout.notification_list_item_with_extra, null);
		}
		ImageView imageView = (ImageView) convertView
				.findViewById(R.id.list_item_image);
		TextView textView = (TextView) convertView
				.findViewById(R.id.list_item_text);
		imageView.setFocusable(false);

		ImageButton ntfButton = (ImageButton) convertView
				.findViewById(R.id.list_item_extra);
		ntfButton.setFocusable(false);

		IndexEntry indexEntry = index.getEntry(itemPos);
		textView.setText(indexEntry.getDisplayName());
		// Both branches use the same icon. Only multi-reference entries get the dropdown drawable
		// on the right.
		if (indexEntry.hasSingleReference()) {
			imageView.setImageResource(R.drawable.new_topic);
			textView
					.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}
		else {
			imageView.setImageResource(R.drawable.new_topic);
			textView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
					R.drawable.new_multitopic_dropdown, 0);
		}

		if (indexEntry.hasNotifications()) {
			ntfButton.setImageDrawable(parent.getResources().getDrawable(
					R.drawable.notification_flag));
			ntfButton.setVisibility(View.VISIBLE);
		}
		else {
			// GONE rather than INVISIBLE, so recycled rows without notifications do not keep the
			// flag's space.
			ntfButton.setVisibility(View.GONE);
		}

		// Select (remember this when scrolling because we can't rely on
		// the select method to highlight the selected item)
		if (itemPos == getSelectedPosition()) {
			convertView.setBackgroundColor(0x33FFFFFF); // white with alpha
		}
		else {
			// The background must be reset on every call, or a recycled row would keep the
			// highlight of an earlier position.
			convertView.setBackgroundColor(0x00000000);
		}

		// onItemClick reads the entry back from this tag instead of looking the position up again.
		convertView.setTag(indexEntry);
		return convertView;
	}

	public int getItemViewType(int itemPos) {

		return 0;
	}

	public int getViewTypeCount() {

		return 1;
	}

	public boolean isEmpty() {

		return index == null ? true : index.getCount() == 0;
	}

	public boolean areAllItemsEnabled() {

		return true;
	}

	public boolean isEnabled(int itemPos) {
		return true;
	}

	/**
	 * Handle item clicks.
	 */
	public void onItemClick(AdapterView list, View view, int position, long id) {

		// Record the new position
		setSelectedPosition(position);

		Object tag = view.getTag();
		// Clicks are expected only on views produced by getView, which always tags them with an
		// IndexEntry.
		IndexEntry entry = (IndexEntry) tag;

		// If single reference, then select it
		// else select all the references
		if (entry.hasSingleReference()) {

			Controller controller = Controller.getController();
			Reference ref = entry.getSingleReference();
			if (entry.hasNotifications()) {
				// The entry's notifications are copied onto the reference before it is shown, so
				// the topic view can see them.
				ref.setNotifications(entry.getNotifications());
			}
			// Tracking is recorded before the reference is shown.
			TrackContainer.invokeEntry(index, indexActivity.getSearch(), entry, ref);
			controller.showReference(ref, indexActivity);
		} else {
			indexActivity.showMultiTarget(entry);
		}
	}

	// Implementation of TextWatcher interface
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	/**
	 * Force the selection when text is typed.
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Typing during close, or with no index, is ignored. Whatever ordinalOf returns for the
		// typed prefix is passed straight to selectEntry.
		if (!indexActivity.isClosing && index != null) {
			int ordinal = index.ordinalOf(s.toString());
			indexActivity.selectEntry(ordinal);
		}
	}

	public void afterTextChanged(Editable s) {
	}
}
