package com.belrilor.mdp.ui.browser;

/**
 * One laid out piece of a page: a run of text, an image, a rule, a form field,
 * a map area, a table or cell, or a flowchart part. The type tells which:
 * 0 text, 1 image, 2 not painted, 3 line, 8 filled area, 17-19 form fields,
 * other values are areas whose bits select the shape (0x4 outline, 0xc circle,
 * 0x8 filled, 0x10 border, 0x20 flowchart decision link, 0x40 rounded).
 * Items of one Line are chained through next.
 */
public class HtmlItem {
    public HtmlItem next;
    public BrowserRect rect = new BrowserRect();
    public Line line;
    public int type;
    public String text;
    public AbstractFont font;
    public String anchor;
    public String link;
    public int linkId = -1;
    public int color;
    public int alignment;
    public AbstractImage image;
    public int inputPosition;
    public float baselineOffset;

    // Object recycling
    private static HtmlItem poolHead;
    /**
     * Number of items now in the pool; put stops adding at 500, so the pool never holds more.
     */
    private static int count = 0;

    public HtmlItem() {
    }

    /**
     * Creates an item at the given place, taking it from the pool when one is
     * free. baselineOffset is the shift of a sub- or superscript; the line
     * turns it into the offset of the baseline when the line is finished.
     */
    public static HtmlItem newHtmlItem(float x, float y, float width, float height,
            AbstractFont font, Line line, int inputPosition, float baselineOffset) {
        HtmlItem item = get();
        item.rect.set(x, y, width, height);
        item.font = font;
        item.line = line;
        item.inputPosition = inputPosition;
        item.baselineOffset = baselineOffset;
        return item;
    }

    /**
     * Synchronized with put, because poolHead and count are shared by every thread that creates
     * items. A pooled item is reset again here, so nothing from its last use carries over.
     */
    private static synchronized HtmlItem get() {
        HtmlItem item;
        if (poolHead != null) {
            item = poolHead;
            poolHead = item.next;
            count--;
            item.initializeState();
        } else {
            item = new HtmlItem();
        }
        return item;
    }

    /**
     * Gives an item back to the pool. Only plain items are kept; the subclasses
     * carry state of their own and are left to the garbage collector.
     */
    public static synchronized void put(HtmlItem item) {
        // Subclass items are never pooled, so get only ever hands out a plain HtmlItem.
        if (item == null || item.getClass() != HtmlItem.class) {
            return;
        }
        if (count < 500) {
            // Clearing here drops the references to line, font and image, so a pooled item does
            // not keep them reachable.
            item.initializeState();
            // next becomes the pool link, so a caller must no longer hold the item in a Line's
            // chain once it is put back.
            item.next = poolHead;
            poolHead = item;
            count++;
        }
    }

    private void initializeState() {
        next = null;
        rect.set(0, 0, 0, 0);
        line = null;
        type = 0;
        text = null;
        font = null;
        anchor = null;
        link = null;
        linkId = -1;
        color = 0;
        alignment = 0;
        image = null;
        inputPosition = 0;
        baselineOffset = 0;
    }

    public HtmlItem getNext() {
        return next;
    }

    public void translateX(float xOff) {
        rect.x += xOff;
    }

    public void translateY(float yOff) {
        rect.y += yOff;
    }

    /**
     * True for a text item with something to show.
     */
    public boolean hasText() {
        // A run of only whitespace counts as no text.
        return type == 0 && text != null && text.trim().length() > 0;
    }
}
