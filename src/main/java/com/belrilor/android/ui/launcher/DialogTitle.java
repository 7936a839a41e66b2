package com.belrilor.android.ui.launcher;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * A title line that stays readable when its text is too long: if the single line would be cut
 * off with an ellipsis, the text is shown on up to two lines in a smaller size instead.
 */
public class DialogTitle extends TextView
{
	/**
	 * The size used once the title wraps, in scaled pixels.
	 */
	private static final float WRAPPED_TEXT_SIZE_SP = 14f;

	public DialogTitle(Context context)
	{
		super(context);
	}

	public DialogTitle(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DialogTitle(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final Layout layout = getLayout();
		if (layout != null && layout.getLineCount() > 0)
		{
			final int lineCount = layout.getLineCount();
			// Only the last line is checked, since that is where the single line gets cut off.
			if (layout.getEllipsisCount(lineCount - 1) > 0)
			{
				setSingleLine(false);
				setMaxLines(2);
				setTextSize(TypedValue.COMPLEX_UNIT_SP, WRAPPED_TEXT_SIZE_SP);
				// Wrapping and the smaller size change the text's size, so the first measurement
				// no longer holds and is redone.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
	}
}
