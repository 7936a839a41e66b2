package com.belrilor.android.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A one-line text view whose text scrolls (marquee) when it is too long to fit, without needing
 * focus: it reports itself as focused, which is what keeps a TextView's marquee running.
 */
public class ScrollTextView extends TextView
{
	public ScrollTextView(Context context)
	{
		super(context);
		init();
	}

	public ScrollTextView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public ScrollTextView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		setSingleLine(true);
		setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// -1 repeats the marquee without end.
		setMarqueeRepeatLimit(-1);
		// The text may run past the view's width, which gives the marquee something to scroll.
		setHorizontallyScrolling(true);
	}

	@Override
	public boolean isFocused()
	{
		// A TextView only runs its marquee while focused, so claiming focus keeps it running
		// whatever has real focus.
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect)
	{
		// Losing focus would stop the marquee, so only gaining it is passed on.
		if (focused)
		{
			// Gaining focus still goes through, so the view's own focus handling runs.
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus)
	{
		// Losing window focus would stop the marquee as well, so only gaining it is passed on.
		if (hasWindowFocus)
		{
			super.onWindowFocusChanged(hasWindowFocus);
		}
	}
}
