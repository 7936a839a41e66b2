/*
 * Callback for swipe gestures, with one method per direction.
 */
package com.belrilor.android.ui.util;

public interface GestureListener {
    void rightSwipe();

    void leftSwipe();
}
