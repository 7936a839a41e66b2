package com.belrilor.android.ui;

import android.app.Activity;
import android.app.Dialog;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.Arrays;
import java.util.Comparator;

/**
 * A dialog that lists an array of items and is its own list adapter and click listener.
 * Subclasses supply the row views (getView) and the action for a picked row (onItemClick).
 * The array passed in is kept as it is, so getItems returns it with its original element type.
 */
public abstract class ArrayDialog extends Dialog implements ListAdapter,
		AdapterView.OnItemClickListener
{
	private Activity activity;
	private String title;
	private Object[] items;
	private ListView listView;
	private DataSetObservable dataSetObservable = new DataSetObservable();

	public ArrayDialog(Activity activity, String title, Object[] items)
	{
		super(activity);
		this.activity = activity;
		this.title = title;
		// Stored as given, not copied, so sort reorders the caller's array too.
		this.items = items;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);
		setTitle(title);
		listView = (ListView) findViewById(android.R.id.list);
		// The dialog is its own adapter; onChanged notifies this list.
		listView.setAdapter(this);
		listView.setOnItemClickListener(this);
		listView.setCacheColorHint(0);
	}

	public Activity getActivity()
	{
		return activity;
	}

	public String getTitle()
	{
		return title;
	}

	public Object[] getItems()
	{
		return items;
	}

	public ListView getListView()
	{
		return listView;
	}

	/**
	 * Sorts the items in place, so getItems keeps returning the same (now sorted) array.
	 */
	public void sort(Comparator comparator)
	{
		if (items != null)
		{
			// The comparator must accept the element type of the array that was passed in.
			Arrays.sort(items, comparator);
			onChanged();
		}
	}

	/**
	 * Tells the list that the rows have changed.
	 */
	protected void onChanged()
	{
		dataSetObservable.notifyChanged();
	}

	// ListAdapter
	public int getCount()
	{
		// A null array shows as an empty list.
		return items != null ? items.length : 0;
	}

	public Object getItem(int position)
	{
		// position must be below getCount; there is no bounds check here.
		return items[position];
	}

	public long getItemId(int position)
	{
		return position;
	}

	public boolean hasStableIds()
	{
		return true;
	}

	public int getItemViewType(int position)
	{
		return 0;
	}

	public int getViewTypeCount()
	{
		return 1;
	}

	public boolean isEmpty()
	{
		return getCount() == 0;
	}

	public boolean areAllItemsEnabled()
	{
		return true;
	}

	public boolean isEnabled(int position)
	{
		return true;
	}

	public void registerDataSetObserver(DataSetObserver observer)
	{
		dataSetObservable.registerObserver(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer)
	{
		dataSetObservable.unregisterObserver(observer);
	}
}
