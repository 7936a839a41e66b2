package com.belrilor.android.ui;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * One list made of named sections: each section is a header row (its name) followed by the rows
 * of its own adapter. Header rows are not clickable. A change reported by any section adapter
 * refreshes the whole list.
 */
public class MedAlertSectionListAdapter extends android.widget.BaseAdapter
{
	private static final int TYPE_SECTION_HEADER = 0;

	private Context context;
	private List<String> sectionNames = new ArrayList<String>();
	private List<Adapter> sections = new ArrayList<Adapter>();
	private int selectedPosition = -1;

	private DataSetObserver sectionObserver = new DataSetObserver()
	{
		public void onChanged()
		{
			notifyDataSetChanged();
		}

		public void onInvalidated()
		{
			notifyDataSetInvalidated();
		}
	};

	public MedAlertSectionListAdapter(Context context)
	{
		this.context = context;
	}

	/**
	 * Sections are listed in the order they are added.
	 */
	public void addSection(String name, Adapter adapter)
	{
		sectionNames.add(name);
		sections.add(adapter);
		adapter.registerDataSetObserver(sectionObserver);
		notifyDataSetChanged();
	}

	/**
	 * The adapter of the named section, or null when there is no such section.
	 */
	public Adapter getSection(String name)
	{
		int index = sectionNames.indexOf(name);
		return index >= 0 ? sections.get(index) : null;
	}

	public int getSelectedPosition()
	{
		return selectedPosition;
	}

	/**
	 * Highlights the row at the given list position; the highlight is drawn by the section
	 * adapter that owns the row, and every other section's highlight is cleared.
	 */
	public void setSelectedPosition(int position)
	{
		selectedPosition = position;
		int start = 0;
		for (int i = 0; i < sections.size(); i++)
		{
			Adapter adapter = sections.get(i);
			// Each section takes its item count plus one header row. E.g. sections of 2 and 3
			// items: positions 0 and 3 are headers, and position 4 is local index 0 of the second
			// section.
			int size = adapter.getCount() + 1;
			// Only MedAlertListAdapter sections can draw a highlight; other sections are skipped
			// but still move start on.
			if (adapter instanceof MedAlertListAdapter)
			{
				int local = position - start - 1;
				// position > start leaves out the header row, so a header position clears every
				// highlight.
				boolean inSection = position > start && position < start + size;
				((MedAlertListAdapter) adapter).setHighLightIndex(inSection ? local : -1);
			}
			start += size;
		}
		notifyDataSetChanged();
	}

	public int getCount()
	{
		int total = 0;
		for (Adapter adapter : sections)
		{
			total += adapter.getCount() + 1;
		}
		return total;
	}

	/**
	 * The section name for a header row, otherwise the section adapter's item.
	 */
	public Object getItem(int position)
	{
		for (int i = 0; i < sections.size(); i++)
		{
			Adapter adapter = sections.get(i);
			int size = adapter.getCount() + 1;
			if (position == 0)
			{
				return sectionNames.get(i);
			}
			if (position < size)
			{
				return adapter.getItem(position - 1);
			}
			position -= size;
		}
		return null;
	}

	public long getItemId(int position)
	{
		// Ids are the list positions, so they change whenever a section grows or shrinks.
		return position;
	}

	/**
	 * Type 0 is a header; each section's own types follow, offset so no two sections share a
	 * type number.
	 */
	public int getViewTypeCount()
	{
		// E.g. sections with 1 and 2 view types give type 0 for headers, 1 for the first section,
		// 2 and 3 for the second, and a count of 4.
		int total = 1;
		for (Adapter adapter : sections)
		{
			total += adapter.getViewTypeCount();
		}
		return total;
	}

	public int getItemViewType(int position)
	{
		int type = 1;
		for (int i = 0; i < sections.size(); i++)
		{
			Adapter adapter = sections.get(i);
			int size = adapter.getCount() + 1;
			if (position == 0)
			{
				return TYPE_SECTION_HEADER;
			}
			if (position < size)
			{
				return type + adapter.getItemViewType(position - 1);
			}
			position -= size;
			type += adapter.getViewTypeCount();
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}

	public boolean areAllItemsEnabled()
	{
		return false;
	}

	public boolean isEnabled(int position)
	{
		return getItemViewType(position) != TYPE_SECTION_HEADER;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		for (int i = 0; i < sections.size(); i++)
		{
			Adapter adapter = sections.get(i);
			int size = adapter.getCount() + 1;
			if (position == 0)
			{
				// The list recycles views by type, so a convertView passed at a header position
				// always comes from a header row.
				if (convertView == null)
				{
					LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.list_header, parent, false);
				}
				TextView header = (TextView) convertView.findViewById(R.id.list_header_title);
				header.setText(sectionNames.get(i));
				return convertView;
			}
			if (position < size)
			{
				// The convertView here carries this section's offset type, so it was made by this
				// same adapter.
				return adapter.getView(position - 1, convertView, parent);
			}
			position -= size;
		}
		return null;
	}
}
