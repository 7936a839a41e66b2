package com.belrilor.android.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * An icon for a tab or list entry with an optional count badge (e.g. the number of unread
 * alerts) drawn as a red disc with white text over the icon's top right corner. With no count, or
 * a count of zero, only the icon is drawn.
 */
public class TabIndicatorDrawable extends Drawable
{
	private Bitmap bitmap;
	private String count;
	private Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Paint badgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public TabIndicatorDrawable(Bitmap bitmap)
	{
		this(bitmap, null);
	}

	public TabIndicatorDrawable(Bitmap bitmap, String count)
	{
		this.bitmap = bitmap;
		// A non-empty string is drawn as given; only setCount turns a zero or negative count into
		// no badge.
		this.count = count;
		badgePaint.setColor(Color.RED);
		borderPaint.setColor(Color.WHITE);
		borderPaint.setStyle(Paint.Style.STROKE);
		textPaint.setColor(Color.WHITE);
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * Sets the badge count; zero or less removes the badge.
	 */
	public void setCount(int count)
	{
		this.count = count > 0 ? String.valueOf(count) : null;
		invalidateSelf();
	}

	public String getCount()
	{
		return count;
	}

	@Override
	public void draw(Canvas canvas)
	{
		Rect bounds = getBounds();
		if (bitmap != null)
		{
			canvas.drawBitmap(bitmap, null, bounds, bitmapPaint);
		}
		if (count != null && count.length() > 0)
		{
			// E.g. 48 by 40 bounds give radius 10, so the disc is centred 10 px in from the right
			// and top edges.
			float radius = Math.min(bounds.width(), bounds.height()) / 4f;
			float cx = bounds.right - radius;
			float cy = bounds.top + radius;
			canvas.drawCircle(cx, cy, radius, badgePaint);
			// At least 1 px wide; radius 10 gives about 1.67 px.
			borderPaint.setStrokeWidth(Math.max(1f, radius / 6f));
			canvas.drawCircle(cx, cy, radius, borderPaint);

			// Longer numbers get a smaller font so they stay inside the disc.
			textPaint.setTextSize(count.length() > 2 ? radius * 0.9f : radius * 1.2f);
			Paint.FontMetrics fm = textPaint.getFontMetrics();
			// The ascent is negative, so this moves the baseline down by half the text height,
			// which centres the glyphs on cy.
			float baseline = cy - (fm.ascent + fm.descent) / 2f;
			canvas.drawText(count, cx, baseline, textPaint);
		}
	}

	@Override
	public int getIntrinsicWidth()
	{
		// -1 tells the platform there is no intrinsic size, so the bounds decide.
		return bitmap != null ? bitmap.getWidth() : -1;
	}

	@Override
	public int getIntrinsicHeight()
	{
		return bitmap != null ? bitmap.getHeight() : -1;
	}

	@Override
	public void setAlpha(int alpha)
	{
		bitmapPaint.setAlpha(alpha);
		badgePaint.setAlpha(alpha);
		borderPaint.setAlpha(alpha);
		textPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter cf)
	{
		// Only the bitmap is filtered; the badge keeps its red and white.
		bitmapPaint.setColorFilter(cf);
		invalidateSelf();
	}

	@Override
	public int getOpacity()
	{
		// Translucent because the bitmap and the anti-aliased badge edges may leave pixels partly
		// transparent.
		return PixelFormat.TRANSLUCENT;
	}
}
