package com.belrilor.android.ui.branding;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Full-screen view for a splash image: the bitmap is scaled to fit the view, keeping its aspect
 * ratio, and centred on a black background. It is clickable, so a click can close the splash.
 */
public class PanelSplashBitmap extends View
{
	private Bitmap bitmap;
	/**
	 * Filtering smooths the bitmap when it is scaled up or down.
	 */
	private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
	/**
	 * This rectangle is reused on every draw so onDraw allocates nothing.
	 */
	private RectF destination = new RectF();

	public PanelSplashBitmap(Context context, Bitmap bitmap)
	{
		super(context);
		this.bitmap = bitmap;
		setBackgroundColor(Color.BLACK);
		setClickable(true);
	}

	public Bitmap getBitmap()
	{
		return bitmap;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		if (bitmap == null)
		{
			return;
		}
		int viewWidth = getWidth();
		int viewHeight = getHeight();
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();
		// Before layout, sizes can be zero. A zero size would make the scale zero or infinite, so
		// nothing is drawn.
		if (viewWidth <= 0 || viewHeight <= 0 || bitmapWidth <= 0 || bitmapHeight <= 0)
		{
			return;
		}

		// The smaller of the two ratios makes the whole image fit, e.g. a 480x800 image in a
		// 320x480 view is drawn at 288x480.
		float scale = Math.min((float) viewWidth / bitmapWidth, (float) viewHeight / bitmapHeight);
		float width = bitmapWidth * scale;
		float height = bitmapHeight * scale;
		// In the 480x800 example, left is (320 - 288) / 2 = 16 and top is 0.
		float left = (viewWidth - width) / 2f;
		float top = (viewHeight - height) / 2f;
		destination.set(left, top, left + width, top + height);
		canvas.drawBitmap(bitmap, null, destination, paint);
	}
}
