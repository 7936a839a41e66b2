/*
 * Drives the section spinner of a topic view. setTopic loads the section names, getView draws both
 * the closed spinner and its drop-down rows, and onItemSelected opens the chosen section.
 * allSectionNames lists every section of the title, or of the topic when the title has none.
 * availableSectionNames is read at the same positions and holds null where the topic lacks that
 * section, and rows are colored by it. A single-tag topic shows one row, always its first
 * available section name, and setTopic must run before any row is drawn.
 */
package com.belrilor.android.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.belrilor.mdp.art.Reference;
import com.belrilor.mdp.art.Topic;

public class SectionAdapter extends BaseAdapter implements SpinnerAdapter, AdapterView.OnItemSelectedListener
{
	private Activity titleActivity;

	private String[] allSectionNames;
	private String[] availableSectionNames;

	private Topic topic;

	public SectionAdapter(Activity titleActivity)
	{
		this.titleActivity = titleActivity;
	}

	public void setTopic(Topic topic)
	{
		this.topic = topic;
		String[] allSections;
		String[] availableSections;
		allSections = topic.getTitle().getSectionNames();
		// Falls back to the topic's own names when the title lists no sections.
		if (allSections == null || allSections.length == 0)
		{
			allSections = topic.getSectionNames();
		}
		availableSections = topic.getSectionNames();
		allSectionNames = allSections;
		availableSectionNames = availableSections;
		onChanged();
	}

	public int getCount()
	{
		// allSectionNames is checked before topic, so before setTopic the count is 0 without
		// touching the null topic.
		return allSectionNames == null ? 0 : topic.isSingleTagTopic() ? 1 : allSectionNames.length;
	}

	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		return getView(position, convertView, parent, true);
	}

	public Object getItem(int position)
	{
		// For a single-tag topic the position is ignored.
		return topic.isSingleTagTopic() ? availableSectionNames[0] : allSectionNames[position];
	}

	public long getItemId(int position)
	{
		return position;
	}

	public int getItemViewType(int position)
	{
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		return getView(position, convertView, parent, false);
	}
	
	/**
	 * isList is true for drop-down rows, which use the list_item layout, and false for the closed
	 * spinner, which uses sectionlist_item. Recycled views are re-enabled before reuse.
	 */
	public View getView(int position, View convertView, ViewGroup parent, boolean isList)
	{
		if (convertView == null)
		{
			if (!isList)
			{
				convertView = titleActivity.getLayoutInflater().inflate(R.layout.sectionlist_item, null);
			}
			else
			{// Drop-down row
				convertView = titleActivity.getLayoutInflater().inflate(R.layout.list_item, null);
			}
		}
		else
		{
			convertView.setEnabled(true);
		}
		try
		{
			// Any image view in the row layout is removed. A failure is caught and printed so the
			// row still draws.
			ImageView imageView = (ImageView) convertView.findViewById(R.id.list_item_image); 
			if (imageView != null)
			{
				((ViewGroup)convertView).removeView(imageView);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}

		TextView textView = (TextView) convertView.findViewById(R.id.list_item_text);
		textView.setGravity(Gravity.TOP); // Align text to the top

		// Closed spinner text is sky blue when its section is available or the topic is
		// single-tag. A drop-down row for a missing section is white when selected and light gray
		// otherwise, and everything else is black. For example, drop-down position 2 with
		// availableSectionNames[2] null and another row selected is light gray.
		if (!isList && (availableSectionNames[position] != null || topic.isSingleTagTopic()))
		{// Not a list (just a spinner) and current position is available
			textView.setTextColor(titleActivity.getApplicationContext().getResources()
					.getColor(R.color.skyblue));
		}
		else if (!topic.isSingleTagTopic() && isList && availableSectionNames[position] == null)
		{// not a single topic tag and it is a list and topic section is null
			if (isList && position == getSelectedPosition())
			{
				textView.setTextColor(Color.WHITE);
			}
			else
			{
				textView.setTextColor(Color.LTGRAY);
			}
		}
		else
		{
			textView.setTextColor(Color.BLACK);
		}

		if (topic.isSingleTagTopic())
		{
			textView.setText(availableSectionNames[0]);
		}
		else
		{
			textView.setText(allSectionNames[position]);
		}

		if (isList && position == getSelectedPosition())
		{
			// 0x33000000 is black at alpha 0x33 and marks the selected drop-down row; other rows
			// are reset so recycled views lose the mark.
			convertView.setBackgroundColor(0x33000000);
		}
		else
		{
			convertView.setBackgroundColor(Color.TRANSPARENT);
		}
		// onItemSelected reads this position back from the tag.
		convertView.setTag(new Integer(position));

		return convertView;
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
		return topic == null ? true : topic.isSingleTagTopic();
		
	}

	public void onItemSelected(AdapterView adapterView, View view, int position, long id)
	{
		Object tag = view.getTag();
		if ((tag instanceof Integer))
		{
			int ordinal = ((Integer) tag).intValue();
			// Reselecting the current section does nothing, so the reference is not shown again.
			if (ordinal != getSelectedPosition())
			{
				setSelectedPosition(ordinal);
				Reference reference = topic.getReference();
				reference = reference.adjustFor(ordinal);
				Controller controller = Controller.getController();
				if(!topic.isSingleTagTopic())
				{
					// The last section is remembered per document id, and only for multi-tag
					// topics.
					controller.getApplicationState().setIntValue(topic.getTitle().getDocumentId(),
						"lastSection", ordinal);
				}
				Controller.getController().showReference(reference);
			}
		}
	}

	public void onNothingSelected(AdapterView adapterView)
	{
	}
}
