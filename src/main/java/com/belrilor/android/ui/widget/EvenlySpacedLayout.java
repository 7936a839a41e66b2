package com.belrilor.android.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.belrilor.android.ui.R;

/**
 * Lays its children out in one row (or one column) with equal gaps between them, each child
 * centred across the other axis. With keepEndSpace the same gap is also left before the first and
 * after the last child; without it the first and last children touch the edges. The topic screen
 * switches its icon panels between a bottom row (portrait) and a side column (landscape) with
 * setLayoutAttributes.
 */
public class EvenlySpacedLayout extends ViewGroup
{
	/** Values of the orientation attribute. */
	private static final int HORIZONTAL = 0;
	/**
	 * Any orientation value other than VERTICAL, including an unknown one, gives a row.
	 */
	private static final int VERTICAL = 1;

	private boolean horizontal = true;
	private boolean keepEndSpace = true;

	public EvenlySpacedLayout(Context context)
	{
		super(context);
	}

	public EvenlySpacedLayout(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public EvenlySpacedLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EvenlySpacedLayout, defStyle, 0);
		horizontal = a.getInt(R.styleable.EvenlySpacedLayout_orientation, HORIZONTAL) != VERTICAL;
		keepEndSpace = a.getBoolean(R.styleable.EvenlySpacedLayout_keepEndSpace, true);
		a.recycle();
	}

	/**
	 * Sets the direction of the children and whether gaps are left at both ends, then lays the
	 * children out again.
	 */
	public void setLayoutAttributes(boolean horizontal, boolean keepEndSpace)
	{
		// Layout is only requested when something changes.
		if (this.horizontal != horizontal || this.keepEndSpace != keepEndSpace)
		{
			this.horizontal = horizontal;
			this.keepEndSpace = keepEndSpace;
			requestLayout();
		}
	}

	public boolean isHorizontal()
	{
		return horizontal;
	}

	public boolean isKeepEndSpace()
	{
		return keepEndSpace;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int totalLength = 0;
		int maxBreadth = 0;
		final int count = getChildCount();
		for (int i = 0; i < count; i++)
		{
			final View child = getChildAt(i);
			if (child.getVisibility() == View.GONE)
			{
				continue;
			}
			measureChild(child, widthMeasureSpec, heightMeasureSpec);
			if (horizontal)
			{
				// The gaps are not counted, so a wrapped size leaves no room for them. The gaps
				// come only from any extra space the parent grants.
				totalLength += child.getMeasuredWidth();
				maxBreadth = Math.max(maxBreadth, child.getMeasuredHeight());
			}
			else
			{
				totalLength += child.getMeasuredHeight();
				maxBreadth = Math.max(maxBreadth, child.getMeasuredWidth());
			}
		}

		int width;
		int height;
		if (horizontal)
		{
			width = totalLength + getPaddingLeft() + getPaddingRight();
			height = maxBreadth + getPaddingTop() + getPaddingBottom();
		}
		else
		{
			width = maxBreadth + getPaddingLeft() + getPaddingRight();
			height = totalLength + getPaddingTop() + getPaddingBottom();
		}
		width = Math.max(width, getSuggestedMinimumWidth());
		height = Math.max(height, getSuggestedMinimumHeight());
		// resolveSize keeps the size within an AT_MOST limit and takes an EXACTLY size as given.
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		final int count = getChildCount();
		int visible = 0;
		int used = 0;
		for (int i = 0; i < count; i++)
		{
			final View child = getChildAt(i);
			if (child.getVisibility() != View.GONE)
			{
				visible++;
				used += horizontal ? child.getMeasuredWidth() : child.getMeasuredHeight();
			}
		}
		// With no visible child there is nothing to place. This also keeps the gap count from
		// reaching -1 without end space.
		if (visible == 0)
		{
			return;
		}

		final int paddingLeft = getPaddingLeft();
		final int paddingTop = getPaddingTop();
		final int innerWidth = (r - l) - paddingLeft - getPaddingRight();
		final int innerHeight = (b - t) - paddingTop - getPaddingBottom();
		final int available = horizontal ? innerWidth : innerHeight;

		// Five children with end space share six gaps; without it they share four. A single child
		// without end space has no gap to share and is centred.
		int gaps = keepEndSpace ? visible + 1 : visible - 1;
		// Example: 500 pixels available, 200 used, five children with end space: 300 / 6 = 50
		// pixels per gap, and the first child starts at 50.
		float gap;
		float position;
		if (gaps > 0)
		{
			// When the children need more than is available, the gap is 0 and they sit end to end,
			// running past the far edge.
			gap = Math.max(0f, (float) (available - used) / gaps);
			position = keepEndSpace ? gap : 0f;
		}
		else
		{
			gap = 0f;
			// A single child too large for the space starts at the near edge.
			position = Math.max(0f, (available - used) / 2f);
		}

		for (int i = 0; i < count; i++)
		{
			final View child = getChildAt(i);
			if (child.getVisibility() == View.GONE)
			{
				continue;
			}
			final int childWidth = child.getMeasuredWidth();
			final int childHeight = child.getMeasuredHeight();
			if (horizontal)
			{
				// The position stays a float and is rounded per child, so a gap like 33.33 doesn't
				// drift over many children.
				int left = paddingLeft + Math.round(position);
				// A child broader than the inner area gets a negative offset and spills over both
				// sides equally.
				int top = paddingTop + (innerHeight - childHeight) / 2;
				child.layout(left, top, left + childWidth, top + childHeight);
				position += childWidth + gap;
			}
			else
			{
				int left = paddingLeft + (innerWidth - childWidth) / 2;
				int top = paddingTop + Math.round(position);
				child.layout(left, top, left + childWidth, top + childHeight);
				position += childHeight + gap;
			}
		}
	}
}
