/*
 * Wraps an Android Drawable as an AbstractImage, using its minimum size as the natural size and
 * drawing it stretched into whatever rectangle the caller gives.
 */
package com.belrilor.android.ui.browser;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.belrilor.mdp.ui.browser.AbstractImage;

public class BrowserImage implements AbstractImage {

    private Drawable drawable;

    /**
     * Zero until setScale is called, so both scaled sizes are 0 before then.
     */
    private float scale;

    public BrowserImage(Drawable drawable) {
        this.drawable = drawable;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public void draw(Canvas canvas, int x, int y, int width, int height) {
        drawable.setBounds(x, y, x + width, y + height);
        drawable.draw(canvas);
    }

    public int getWidth() {
        return drawable.getMinimumWidth();
    }

    public int getHeight() {
        return drawable.getMinimumHeight();
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getScaledWidth() {
        return getWidth() * scale;
    }

    public float getScaledHeight() {
        // Truncated to a whole number before being returned as a float, unlike getScaledWidth.
        return (int)(getHeight() * scale);
    }
}
