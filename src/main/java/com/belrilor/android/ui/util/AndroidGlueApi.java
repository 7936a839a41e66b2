/*
 * Looks up four framework methods once by reflection and exposes static wrappers that call them
 * only when they were found. A failed lookup is logged and leaves its Method field null. The
 * wrapper then does nothing or returns a default: 0 for getDensity and false for
 * dispatchPopulateAccessibilityEvent. Invocation errors are caught and logged the same way, so
 * callers never see reflection exceptions. The static initializer runs before any wrapper can be
 * called, so no setup call is needed.
 */
package com.belrilor.android.ui.util;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class AndroidGlueApi {
    static final String LOG_TAG = "AndroidGlueApi";
    private static final boolean DBG = false;
    // view
    private static Method mACTV_setDropDownVerticalOffset;
    // bitmap
    private static Method mBitmap_getDensity;
    /**
     * Each of these Method fields stays null when its lookup fails, and its wrapper checks for
     * null before invoking.
     */
    private static Method mBitmapDrawable_setTargetDensity;
    // accessibility
    private static Method mView_dispatchPopulateAccessibilityEvent;
    static {
        // Runs once, when the class is first used, so every wrapper sees the finished lookups.
        initCompatibility();
    }

    private static void initCompatibility() {
        // view
        try {
            // Integer.TYPE matches the primitive int parameter; a lookup with Integer.class would
            // not find the method.
            mACTV_setDropDownVerticalOffset = AutoCompleteTextView.class.getMethod("setDropDownVerticalOffset",
                    new Class[] { Integer.TYPE });
        } catch (NoSuchMethodException nsme) {
            Log.w(LOG_TAG, "NoSuchMethodException for setDropDownVerticalOffset : " + nsme.getMessage());
        }
        catch (SecurityException sme) {
            Log.w(LOG_TAG, "SecurityException for setDropDownVerticalOffset : " + sme.getMessage());
        }
        // Bitmap
        try {
            mBitmap_getDensity = Bitmap.class.getMethod("getDensity", new Class[] {});
        } catch (NoSuchMethodException nsme) {
            Log.w(LOG_TAG, "NoSuchMethodException for getDensity : " + nsme.getMessage());
        }
        catch (SecurityException sme) {
            Log.w(LOG_TAG, "SecurityException for getDensity : " + sme.getMessage());
        }
        // BitmapDrawable
        try {
            mBitmapDrawable_setTargetDensity = BitmapDrawable.class.getMethod("setTargetDensity",
                    new Class[] { DisplayMetrics.class });
        } catch (NoSuchMethodException nsme) {
            Log.w(LOG_TAG, "NoSuchMethodException for setTargetDensity : " + nsme.getMessage());
        }
        catch (SecurityException sme) {
            Log.w(LOG_TAG, "SecurityException for setTargetDensity : " + sme.getMessage());
        }
        try {
            final Class<View> c = View.class;
            // The event class is loaded by name, so its absence shows up here as
            // ClassNotFoundException, which is caught and logged.
            final Class<?> t = Class.forName("android.view.accessibility.AccessibilityEvent");
            mView_dispatchPopulateAccessibilityEvent = c.getMethod("dispatchPopulateAccessibilityEvent",
                    new Class[] { t });
        } catch (ClassNotFoundException cex) {
            Log.w(LOG_TAG, "ClassNotFoundException for android.view.accessibility.AccessibilityEvent : "
                    + cex.getMessage());
        } catch (ExceptionInInitializerError eex) {
            // Class.forName also initializes the class it loads, so errors from that class's
            // static initializer or from linking are caught here as well.
            Log.w(LOG_TAG, "ExceptionInInitializerError for android.view.accessibility.AccessibilityEvent : "
                    + eex.getMessage());
        } catch (LinkageError lex) {
            Log.w(LOG_TAG, "LinkageError for android.view.accessibility.AccessibilityEvent : " + lex.getMessage());
        } catch (NoSuchMethodException nsme) {
            Log.w(LOG_TAG, "NoSuchMethodException for dispatchPopulateAccessibilityEvent : " + nsme.getMessage());
        } catch (SecurityException sme) {
            Log.w(LOG_TAG, "SecurityException for dispatchPopulateAccessibilityEvent : " + sme.getMessage());
        } catch (Exception ex) {
            // This last catch keeps any other failure in the lookup from escaping the static
            // initializer, which would leave this whole class unusable.
            Log.w(LOG_TAG, "Exception for android.view.accessibility.AccessibilityEvent : " + ex.getMessage());
        }
    }

    public static void setDropDownVerticalOffset(AutoCompleteTextView receiver, int offset) {
        // When the method was not found the call is skipped; offset is boxed to an Integer
        // argument for invoke.
        if (mACTV_setDropDownVerticalOffset != null) {
            try {
                mACTV_setDropDownVerticalOffset.invoke(receiver, offset);
            } catch (InvocationTargetException ite) {
                Log.w(LOG_TAG, "setDropDownVerticalOffset() unexpected : " + ite.getMessage());
            } catch (IllegalArgumentException illge) {
                Log.w(LOG_TAG, "setDropDownVerticalOffset() unexpected : " + illge.getMessage());
            } catch (IllegalAccessException iaccse) {
                Log.w(LOG_TAG, "setDropDownVerticalOffset() unexpected : " + iaccse.getMessage());
            } catch (Exception ex) {
                Log.w(LOG_TAG, "setDropDownVerticalOffset() failed! : " + ex.getMessage());
            }
        }
    }

    public static int getDensity(Bitmap receiver) {
        // Boxed 0 is what remains when the method is absent or the call throws; for example, after
        // a failed lookup this returns 0 without touching the bitmap.
        Object retValue = 0;
        if (mBitmap_getDensity != null) {
            try {
                retValue = mBitmap_getDensity.invoke(receiver, new Object[] {});
            } catch (InvocationTargetException ite) {
                Log.w(LOG_TAG, "getDensity() unexpected : " + ite.getMessage());
            } catch (IllegalArgumentException illge) {
                Log.w(LOG_TAG, "getDensity() unexpected : " + illge.getMessage());
            } catch (IllegalAccessException iaccse) {
                Log.w(LOG_TAG, "getDensity() unexpected : " + iaccse.getMessage());
            } catch (Exception ex) {
                Log.w(LOG_TAG, "getDensity() failed! : " + ex.getMessage());
            }
        }
        // invoke returns the method's int result boxed as an Integer, so this cast unboxes it.
        return ((Integer) retValue).intValue();
    }

    public static void setTargetDensity(BitmapDrawable receiver, DisplayMetrics metrics) {
        if (mBitmapDrawable_setTargetDensity != null) {
            try {
                // metrics is wrapped in an explicit one-element array, so it is passed as the
                // single argument.
                mBitmapDrawable_setTargetDensity.invoke(receiver, new Object[] { metrics });
            } catch (InvocationTargetException ite) {
                Log.w(LOG_TAG, "setTargetDensity() unexpected : " + ite.getMessage());
            } catch (IllegalArgumentException illge) {
                Log.w(LOG_TAG, "setTargetDensity() unexpected : " + illge.getMessage());
            } catch (IllegalAccessException iaccse) {
                Log.w(LOG_TAG, "setTargetDensity() unexpected : " + iaccse.getMessage());
            } catch (Exception ex) {
                Log.w(LOG_TAG, "setTargetDensity() failed! : " + ex.getMessage());
            }
        }
    }

    public static boolean dispatchPopulateAccessibilityEvent(View receiver, Object event) {
        // Boxed false is what remains when the method is absent or the call throws.
        Object retValue = false;
        if (mView_dispatchPopulateAccessibilityEvent != null) {
            try {
                retValue = mView_dispatchPopulateAccessibilityEvent.invoke(receiver, new Object[] { event });
            } catch (InvocationTargetException ite) {
                Log.w(LOG_TAG, "dispatchPopulateAccessibilityEvent() unexpected : " + ite.getMessage());
            } catch (IllegalArgumentException illge) {
                Log.w(LOG_TAG, "dispatchPopulateAccessibilityEvent() unexpected : " + illge.getMessage());
            } catch (IllegalAccessException iaccse) {
                Log.w(LOG_TAG, "dispatchPopulateAccessibilityEvent() unexpected : " + iaccse.getMessage());
            } catch (Exception ex) {
                Log.w(LOG_TAG, "dispatchPopulateAccessibilityEvent() failed! : " + ex.getMessage());
            }
        }
        // invoke returns the method's boolean result boxed as a Boolean, which is unboxed here.
        return ((Boolean) retValue).booleanValue();
    }

    private static void dbgLog(String message) {
        Log.d(LOG_TAG, message);
    }

}
