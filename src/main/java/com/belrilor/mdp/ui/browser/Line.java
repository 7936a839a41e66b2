/*
 * Keeps the items of one horizontal line as a singly linked list with a head and tail pointer,
 * plus the line's bounding rect and ascent. Lines are recycled through a static pool: newLine
 * takes a pooled or fresh Line, clears its rect and items and sets y, and put returns it to the
 * pool. The adjust methods move the rect to an absolute position and shift every item by the same
 * delta.
 */
package com.belrilor.mdp.ui.browser;

/**
 * A Line is a list of HtmlItems that occur on the same horizontal line.
 */
public final class Line {

    /**
     * Links lines in the pool; get clears it when a line leaves the pool.
     */
    Line next;
    public BrowserRect rect = new BrowserRect();
    public float ascent;

    private HtmlItem head;
    private HtmlItem tail;

    private void initializeState() {
        rect.set(0, 0, 0, 0);
        tail = head = null;
    }

    // Object recycling
    private static Line poolHead;
    /**
     * Number of lines held in the pool: put raises it only below 500, and get lowers it when it
     * reuses one.
     */
    public static int count = 0;

    // Create a new line at the specified y 
    public static Line newLine(float y) {
        Line line = Line.get();
        line.initializeState();
        line.rect.y = y;
        return line;
    }

    /**
     * Pops the pool head under the class lock, or allocates a new Line when the pool is empty; the
     * caller must reset its state, as newLine does.
     */
    private static synchronized Line get() {
        Line line;
        if (poolHead != null) {
            line = poolHead;
            poolHead = line.next;
            line.next = null;
            count--;
        } else {
            line = new Line();
        }
        return line;
    }

    /**
     * Once the pool holds 500 lines the line is left for the garbage collector, but its item list
     * is cleared either way.
     */
    public static synchronized void put(Line line) {
        if (count < 500) {
            line.next = poolHead;
            poolHead = line;
            count++;
        }
        // The items themselves are not recycled here.
        line.tail = null;
        line.head = null;
    }

    /**
     * Appends in constant time through tail; clearing item.next cuts any chain the item still
     * carried from an earlier list.
     */
    public void addItem(HtmlItem item) {
        if (head == null) {
            tail = item;
            head = item;
        } else {
            tail.next = item;
            tail = item;
        }
        item.next = null;
    }

    /**
     * Matches by identity and unlinks only the first match; an item not on the line leaves the
     * list unchanged.
     */
    public void removeItem(HtmlItem itemToRemove) {
        if (head == itemToRemove) {
            head = head.next;
        } else if (head != null) {
            for (HtmlItem item = head; item.next != null; item = item.next) {
                if (item.next == itemToRemove) {
                    // Removing the tail this way moves tail back to the item before it, so a
                    // later addItem links after that item.
                    item.next = item.next.next;
                    if (tail == itemToRemove) {
                        tail = item;
                    }
                    return;
                }
            }
        }
    }

    public boolean isEmpty() {
        return head == null;
    }

    public HtmlItem getFirstItem() {
        return head;
    }

    /**
     * Works by delta: with rect.x 10 and xpos 30 the delta is 20, so the rect and each item move
     * right by 20.
     */
    public void adjustXPos(float xpos) {
        float xdelta = xpos - rect.x;
        rect.x += xdelta;
        for (HtmlItem item = head; item != null; item = item.next) {
            item.translateX(xdelta);
        }
    }

    public void adjustYPos(float ypos) {
        float ydelta = ypos - rect.y;
        rect.y += ydelta;
        for (HtmlItem item = head; item != null; item = item.next) {
            item.translateY(ydelta);
        }
    }

    /**
     * True as soon as any item reports text; an empty line gives false.
     */
    public boolean hasText() {
        for (HtmlItem item = head; item != null; item = item.next) {
            if (item.hasText()) {
                return true;
            }
        }
        return false;
    }

    void debugPrint() {
        if (head != null) {
            for (HtmlItem item = head; item != null; item = item.next) {
                System.out.println("Item type=" + item.type + ", text=" + item.text +
                        ", x=" + item.rect.x + ", y=" + item.rect.y +
                        ", width=" + item.rect.width + ", height=" + item.rect.height);
            }
        }
    }
}
