package com.belrilor.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of an index or TOC screen. Once the screen starts closing, the list stops laying out
 * its rows, so its adapter is no longer asked for views of an index that is being released.
 */
public class IndexListView extends ListView
{
	private boolean closing;

	public IndexListView(Context context)
	{
		super(context);
	}

	public IndexListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public IndexListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public boolean isClosing()
	{
		return closing;
	}

	/**
	 * Set once the screen starts closing; from then on layoutChildren does nothing, so the adapter
	 * is not asked for rows. Setting it back to false resumes layout.
	 */
	public void setClosing(boolean closing)
	{
		this.closing = closing;
	}

	@Override
	protected void layoutChildren()
	{
		// The rows on screen are left as they are while closing.
		if (!closing)
		{
			super.layoutChildren();
		}
	}
}
