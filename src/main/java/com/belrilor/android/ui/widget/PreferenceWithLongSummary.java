package com.belrilor.android.ui.widget;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * A plain preference whose summary is shown in full, on as many lines as it needs, instead of
 * being cut off after the framework's default few lines.
 */
public class PreferenceWithLongSummary extends Preference
{
	public PreferenceWithLongSummary(Context context)
	{
		super(context);
	}

	public PreferenceWithLongSummary(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public PreferenceWithLongSummary(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onBindView(View view)
	{
		super.onBindView(view);
		TextView summary = (TextView) view.findViewById(android.R.id.summary);
		// A layout without a summary view is left alone.
		if (summary != null)
		{
			summary.setSingleLine(false);
			// Multi-line alone would keep the line limit of the layout; this removes it.
			summary.setMaxLines(Integer.MAX_VALUE);
		}
	}
}
