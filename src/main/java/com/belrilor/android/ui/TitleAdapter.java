/*
 * Supplies the rows of a spinner for one title: one row per visible index that is not a special
 * search index, plus a last row for a table-of-contents entry when the title has a TOC. setTitle
 * rebuilds the index list and restarts at the TOC root, setTocLevel moves to another entry, and
 * both call onChanged after a change. The closed spinner draws its TOC row from the current entry,
 * while the drop-down always draws it from the root entry. A selection reads the tag that getView
 * put on the row and hands that entry or index to the Controller.
 */
package com.belrilor.android.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.belrilor.mdp.art.Index;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TocEntry;
import com.belrilor.mdp.util.TypeConversions;

import java.util.ArrayList;

public class TitleAdapter extends BaseAdapter implements SpinnerAdapter,
		AdapterView.OnItemSelectedListener {

	private ArtActivity titleActivity;
	private Title title;
	private TocEntry rootEntry;
	/**
	 * Current TOC level drawn in the closed spinner; it equals rootEntry until setTocLevel picks
	 * another entry.
	 */
	private TocEntry tocEntry;
	/**
	 * Index rows in display order; a position in this list is the adapter position.
	 */
	private ArrayList<Index> visibleIndex = new ArrayList<Index>();
	
	public TitleAdapter(ArtActivity activity, Title title) {
		titleActivity = activity;
		setTitle(title);
	}
	
	/**
	 * Passing the title already held does nothing, and a null title is stored without clearing the
	 * list. A new title restarts the TOC at its root before the visible indexes are collected.
	 */
	public void setTitle(Title title) {
		if (title == null) {
			this.title = title;
		} else if (this.title != title) {
			this.title = title;
			visibleIndex.clear();
			if (title.hasToc()) {
				rootEntry = title.getToc().getRoot();
				tocEntry = rootEntry;
			}
			int n = title.getIndexCount();
			for (int i = 0; i < n; i++) {
				Index index = title.getIndex(i);
				if (index.isVisible() && !index.isSpecialSearchIndex()) {
					visibleIndex.add(index);
				}
			}
			onChanged();
		}
	}
	
	public void setTocLevel(TocEntry entry) {
		if (this.tocEntry != entry) {
			// setTitle must run first because a title change resets tocEntry to the root; the
			// assignment after it keeps the requested entry.
			setTitle(entry.getToc().getTitle());
			this.tocEntry = entry;
			onChanged();
		}
	}
	
	public TocEntry getTocLevel() {
		return tocEntry;
	}

	/**
	 * Matches by ordinal and document id rather than identity, so a separate but equal Index still
	 * finds its row; returns -1 for null or no match.
	 */
	public int getIndexPosition(Index index) {
		if (index != null) {
			for (int i = 0, n = getIndexCount(); i < n; i++) {
				Index tempIndex = visibleIndex.get(i);
				if (tempIndex != null) {
					if ((tempIndex.getOrdinal() == index.getOrdinal()) && tempIndex.getTitle().getDocumentId().equals(index.getTitle().getDocumentId())) {
						return i;
					}
				}
			}
		}
		return -1;
	}
	
	public int getIndexCount() {
		return visibleIndex.size();
	}
	
	public int getCount() {
		// For example, three visible indexes in a title with a TOC give four rows, and position 3
		// is the TOC row.
		return title.hasToc()?getIndexCount()+1:getIndexCount();
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent, rootEntry, true);
	}

	@Override
	public Object getItem(int position) {
		return position == getIndexCount() ? title.getToc() : title.getIndex(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		return position == getIndexCount() ? 1 : 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getView(position, convertView, parent, tocEntry, false);
	}
	
	public View getView(int position, View convertView, ViewGroup parent, TocEntry tocEntry, boolean isList) {
		View viewItem = convertView;
		if (viewItem == null) {
			if(!isList)
				viewItem = titleActivity.getLayoutInflater()
						.inflate(R.layout.sectionlist_item, null);
			else
				viewItem = titleActivity.getLayoutInflater()
				.inflate(R.layout.list_item, null);
		}
		// Any image view in the row is removed, which casts the row root to ViewGroup; a failure
		// is printed and the row is still filled.
		try {
			ImageView v = (ImageView)viewItem.findViewById(R.id.list_item_image);
			if (v != null)
				((ViewGroup)viewItem).removeView(v);
		} catch (Exception e) {
			e.printStackTrace();
		}
		TextView textView = (TextView)viewItem.findViewById(R.id.list_item_text);
		textView.setTextColor(Color.BLACK);
		int drawableId = R.drawable.multitopic;
		boolean showTocName = false;
		String name;
		if (position == getIndexCount() && (title.hasToc())) {
				showTocName = true;
				name = tocEntry.getDisplayName();
				drawableId = R.drawable.node;
				// onItemSelected reads this tag to decide what to open.
				viewItem.setTag(tocEntry);
		} else {
			Index index = visibleIndex.get(position);
			name = index.getDisplayName();
			drawableId = R.drawable.multitopic;
			viewItem.setTag(index);
		}
		// Closed-spinner index labels get the title name, so index "Glossary" in title "Atlas"
		// reads "Glossary ( Atlas )". The root TOC row gets the same suffix unless attribute 35,
		// read as a boolean, is true, in which case only the entry name shows.
		if (!isList) {
			boolean showLevelsAsHeaders = TypeConversions.stringToBoolean(title.getAttribute(35));
			if (showTocName) {
				if (tocEntry == rootEntry && !showLevelsAsHeaders) {
					name = name + " ( " + title.getDisplayName() + " )";
				}
				else if (showLevelsAsHeaders) {
					name = tocEntry.getDisplayName();
				} 
				else
					name = name + "";
				
			} else {
				name = name + " ( " + title.getDisplayName() + " )";
			}
		
			textView.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);
			textView.setTextColor(Color.WHITE);
	   } else {
		   textView.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);
		   textView.setTextColor(Color.BLACK);
	   }
	   textView.setText(name);   
	   // Only the drop-down row at the stored selected position gets the translucent dark
	   // background; every other row is reset to transparent, which matters for recycled views.
	   if(isList && position == getSelectedPosition())
		   viewItem.setBackgroundColor(0x33000000);
	    else
		   viewItem.setBackgroundColor(0x00000000);
		
		return viewItem;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	public boolean hasStableIds() {
		return true;
	}

	@Override
	public boolean isEmpty() {
		return getCount() == 0;
	}

	@Override
	public void onItemSelected(AdapterView<?> adapter, View selectedView, int position, long id) {
		// Reselecting the stored position does nothing, so repeated callbacks for one row do not
		// navigate again.
		if (getSelectedPosition() != position) {
			setSelectedPosition(position);
		Object object = selectedView.getTag();
			if (object instanceof TocEntry) {
                TocEntry entry = (TocEntry)object;
                if (entry == rootEntry) {
                    Controller.getController().showToc(title.getToc());
                }
                else {
                    Controller.getController().showTocLevel(entry);
                }
			} else if (object instanceof Index) {
                // The index is opened with a bundle whose "launch" flag is true.
                Bundle savedInstanceState = new Bundle();
                savedInstanceState.putBoolean("launch", true);
                Controller.getController().showIndex((Index)object, savedInstanceState);
			}
	  }
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

}
