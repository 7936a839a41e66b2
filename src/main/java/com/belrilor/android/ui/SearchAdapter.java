/*
 * Backs the search results list. Results are appended one at a time through addSearchResult, and
 * each row is drawn from its SmartSearchResult. A click either opens the entry's single reference
 * or hands the result to the activity's multi-target chooser. Each drawn row stores its result as
 * the view tag, and onItemClick reads that tag back, so a row drawn for a result without an index
 * entry has a null tag and does nothing when clicked. As the text watcher, it also restarts the
 * activity's search after every edit of the query field.
 */
package com.belrilor.android.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.belrilor.mdp.art.IndexEntry;
import com.belrilor.mdp.art.Reference;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.tracking.TrackSearch;

import java.util.ArrayList;
import java.util.Timer;

public class SearchAdapter extends BaseAdapter implements ListAdapter, AdapterView.OnItemClickListener, TextWatcher
{
	private SearchActivity searchActivity;
	private boolean isLaunchFromHomeSearch;
	private ArrayList list;
	private Timer timer;
	
	public SearchAdapter(SearchActivity searchActivity, boolean isLaunchFromHomeSearch)
	{
		this.searchActivity = searchActivity;
		this.isLaunchFromHomeSearch = isLaunchFromHomeSearch;
		list = new ArrayList();
		timer = new Timer();
	}
	
	public void clear()
	{
		// Both mutators call onChanged right after changing the list, so any new code that changes
		// list should make the same call.
		list.clear();
		onChanged();
	}
	
	public void addSearchResult(SmartSearchResult searchResult)
	{
		list.add(searchResult);
		onChanged();
	}
	
	public int getCount()
	{
		return list.size();
	}

	public Object getItem(int itemPos)
	{
		return list.get(itemPos);
	}

	public long getItemId(int itemPos)
	{
		return itemPos;
	}

	public boolean hasStableIds()
	{
		return true;
	}
	
	public View getView(int itemPos, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			// Inflated with no parent. Recycled views always share this layout because
			// getViewTypeCount is 1.
			convertView = searchActivity.getLayoutInflater().inflate(R.layout.notification_list_item_with_tag, null);
		}
		ImageView imageView = (ImageView) convertView.findViewById(R.id.list_item_image); 
		TextView textView = (TextView) convertView.findViewById(R.id.list_item_text);
		TextView descriptionView = (TextView) convertView.findViewById(R.id.list_item_description);
		ImageView notificationImageView = (ImageView) convertView.findViewById(R.id.list_item_notification);
		// The two images are made non-focusable so they do not take focus away from the row
		// itself.
		imageView.setFocusable(false);
		notificationImageView.setFocusable(false);
		
		SmartSearchResult searchResult = (SmartSearchResult) list.get(itemPos);
		IndexEntry indexEntry = searchResult.getIndexEntry();
        
        // A result with no index entry is drawn as the "No matches" placeholder, and its null tag
        // makes onItemClick ignore it.
        if (indexEntry == null)
        {
        	textView.setText("No matches");
			descriptionView.setVisibility(View.GONE);
			imageView.setVisibility(View.INVISIBLE);
			convertView.setTag(null);
        }
        else
        {
			textView.setText(indexEntry.getDisplayName());
			descriptionView.setText(searchResult.getTitle().getDisplayName());
			descriptionView.setVisibility(View.VISIBLE);
			imageView.setVisibility(View.VISIBLE);
			
			// Both branches show the same image and differ only in the right-hand drawable, which
			// marks entries with more than one reference; those entries open the multi-target
			// chooser on click. Passing all zeros in the single case also clears an arrow left on
			// a recycled view.
			if (indexEntry.hasSingleReference())
			{
				imageView.setImageResource(R.drawable.new_topic);
				textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			}
			else
			{
				imageView.setImageResource(R.drawable.new_topic);
				textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.new_multitopic_dropdown, 0);
			}
						
			if (itemPos == getSelectedPosition())
			{
				// 0x33FFFFFF is white at alpha 0x33 (about 20% opacity). Every other row is reset
				// to transparent so a recycled view does not keep the highlight.
				convertView.setBackgroundColor(0x33FFFFFF);
			}
			else
			{
				convertView.setBackgroundColor(Color.TRANSPARENT);
			}
			if (indexEntry.hasNotifications())
			{
				notificationImageView.setVisibility(View.VISIBLE);
			}
			else
			{
				notificationImageView.setVisibility(View.GONE);
			}
			
			// onItemClick casts this tag back to SmartSearchResult, so the tag must stay the
			// result object.
			convertView.setTag(searchResult);
        }

		return convertView;
	}
	
	public int getItemViewType(int itemPos)
	{
		return 0;
	}

	public int getViewTypeCount()
	{
		return 1;
	}

	public boolean isEmpty()
	{
		return list.isEmpty();
	}

	public boolean areAllItemsEnabled()
	{
		return true;
	}

	public boolean isEnabled(int itemPos)
	{
		return true;
	}

	public void onItemClick(AdapterView list, View view, int position, long id)
	{
		// The selection is recorded before the tag check, so even the placeholder row becomes
		// selected.
		setSelectedPosition(position);
		
		Object tag = view.getTag();
		if (tag != null)
		{
			SmartSearchResult result = (SmartSearchResult) tag;
			IndexEntry entry = result.getIndexEntry();
			if (entry.hasSingleReference())
			{
				Controller controller = Controller.getController();
				Reference ref = entry.getSingleReference();
				// Notifications are copied onto the reference before it is shown.
				if (entry.hasNotifications())
				{
					ref.setNotifications(entry.getNotifications());
				}

				Bundle bundle = addAcceptLaunchFlag(result.getTitle());
				// The bundle is null when the title is null or is already the active title; in
				// that case launchfromhome is not sent at all.
				if (bundle != null)
				{
					bundle.putBoolean("launchfromhome", isLaunchFromHomeSearch);
				}

				// The search is tracked before showReference, together with the activity's current
				// search.
				TrackSearch.invokeEntry(result.getTitle(), searchActivity.getSearch(), ref);
				controller.showReference(ref, bundle, searchActivity);
			}
			else
			{
				searchActivity.showMultiTarget(result);
			}
		}
	}
	
	/**
	 * Returns a Bundle only when the title differs, by identity, from the controller's active
	 * title. The bundle carries legalPolicy true only when the title's legalPolicy attribute is
	 * exactly "exceptlaunch". For example, with title A active, a title B whose attribute is
	 * "exceptlaunch" gives {legalPolicy: true}, while A itself gives null.
	 */
	public Bundle addAcceptLaunchFlag(Title title)
	{
		Bundle bundle = null;
		if (title != null)
		{
			String policy = title.getAttribute("legalPolicy", null);
			boolean isTitleExceptLaunch = (policy != null && policy.equals("exceptlaunch"));//title is exceptlaunch
			
			Title activeTitle = Controller.getController().getActiveTitle();
			if (activeTitle == null || activeTitle != title)
			{
				bundle = new Bundle();
				bundle.putBoolean("legalPolicy", isTitleExceptLaunch);
			}
		}
		return bundle;
	}

	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	public void afterTextChanged(Editable text)
	{
		// This fires on every edit, not only on submit, and passes the whole current text and 750
		// to startSearch.
		searchActivity.startSearch(text.toString(), 750);
	}
}
