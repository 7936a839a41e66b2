package com.belrilor.mdp.ui.browser;

/**
 * A point in browser coordinates (pixels from the top left of the laid out
 * page).
 */
public class BrowserPoint {
    public float x;
    public float y;

    public BrowserPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public void set(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /**
     * Moves this point by the given offset.
     */
    public void translate(BrowserPoint offset) {
        // Changes this point in place. Passing this point itself as the offset doubles both
        // coordinates.
        this.x += offset.x;
        this.y += offset.y;
    }
}
