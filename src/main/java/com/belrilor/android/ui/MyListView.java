/*
 * ListView that draws its normal content and then paints an overlay on top: a red and a yellow
 * diagonal across the whole view, and half-transparent text filled with a red-to-yellow gradient
 * at (50, 50).
 */
package com.belrilor.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.widget.ListView;

public class MyListView extends ListView
{

	public MyListView(Context context)
	{
		super(context);
	}
	
	public void draw(Canvas canvas)
	{
		// The list is drawn first so that the overlay lands on top of the rows.
		super.draw(canvas);
		Paint paint = new Paint();
		paint.setColor(Color.RED);
		paint.setStrokeWidth(5);
		paint.setTextSize(20);
		
		paint.setShadowLayer(2, -2, -2, Color.GRAY);
		
		canvas.drawLine(0,0, this.getWidth(), this.getHeight(), paint);
		
		paint.setColor(Color.YELLOW);
		canvas.drawLine(0,this.getHeight(), this.getWidth(), 0, paint);
		
		// The gradient runs from (50, 50) to (100, 70) and is mirrored beyond that span.
		Shader shader = new LinearGradient(50, 50, 100, 70,
				Color.RED, Color.YELLOW, Shader.TileMode.MIRROR);
		
		paint.setAntiAlias(true);
		paint.setAlpha(128);
		paint.setShader(shader);
		
		paint.setShadowLayer(2, 2, 2, Color.WHITE);
		canvas.drawText("This is a test", 50,50, paint);
	}
	
}
