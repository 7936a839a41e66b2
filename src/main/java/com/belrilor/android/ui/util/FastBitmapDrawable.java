package com.belrilor.android.ui.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * A light drawable for a prepared bitmap: it draws the bitmap unscaled at the top left of its
 * bounds, with no paint, tiling or gravity handling, and reports the bitmap's size as its own.
 */
public class FastBitmapDrawable extends Drawable
{
	/**
	 * Never null-checked here; draw and the size getters allow for a null bitmap.
	 */
	private Bitmap bitmap;

	public FastBitmapDrawable(Bitmap bitmap)
	{
		this.bitmap = bitmap;
	}

	@Override
	public void draw(Canvas canvas)
	{
		if (bitmap != null)
		{
			// Drawn at its own size from the top left of the bounds, so bounds of another size
			// neither scale it nor move it elsewhere.
			canvas.drawBitmap(bitmap, getBounds().left, getBounds().top, null);
		}
	}

	@Override
	public int getOpacity()
	{
		// The bitmap may hold transparent pixels, so the drawable never reports itself opaque.
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public void setAlpha(int alpha)
	{
		// Drawn without a paint, so there is no alpha to apply.
	}

	@Override
	public void setColorFilter(ColorFilter cf)
	{
		// Drawn without a paint, so there is no colour filter to apply.
	}

	@Override
	public int getIntrinsicWidth()
	{
		// -1 tells layouts there is no intrinsic size.
		return bitmap != null ? bitmap.getWidth() : -1;
	}

	@Override
	public int getIntrinsicHeight()
	{
		return bitmap != null ? bitmap.getHeight() : -1;
	}

	@Override
	public int getMinimumWidth()
	{
		return getIntrinsicWidth();
	}

	@Override
	public int getMinimumHeight()
	{
		return getIntrinsicHeight();
	}

	public Bitmap getBitmap()
	{
		return bitmap;
	}
}
