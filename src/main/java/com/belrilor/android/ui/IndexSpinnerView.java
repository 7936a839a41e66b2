package com.belrilor.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * The index selector of a TOC screen. Once the screen starts closing, the spinner keeps its last
 * size and content and no longer asks its adapter for views.
 */
public class IndexSpinnerView extends Spinner
{
	private boolean closing;

	public IndexSpinnerView(Context context)
	{
		super(context);
	}

	public IndexSpinnerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public IndexSpinnerView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public boolean isClosing()
	{
		return closing;
	}

	public void setClosing(boolean closing)
	{
		this.closing = closing;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		if (closing)
		{
			// Reports the size from the last measure pass, so the spinner keeps its size without
			// measuring its adapter's views.
			setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// Skipping layout keeps the current child and avoids asking the adapter for another.
		if (!closing)
		{
			super.onLayout(changed, l, t, r, b);
		}
	}
}
