package com.belrilor.android.ui.launcher;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.GridView;

/**
 * A GridView that paints its whole canvas with its own paint before drawing the grid itself.
 */
public class AllShortCutGridView extends GridView {

    private static final boolean DBG = false;

    static final String LOG_TAG = "AllShortCutGridView";

    private Paint mPaint;
    private Bitmap mTexture;
        
    public AllShortCutGridView(Context context) {
        super(context);

        mPaint = new Paint();
        mPaint.setColor(0x00000000);
    }

    public AllShortCutGridView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.gridViewStyle);
    }

    public AllShortCutGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        mPaint = new Paint();
        mPaint.setColor(0x00000000);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public void draw(Canvas canvas) {
        // The fill comes first so the rows and children draw over it; mPaint is set by the
        // single-argument and three-argument constructors, and the two-argument one reaches the latter.
        final Paint paint = mPaint;
        canvas.drawPaint(paint);

        super.draw(canvas);
    }

    private void dbgLog(String msg) {
        Log.d(LOG_TAG, msg);
    }
}
