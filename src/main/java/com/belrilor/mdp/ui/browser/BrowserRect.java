package com.belrilor.mdp.ui.browser;

/**
 * A rectangle in browser coordinates. X2 and Y2 are the first column and row
 * past the rectangle (x + width, y + height).
 */
public class BrowserRect {
    public float x;
    public float y;
    public float width;
    public float height;

    /**
     * Leaves all four values at 0.
     */
    public BrowserRect() {
    }

    public BrowserRect(float x, float y, float width, float height) {
        set(x, y, width, height);
    }

    public BrowserRect(BrowserRect rect) {
        set(rect);
    }

    public void set(float x, float y, float width, float height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void set(BrowserRect rect) {
        set(rect.x, rect.y, rect.width, rect.height);
    }

    public void setLocation(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void setSize(float width, float height) {
        this.width = width;
        this.height = height;
    }

    public float X2() {
        return x + width;
    }

    public float Y2() {
        return y + height;
    }

    public boolean contains(float px, float py) {
        // Half open: with x 0 and width 10, 9.5 is inside but 10 is not.
        return px >= x && px < X2() && py >= y && py < Y2();
    }

    /**
     * True if the rectangle lies completely inside this one.
     */
    public boolean contains(BrowserRect rect) {
        // A rectangle equal to this one is contained, because its X2 and Y2 may equal this one's.
        return rect.x >= x && rect.y >= y && rect.X2() <= X2() && rect.Y2() <= Y2();
    }

    /**
     * True if the two rectangles share at least one pixel.
     */
    public boolean intersects(BrowserRect rect) {
        // Rectangles that only touch do not intersect: x 0 to 10 and x 10 to 20 share no pixel.
        return rect.x < X2() && x < rect.X2() && rect.y < Y2() && y < rect.Y2();
    }
}
