/*
 * Keeps a selection index and a list of DataSetObserver objects. Subclasses call onChanged,
 * onInvalidated or onSelectedPositionChanged, and each one sends the matching callback to every
 * registered observer in registration order.
 */
package com.belrilor.android.ui;

import android.database.DataSetObserver;

import java.util.ArrayList;
import java.util.List;

public class BaseAdapter
{
    /**
     * -1 means no selection; onChanged and onInvalidated reset to it.
     */
    private int selectedPosition = -1;
    private List dataSetObservers = new ArrayList();
    private Object[] items;

    public int getSelectedPosition()
    {
        return selectedPosition;
    }

    public void registerDataSetObserver(DataSetObserver dataSetObserver)
    {
        // Registering the same observer twice keeps a single entry, so it is notified once per
        // event.
        if (!dataSetObservers.contains(dataSetObserver))
            dataSetObservers.add(dataSetObserver);
    }

    public void unregisterDataSetObserver(DataSetObserver dataSetObserver)
    {
        dataSetObservers.remove(dataSetObserver);
    }

    protected void setSelectedPosition(int position)
    {
        selectedPosition = position;
    }

    /**
     * Subclasses such as ArrayAdapter override this, and the clamp below uses the overriding
     * count.
     */
    public int getCount()
    {
        return items == null ? 0 : items.length;
    }

    /**
     * The selection is clamped to the item count. With 3 items, position 5 becomes 2, and with
     * no items it becomes -1.
     */
    protected void onSelectedPositionChanged()
    {
        if (selectedPosition >= getCount())
            selectedPosition = getCount() - 1;
        // Observers get onChanged here even though only the selection moved, and unlike onChanged
        // the selection is kept rather than reset.
        final int count = dataSetObservers.size();
        for (int i = 0; i < count; ++i)
        {
            DataSetObserver dataSetObserver =
                    (DataSetObserver)dataSetObservers.get(i);
            dataSetObserver.onChanged();
        }
    }

    protected void onChanged()
    {
        selectedPosition = -1;
        final int count = dataSetObservers.size();
        for (int i = 0; i < count; ++i)
        {
            DataSetObserver dataSetObserver =
                    (DataSetObserver)dataSetObservers.get(i);
            dataSetObserver.onChanged();
        }
    }

    protected void onInvalidated()
    {
        selectedPosition = -1;
        final int count = dataSetObservers.size();
        for (int i = 0; i < count; ++i)
        {
            DataSetObserver dataSetObserver =
                    (DataSetObserver)dataSetObservers.get(i);
            dataSetObserver.onInvalidated();
        }
    }
}
