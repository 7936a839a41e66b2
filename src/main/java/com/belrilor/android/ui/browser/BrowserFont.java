/*
 * Adapts an Android TextPaint to the AbstractFont interface used by the browser layout code,
 * reporting sizes from the paint's integer font metrics and caching character widths. Styles are
 * bit flags (1 bold, 2 italic, 4 underline, 8 strikethrough): derive turns them into a new
 * TextPaint, and getStyle reads them back from one. Two shared size-16 instances serve as the
 * proportional and monospace defaults.
 */
package com.belrilor.android.ui.browser;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;

import com.belrilor.mdp.ui.browser.AbstractFont;

import java.util.Arrays;

public class BrowserFont implements AbstractFont {

    public static final BrowserFont defaultFont = new BrowserFont(16, false);
    public static final BrowserFont fixedFont = new BrowserFont(16, true);

    private TextPaint textPaint;

    /**
     * Width cache for character codes 0 to 255, indexed by code; -1 means not measured yet.
     */
    private short[] widths;

    private int pointSize;
    private Paint.FontMetricsInt fontMetrics;
    /**
     * Reused one-element array for measureText, so a measurement allocates nothing.
     */
    private char[] oneCharArray = new char[1];

    BrowserFont(int size, boolean fixedWidth) {
        pointSize = size;
        textPaint = new TextPaint();
        textPaint.setTextSize(size);
        textPaint.setAntiAlias(true);
        textPaint.setSubpixelText(true);
        textPaint.setUnderlineText(false);
        textPaint.setTextSize(size);
        if (fixedWidth) {
            textPaint.setTypeface(Typeface.MONOSPACE);
        } else {
            textPaint.setTypeface(Typeface.SANS_SERIF);
        }
        fontMetrics = textPaint.getFontMetricsInt();
        widths = new short[256];

        Arrays.fill(widths, (short) -1);
    }

    /**
     * Wraps an existing paint unchanged; derive uses this to return its result.
     */
    BrowserFont(TextPaint paint, int size) {
        textPaint = paint;
        pointSize = size;
        fontMetrics = textPaint.getFontMetricsInt();
        widths = new short[256];

        Arrays.fill(widths, (short) -1);
    }

    public TextPaint getPaint() {
        return textPaint;
    }

    public AbstractFont getDefault() {
        return defaultFont;
    }

    /**
     * The result is always monospace, since fixedWidth is passed as true.
     */
    public AbstractFont getFixedFont(int style, int size, boolean antialias) {
        return derive(style, size, antialias, true);
    }

    public void setUnderlined(boolean u) {
        textPaint.setUnderlineText(u);
    }

    public AbstractFont derive(int style) {
        return derive(style, pointSize, textPaint.isAntiAlias(), isFixedWidth());
    }

    /**
     * fixedWidth forces the monospace typeface; otherwise a monospace base falls back to the
     * default typeface and any other base is kept. The default branch cannot be reached, because
     * style & 3 is always 0 to 3.
     */
    public AbstractFont derive(int style, int size, boolean antialias, boolean fixedWidth) {
        Typeface newTypeface;
        Typeface tf = textPaint.getTypeface();
        if (fixedWidth) {
            tf = Typeface.MONOSPACE;
        } else {
            if (tf == Typeface.MONOSPACE) {
                tf = Typeface.DEFAULT;
            }
        }
        // style bits: 1 = bold, 2 = italic, 4 = underlined, 8 = strikethrough
        switch (style & 3) {
        case 0:
            newTypeface = Typeface.create(tf, Typeface.NORMAL);
            break;
        case 1:
            newTypeface = Typeface.create(tf, Typeface.BOLD);
            break;
        case 2:
            newTypeface = Typeface.create(tf, Typeface.ITALIC);
            break;
        case 3:
            newTypeface = Typeface.create(tf, Typeface.BOLD_ITALIC);
            break;
        default:
            throw new RuntimeException("BrowserFont.derive: Cannot derive for style " + style);
        }
        TextPaint derivedPaint = new TextPaint();
        derivedPaint.setTypeface(newTypeface);
        derivedPaint.setTextSize(size);
        derivedPaint.setAntiAlias(true);
        derivedPaint.setSubpixelText(true);
        if ((style & 4) == 4) {
            derivedPaint.setUnderlineText(true);
        }
        if ((style & 8) == 8) {
            derivedPaint.setStrikeThruText(true);
        }

        // Fake italics by skewing when the base typeface is not italic
        if (((style & 2) == 2) && !tf.isItalic()) {
            derivedPaint.setTextSkewX(-0.35F);
        }
        return new BrowserFont(derivedPaint, size);
    }

    /**
     * Rebuilds the style bits from the current paint; a nonzero skew also counts as italic, so
     * italics faked by derive are reported too.
     */
    public int getStyle() {
        int s = 0;
        Typeface tf = textPaint.getTypeface();

        if (tf.isBold()) {
            s |= 1;
        }
        if (tf.isItalic() || (textPaint.getTextSkewX() != 0)) {
            s |= 2;
        }
        if (textPaint.isUnderlineText()) {
            s |= 4;
        }
        if (textPaint.isStrikeThruText()) {
            s |= 8;
        }
        return s;
    }

    public boolean isFixedWidth() {
        // Compares by identity with Typeface.MONOSPACE.
        return (textPaint.getTypeface() == Typeface.MONOSPACE);
    }

    public int getHeight() {
        // Android reports ascent as a negative number, so the three terms add up: ascent -15,
        // descent 4 and leading 2 give 21.
        return fontMetrics.leading - fontMetrics.ascent + fontMetrics.descent;
    }

    public int getPointSize() {
        return pointSize;
    }

    public int getPixelSize() {
        // Same sum as getHeight without the leading.
        return -fontMetrics.ascent + fontMetrics.descent;
    }

    public int getLeading() {
        return fontMetrics.leading;
    }

    public int getAscent() {
        return -fontMetrics.ascent;
    }

    public int getDescent() {
        return fontMetrics.descent;
    }

    /**
     * Adds 0.2 before rounding, so a measured 7.3 becomes 8 while 7.2 becomes 7. Codes up to 255
     * are measured once and then cached; higher codes are measured on every call.
     */
    public int getCharWidth(char ch) {
        if (ch <= 255) {
            short w = widths[ch];
            if (w == -1) {
                oneCharArray[0] = ch;
                w = (short)(Math.round(textPaint.measureText(oneCharArray, 0, 1) + 0.2));
                widths[ch] = w;
            }
            return w;
        }
        oneCharArray[0] = ch;
        return (short)(Math.round(textPaint.measureText(oneCharArray, 0, 1) + 0.2));
    }

    public int getStringWidth(String str) {
        // No 0.2 bias is added here, unlike getCharWidth.
        return Math.round(textPaint.measureText(str));
    }
}
