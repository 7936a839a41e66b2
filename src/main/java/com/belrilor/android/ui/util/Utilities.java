package com.belrilor.android.ui.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;

/**
 * Helpers for the launcher's icons.
 */
public final class Utilities
{
	/**
	 * One canvas serves every call, so it is only drawn into while its lock is held.
	 */
	private static final Canvas sCanvas = new Canvas();

	static
	{
		// Every paint used on this canvas loses dithering and gains bitmap filtering, so scaled
		// icons are smoothed.
		sCanvas.setDrawFilter(new PaintFlagsDrawFilter(Paint.DITHER_FLAG, Paint.FILTER_BITMAP_FLAG));
	}

	private Utilities()
	{
	}

	/**
	 * Returns the icon at the system's application icon size. An icon that already has that
	 * size is returned as it is; any other is drawn, scaled to fit and keeping its proportions,
	 * centred in a square of that size. For example, with 48 pixel icons a 96x64 icon becomes a
	 * 48x32 image centred in a 48x48 square.
	 */
	public static Drawable createIconThumbnail(Drawable icon, Context context)
	{
		if (icon == null)
		{
			return null;
		}
		final Resources resources = context.getResources();
		// getDimension gives pixels as a float; the cast drops any fraction.
		final int iconSize = (int) resources.getDimension(android.R.dimen.app_icon_size);

		int width = icon.getIntrinsicWidth();
		int height = icon.getIntrinsicHeight();
		if (width == iconSize && height == iconSize)
		{
			return icon;
		}
		// A drawable without its own size (e.g. a plain colour) fills the square.
		if (width <= 0 || height <= 0)
		{
			width = iconSize;
			height = iconSize;
		}

		final float ratio = (float) width / height;
		int drawWidth = iconSize;
		int drawHeight = iconSize;
		if (width > height)
		{
			// With 48 pixel icons a 96x64 icon has ratio 1.5 and gets a height of 48 / 1.5 = 32.
			// The cast truncates, so a side may come out a pixel short.
			drawHeight = (int) (iconSize / ratio);
		}
		else if (height > width)
		{
			drawWidth = (int) (iconSize * ratio);
		}

		final Bitmap thumb = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888);
		synchronized (sCanvas)
		{
			final Canvas canvas = sCanvas;
			canvas.setBitmap(thumb);
			// An odd leftover puts the extra pixel on the right or bottom.
			final int left = (iconSize - drawWidth) / 2;
			final int top = (iconSize - drawHeight) / 2;
			// The icon's bounds are put back afterwards, since drawables are often shared.
			final android.graphics.Rect oldBounds = new android.graphics.Rect(icon.getBounds());
			icon.setBounds(left, top, left + drawWidth, top + drawHeight);
			icon.draw(canvas);
			icon.setBounds(oldBounds);
			// Detaching the bitmap keeps the shared canvas from holding on to the last thumbnail.
			canvas.setBitmap(null);
		}
		return new FastBitmapDrawable(thumb);
	}
}
