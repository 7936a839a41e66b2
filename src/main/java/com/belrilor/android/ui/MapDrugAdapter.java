/*
 * Feeds the list of interacting drugs on the drug map screen and reacts to both row clicks and
 * typing in the search field. Each row shows the drug name and a significance button styled from
 * the activity's drawable array, and the selected row is tinted. Row clicks open a single
 * reference through the controller or ask the activity for a reference chooser. Text changes look
 * up a matching ordinal and move the selection through the activity.
 */
package com.belrilor.android.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belrilor.mdp.art.Data;
import com.belrilor.mdp.art.Index;
import com.belrilor.mdp.art.IndexEntry;
import com.belrilor.mdp.art.InteractingDrugEntry;
import com.belrilor.mdp.art.Reference;

public class MapDrugAdapter
		extends
			BaseAdapter
		implements
			ListAdapter,
			AdapterView.OnItemClickListener,
			TextWatcher
{
	private MapDrugActivity mapDrugActivity;
	private InteractingDrugEntry[] entries;
	private com.belrilor.mdp.art.Index index;
	private int ordinal;

	public MapDrugAdapter(MapDrugActivity titleActivity,
			com.belrilor.mdp.art.Index index, InteractingDrugEntry[] entries, int ordinal)
	{
		this.mapDrugActivity = titleActivity;
		this.index = index;
		this.entries = entries;
		this.ordinal = ordinal;
	}

	public void setIndex(com.belrilor.mdp.art.Index index)
	{
		this.index = index;
	}

	public com.belrilor.mdp.art.Index getIndex()
	{
		return index;
	}
	
	public void setInteractingDrugEntries(InteractingDrugEntry[] interactingDrugEntries)
	{
		this.entries = interactingDrugEntries;
		onInvalidated();
	}

	public boolean areAllItemsEnabled()
	{
		return true;
	}

	public int getCount()
	{
		// A null entry array counts as zero rows, which is the state before the activity loads an
		// index.
		return entries == null ? 0 : entries.length;
	}

	public Object getItem(final int itemPos)
	{
		return entries[itemPos];
	}

	public long getItemId(final int itemPos)
	{
		return itemPos;
	}

	public int getItemViewType(final int itemPos)
	{
		return 0;
	}

	public View getView(final int itemPos, View view, ViewGroup parent)
	{
		// Captured so the button's click listener can mark this row selected.
		final int itemPosition = itemPos;
		if (view == null)
		{
			view = mapDrugActivity.getLayoutInflater().inflate(R.layout.mapdrug_item, null);
		}
		final InteractingDrugEntry entry = entries[itemPos];
		int significance = entry.getLowestSignificance();
		final Button significanceButton = (Button)view.findViewById(R.id.significance);
		// The button is made non-focusable so the list row itself can still take focus and item
		// clicks.
		significanceButton.setFocusable(false);
		// Levels outside 0 to 5 get slot 0's drawable while the button still shows the raw number,
		// e.g. level 7 shows "7" on slot 0's background.
		if (significance >= 0 && significance <= 5)
		{
			significanceButton.setBackgroundDrawable(mapDrugActivity.significanceDrawable[significance]);
		}
		else
		{
			significanceButton.setBackgroundDrawable(mapDrugActivity.significanceDrawable[0]);
		}
		significanceButton.setText("" + significance);
		significanceButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// A button click marks this row selected and opens the interaction info for its
				// entry.
				onInvalidated();
				setSelectedPosition(itemPosition);
				mapDrugActivity.showInfo(entry);
			}
		});

		final TextView tv = (TextView)view.findViewById(R.id.list_item_text);
		tv.setText(entry.getDisplayName());
		tv.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
		// The selected row gets a translucent white background (alpha 0x33) and every other row is
		// reset to transparent, which recycled views need to drop an old highlight.
		if (itemPos == getSelectedPosition())
		{
			view.setBackgroundColor(0x33FFFFFF);
		}
		else
		{
			view.setBackgroundColor(0x0);
		}
		view.setTag(entry);
		return view;
	}

	public int getViewTypeCount()
	{
		return 1;
	}

	public boolean hasStableIds()
	{
		return true;
	}

	public boolean isEmpty()
	{
		return false;
	}

	public boolean isEnabled(int itemPos)
	{
		return true;
	}

	/**
	 * The row tag is used as an IndexEntry: with one reference it opens that reference directly
	 * through the controller, otherwise the activity shows a dialog to choose among its
	 * references.
	 */
	public void onItemClick(AdapterView parent, View view, int position,
			long id)
	{
		setSelectedPosition(position);
		final Object tag = view.getTag();
		final com.belrilor.mdp.art.IndexEntry ie = (com.belrilor.mdp.art.IndexEntry)tag;
		if (ie.hasSingleReference())
		{
			Controller controller = Controller.getController();
			Reference reference = ie.getSingleReference();
			setSelectedPosition(position);
			controller.showReference(reference, mapDrugActivity);
		}
		else
		{
			mapDrugActivity.showMultiTarget(ie);
		}
	}

	public void afterTextChanged(Editable s)
	{
	}

	public void beforeTextChanged(CharSequence s, int start, int count,
			int after)
	{
	}

	/**
	 * Each edit looks up the typed text's ordinal among the current entries and selects it;
	 * skipped while the activity is closing or before an index has been set.
	 */
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		if (!mapDrugActivity.isClosing && index != null)
		{
			int ordinal = Data.ordinalOf(s.toString(), entries);
			mapDrugActivity.selectEntry(ordinal);
		}
	}

}
