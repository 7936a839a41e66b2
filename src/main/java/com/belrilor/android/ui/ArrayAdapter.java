/*
 * Serves a fixed object array to list views through the BaseAdapter observer mechanism. Each
 * position doubles as its id, and every row is enabled and of one view type.
 */
package com.belrilor.android.ui;

public class ArrayAdapter extends BaseAdapter
{
    private Object[] items;

    public ArrayAdapter( final Object[] items )
    {
        this.items = items;
    }

    /**
     * A notification goes out only when a different array reference is given. Changing elements of
     * the current array in place never reaches onChanged, which also clears the selection.
     */
    public void setItems( final Object[] items )
    {
        if (this.items != items)
        {
            this.items = items;
            onChanged();
        }
    }

    public Object[] getItems()
    {
        return items;
    }

    public int getCount()
    {
        return items != null ? items.length : 0;
    }

    public Object getItem(final int position)
    {
        return items != null && (position >= 0 && position < items.length)
               ? items[position]
               : null;
    }

    public long getItemId(final int position)
    {
        return position;
    }

    public boolean hasStableIds()
    {
        return true;
    }

    public int getItemViewType(final int position)
    {
        return 0;
    }

    public boolean isEmpty()
    {
        return items == null || items.length == 0;
    }

    public boolean areAllItemsEnabled()
    {
        return true;
    }

    public boolean isEnabled(int position)
    {
        return true;
    }
}
