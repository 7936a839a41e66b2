package com.belrilor.android.ui.widget;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * A Gallery drawn as a cover flow: the item in the middle faces the viewer and is brought
 * forward, and the items to either side are turned about their vertical axis, more the further
 * they are from the middle, up to the maximum rotation angle.
 */
public class CoverFlow extends Gallery
{
	private final Camera camera = new Camera();

	/** How far, in degrees, a side item is turned at most. */
	private int maxRotationAngle = 60;

	/**
	 * How far the middle item is moved towards the viewer (a negative depth brings it closer).
	 * Turned items are brought forward less, in step with their angle.
	 */
	private int maxZoom = -120;

	/**
	 * Cached on size changes, since getChildStaticTransformation runs for every child on each
	 * layout pass. It is 0 until the first size change.
	 */
	private int coverFlowCenter;

	public CoverFlow(Context context)
	{
		super(context);
		// Without this, Gallery never calls getChildStaticTransformation and no item is turned.
		setStaticTransformationsEnabled(true);
	}

	public CoverFlow(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setStaticTransformationsEnabled(true);
	}

	public CoverFlow(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setStaticTransformationsEnabled(true);
	}

	public int getMaxRotationAngle()
	{
		return maxRotationAngle;
	}

	public void setMaxRotationAngle(int maxRotationAngle)
	{
		this.maxRotationAngle = maxRotationAngle;
	}

	public int getMaxZoom()
	{
		return maxZoom;
	}

	public void setMaxZoom(int maxZoom)
	{
		this.maxZoom = maxZoom;
	}

	private int getCenterOfCoverflow()
	{
		return (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
	}

	private static int getCenterOfView(View view)
	{
		return view.getLeft() + view.getWidth() / 2;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// Padding is counted, so the middle is that of the content area.
		coverFlowCenter = getCenterOfCoverflow();
		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t)
	{
		final int childCenter = getCenterOfView(child);
		final int childWidth = child.getWidth();
		int rotationAngle = 0;

		t.clear();
		t.setTransformationType(Transformation.TYPE_MATRIX);

		// A child without width would divide by zero. A child exactly in the middle keeps angle 0.
		if (childCenter != coverFlowCenter && childWidth > 0)
		{
			// One item width away from the middle gives the full angle; items to the left turn
			// one way and items to the right the other.
			rotationAngle = (int) (((float) (coverFlowCenter - childCenter) / childWidth) * maxRotationAngle);
			if (Math.abs(rotationAngle) > maxRotationAngle)
			{
				rotationAngle = (rotationAngle < 0) ? -maxRotationAngle : maxRotationAngle;
			}
		}
		transformChild(child, t, rotationAngle);
		return true;
	}

	private void transformChild(View child, Transformation t, int rotationAngle)
	{
		// Paired with restore below, so camera moves don't pile up from one child to the next.
		camera.save();
		final Matrix matrix = t.getMatrix();
		final int height = child.getHeight();
		final int width = child.getWidth();
		final int rotation = Math.abs(rotationAngle);

		// Every item is first pushed 100 back. The middle item then comes forward by maxZoom: 100
		// - 120 = -20 in all. At 40 degrees it comes forward by -120 + 60, giving 40. An item at
		// the full angle stays at 100.
		camera.translate(0.0f, 0.0f, 100.0f);
		if (rotation < maxRotationAngle)
		{
			float zoomAmount = (float) (maxZoom + (rotation * 1.5));
			camera.translate(0.0f, 0.0f, zoomAmount);
		}
		camera.rotateY(rotationAngle);
		camera.getMatrix(matrix);
		// The turn is about the item's own centre, not its top left corner.
		matrix.preTranslate(-(width / 2f), -(height / 2f));
		// preTranslate moves the centre to the origin before the camera matrix applies, and this
		// moves it back afterwards.
		matrix.postTranslate(width / 2f, height / 2f);
		camera.restore();
	}
}
