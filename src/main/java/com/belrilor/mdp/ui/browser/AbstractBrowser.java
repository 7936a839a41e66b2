/*
 * Lays out a small subset of HTML, or a flowchart path, as positioned lines and items, then paints
 * them and handles scrolling and hyperlink selection. Drawing, fonts, screen metrics, scrolling
 * and UI threading are left to subclasses through the abstract methods. setText or setPath clears
 * the old layout and creates a LayoutThread, but layout() starts it only once the margins are
 * known. The thread runs layoutHtml or the flowchart setPath, then calls done on the UI thread,
 * which sizes the extent and applies any position, anchor, selection or input position that
 * callers requested while loading. The layout fills the shared vectors items, lines, linkItems and
 * formItems, and focusRect, the visible window in content coordinates, drives scrolling, link
 * navigation and painting.
 */
package com.belrilor.mdp.ui.browser;

import com.belrilor.mdp.impl.ArraysImpl;
import com.belrilor.mdp.impl.ComparatorImpl;
import com.belrilor.mdp.impl.IntVectorImpl;
import com.belrilor.mdp.util.KeyValueTokenizer;
import com.belrilor.mdp.util.StringParser;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;
import java.util.Vector;

public abstract class AbstractBrowser {
    private static final boolean debug = false;

    /**
     * Placeholder text that layoutFormElement gives to every form field that is not a button,
     * until a value is entered or restored with setInputValues.
     */
    public static final String DEFAULT_INPUT_VALUE = "[Select to enter value]";

    public static final String FULL_INPUT_VALUE = "[Select to view full text]";

    /**
     * Size in pixels of the arrow item that addDownArrowButton places at the left of a flowchart
     * decision cell; the arrow's top sits half this height below the current y.
     */
    public static final int TRIANGLE_IMAGE_WIDTH = 20;

    public static final int TRIANGLE_IMAGE_HEIGHT = 10;

    public static final int CHECKBOX_WIDTH = 10;

    public static final int CHECKBOX_HEIGHT = 10;

    public static final int HR_LINE_BEFORE = -1;

    public static final int HR_LINE_AFTER = 1;

    public static final int NO_HR_LINE = 0;

    /**
     * Only half of this value is used, as the 2 pixel shift that addNumberCircleArea applies to
     * the circle and to its number text.
     */
    public static final int DEFAULT_BASELINE = 4;

    public static final int HORIZONTAL_OVERLAP = 10;

    /**
     * Height multiplier for form fields of type 19: a font that is 12 pixels tall gives a field 36
     * pixels tall plus twice formPadding.
     */
    public static final int FORM_AREA_LINES = 3;

    /**
     * Bits of style checked in layout(): when set, the extent is never narrower or lower than the
     * visible area.
     */
    public static final int USE_ALL_WIDTH = 0x01;

    public static final int USE_ALL_HEIGHT = 0x02;

    /**
     * Directions that moveFocus remembers, so that pushing twice against the same horizontal edge
     * can move to the next or previous section.
     */
    private static final int DIRECTION_LEFT = 1;

    private static final int DIRECTION_RIGHT = 2;

    /**
     * Percentages of the visible size used as the minimum extent when popupScreenDefault is false
     * and the matching USE_ALL bit is clear; a visible width of 320 gives at least 192 pixels.
     */
    private static final double MINUMUM_POPUP_WIDTH_FACTOR = 60;

    private static final double MINUMUM_POPUP_HEIGHT_FACTOR = 30;

    /**
     * Every HtmlItem of the layout, mostly in creation order; createDuplicateTextItem inserts a
     * copy right after its original, and image map areas are re-sorted in place. Anchor lookup,
     * the first visible item and the selected item are all found by scanning this vector.
     */
    protected Vector items;

    /**
     * Layout rows in top-to-bottom order; painting, width checks and getFirstVisibleLine walk this
     * vector. disposeLayout returns each Line to its pool before clearing it.
     */
    protected Vector lines;

    /**
     * Filled only by layoutNode; parseFlowchartNodes compares its size before and after each node
     * to find the table just created for that node.
     */
    protected Vector tables;

    /**
     * Form fields in document order; index i of getInputValues and setInputValues refers to
     * element i here.
     */
    protected Vector formItems;

    /**
     * Items that can be selected as hyperlinks, searched by linkId during keyboard navigation,
     * touch selection and getSelectedItem.
     */
    private Vector linkItems;

    /**
     * Text and image items placed since the last whitespace or block tag. When a word overruns the
     * right margin, moveLayoutText moves these items to the next line together; clearLayoutText
     * empties the run at each whitespace and block tag.
     */
    private Vector layoutTextItems;

    /**
     * The visible window in content coordinates: x and y are the scroll offsets, width and height
     * come from getVisibleWidth and getVisibleHeight.
     */
    protected BrowserRect focusRect;

    /**
     * linkId of the selected hyperlink, or -1 when nothing is selected.
     */
    protected int selectedHyperlink;

    /**
     * linkId given to the next hyperlink. It grows on a closing a tag that ended a link, after
     * each form element, and for each image map area or flowchart link.
     */
    private int hyperlinkId;

    protected int formPadding;

    /**
     * Content extent found by layout; getPreferredWidth and getPreferredHeight fall back to the
     * screen size while these are 0.
     */
    private float maxHeight;

    private float maxWidth;

    /**
     * Layout cursor. Text items get their top at ypos minus font ascent and leading, so ypos acts
     * as the baseline of the current line until adjustLinePosition moves the line.
     */
    private float xpos;

    private float ypos;

    /**
     * Time passed to the last moveFocus call, used to tell a held push at the edge from a fresh
     * one.
     */
    private int directionTime;

    private int lastDirection;

    /**
     * Step size for moveFocus in eighths of the visible size: 2 moves a quarter of the view per
     * step.
     */
    protected int scrollDistance;

    /**
     * When true, a page move keeps an eighth of the previous view on screen.
     */
    protected boolean scrollOverlap;

    protected boolean hasFocus;

    /**
     * Target URL and delay in seconds from a meta refresh tag; metaDelay is -1 when no delay was
     * parsed.
     */
    private String metaUrl;

    private long metaDelay;

    /**
     * Bitmask of USE_ALL_WIDTH and USE_ALL_HEIGHT.
     */
    private int style = 0;

    /**
     * HTML being shown; layout() lays it out again from here when the screen width changes.
     */
    protected String text;
    protected FlowchartPath path;
    
    /**
     * True from setText or setPath until done runs or the layout thread stops after an interrupt.
     */
    private boolean loading;

    public boolean isLoading() {
        return loading;
    }

    /**
     * False after new content is set. layout() then first sets a screen-sized extent and asks for
     * another layout pass; the layout thread is started only on that later pass.
     */
    private boolean layoutDone;

    protected boolean wordWrap;

    protected boolean imageScaling;

    protected boolean antiAliasing;

    /**
     * When false, the extent is padded to the MINUMUM_POPUP percentages of the visible size.
     */
    protected boolean popupScreenDefault;

    /**
     * Half the side of the square hit box that checkHyperlink(x, y) builds around a touch point.
     */
    private int touchArea;

    /**
     * Requests received while layoutThread is set; done applies them once the layout exists, and
     * disposeLayout resets them.
     */
    private int delayedHyperlinkId;

    private int delayedInputPosition;

    private BrowserPoint delayedInputPositionOffset;

    private BrowserPoint delayedPosition;

    private String delayedAnchor;

    protected String fontFamily;

    protected int fontSize;

    protected UrlListener urlListener;

    /**
     * Maps from a map name to a Line holding its area items; an image with usemap removes its
     * entry, so each map serves one image.
     */
    protected Hashtable maps;

    /**
     * Set from setText or setPath until done or an interrupt clears it. Most setters test it and
     * store their request as a delayed value instead of acting on an incomplete layout.
     */
    private LayoutThread layoutThread;

    /**
     * Set by LayoutThread.interrupt; layoutHtml stops its loop when it sees it, and run then skips
     * done.
     */
    private boolean interrupted;

    /**
     * Guards layout() so the layout thread is started at most once.
     */
    private boolean layoutThreadInvoked;

    protected int backgroundColor = 0xFFFFFF;

    protected AbstractImage backgroundImage;

    /**
     * Screen width seen by the last layout() call; a different value on a later call forces a full
     * relayout.
     */
    private float screenWidth;

    /**
     * Reused element into which each list bullet text is parsed before it is laid out as text.
     */
    Element bulletElement;

    Element horizontalRuleElement;

    /**
     * Capacity of buf, the scratch array that collects characters of the pending text item;
     * layoutTextElement grows it through Element.grow.
     */
    private int maxbufidx;

    private char[] buf;		// character buffer

    /* Related to flowchart start */
    protected FlowchartEngine flowchartEngine;

    /**
     * Table cell that receives finished lines; addNewLine hands currentLine to it before starting
     * a new one.
     */
    private HtmlCell currentCell;

    private Line currentLine;
    
    /**
     * Extra vertical space added above the content of every flowchart cell.
     */
    protected final int FLOWCHART_CELL_EXTRA_PAD = 6;

    /**
     * Set by code outside this class; done moves these into delayedPosition and
     * delayedHyperlinkId, so they win over the ordinary delayed values.
     */
    protected BrowserPoint flowchartDelayedPosition;

    protected int flowchartDelayedHyperlinkId = -1;
 
    /**
     * Left margin of flowchart layout, also used to place the node tables.
     */
    protected static final int FLOWCHART_LEFT_MARGIN = 30;

    private final byte TOP_PAD_Y = 20;

    /**
     * Space reserved at the right for flowchart number circles: layout() subtracts it from
     * rightMargin. Both setPath variants set it to 45, while disposeLayout sets it to 0.
     */
    private byte circle_padding = (byte)45;
    
    /**
     * Right edge for content, recomputed by layout() from the visible width. Table layout lowers
     * it by the left margin while a table is open and restores it at the closing tag.
     */
    protected int rightMargin;
    
    /**
     * Always includes padding, because setLeftMargin adds padding to the value given.
     */
    protected int leftMargin;
    
    protected int padding;

    /**
     * Null after disposeLayout or when the page had no meta refresh tag.
     */
    public String getMetaUrl() {
        return metaUrl;
    }

    public AbstractBrowser(int padding) {
        this(padding, 0);
    }
    
    /**
     * rightMargin stays 0 until layout() computes it from the visible width; leftMargin starts
     * equal to padding.
     */
    public AbstractBrowser(int padding, int style) {
        this.items = new Vector();
        this.lines = new Vector();
        this.tables = new Vector();
        this.formItems = new Vector();
        this.linkItems = new Vector();
        this.layoutTextItems = new Vector();
        this.focusRect = new BrowserRect();
        this.selectedHyperlink = -1;
        this.formPadding = 2;
        this.scrollDistance = 1;
        this.scrollOverlap = true;
        this.wordWrap = true;
        this.imageScaling = true;
        this.antiAliasing = false;
        this.popupScreenDefault = true;
        this.touchArea = 30;
        this.delayedHyperlinkId = -1;
        this.delayedInputPosition = -1;
        this.fontFamily = "BBSansSerif";
        this.fontSize = 8;
        this.bulletElement = new Element(0, null, null);
        this.horizontalRuleElement = new Element(0, null, null);
        this.maxbufidx = 1024;
        this.buf = new char[this.maxbufidx];
        this.padding = padding;
        this.leftMargin = padding;
        this.style = style;
    }

    public void setFontFamily(String family) {
        this.fontFamily = family;
    }

    public String getFontFamily() {
        return this.fontFamily;
    }

    public void setFontSize(int size) {
        this.fontSize = size;
    }

    public int getFontSize() {
        return this.fontSize;
    }

    public void setWordWrap(boolean wrap) {
        this.wordWrap = wrap;
    }

    public void setPopupScreenDefault(boolean popup) {
        this.popupScreenDefault = popup;
    }
    
    public boolean getWordWrap() {
        return this.wordWrap;
    }

    public boolean getPopupScreenDefault() {
        return this.popupScreenDefault;
    }
    
    public void setImageScaling(boolean scaling) {
        this.imageScaling = scaling;
    }

    public boolean getImageScaling() {
        return this.imageScaling;
    }

    public void setAntiAliasing(boolean aliasing) {
        this.antiAliasing = aliasing;
    }

    public boolean getAntiAliasing() {
        return this.antiAliasing;
    }

    public void setUrlListener(UrlListener listener) {
        this.urlListener = listener;
    }

    public UrlListener getUrlListener() {
        return this.urlListener;
    }

    public void setScrollDistance(int distance) {
        this.scrollDistance = distance;
    }

    public int getScrollDistance() {
        return this.scrollDistance;
    }

    public void setScrollOverlap(boolean overlap) {
        this.scrollOverlap = overlap;
    }

    public boolean getScrollOverlap() {
        return this.scrollOverlap;
    }

    public int getPadding() {
        return this.padding;
    }
   
    /**
     * A padding of 5 and setLeftMargin(30) give 35; disposeLayout calls this with 0, so the margin
     * falls back to the padding.
     */
    public void setLeftMargin(int leftMargin) {
        this.leftMargin = this.padding + leftMargin;
    }
   
    public int getLeftMargin() {
        return this.leftMargin;
    }
    
    /**
     * layout() writes rightMargin directly from the visible width, which replaces any value set
     * here.
     */
    public void setRightMargin(int rightMargin) {
        this.rightMargin = this.padding + rightMargin;
    }
   
    public int getRightMargin() {
        return this.rightMargin;
    }
    
    public void setTouchArea(int pixels) {
        this.touchArea = pixels;
    }

    public int getTouchArea() {
        return this.touchArea;
    }

    public void setFormPadding(int padding) {
        this.formPadding = padding;
    }

    public int getFormPadding() {
        return this.formPadding;
    }

    /**
     * Returns null when there is no flowchart engine or the anchor is null; otherwise it returns
     * whatever the engine gives for the anchor.
     */
    public String getNodeTextForAnchor(String anchor) {
        String text = null;
        if (this.flowchartEngine != null) {
            if (anchor != null) {
                text = this.flowchartEngine.getNodeText(anchor);
            }
        }
        return text;
    }

    /**
     * Replaces any earlier engine and builds its nodes from the stream; nothing is laid out until
     * setPath is called.
     */
    public void setFlowchartData(ByteArrayInputStream bais) {
        this.flowchartEngine = new FlowchartEngine(this);
        this.flowchartEngine.createNodes(bais);
    }
    
    /**
     * A null path becomes an empty FlowchartPath; without a flowchart engine the call changes
     * nothing.
     */
    public void setPath(FlowchartPath path) {
        if (path == null) {
            path = new FlowchartPath();
        }
        if (flowchartEngine != null) { 
            setPath(path, true);
        }
    }

    /**
     * Stops a running layout first and waits for it, so that two threads never fill the shared
     * vectors at once.
     */
    private void setPath(FlowchartPath path, boolean updateLayout) { 
        if (layoutThread != null) {
            try {
                layoutThread.interrupt();
                layoutThread.join();
            } catch (Exception e) {}
            layoutThread = null;
            interrupted = false;
        }
        // disposeLayout resets the scroll position, so the current one is saved here and stored as
        // delayedPosition for done to restore.
        BrowserPoint pt = getPosition();
        disposeLayout();
        // disposeLayout sets circle_padding to 0, so it must be set again afterwards.
        this.circle_padding = 45;
        this.delayedPosition = pt;
        this.path = path; 
        if (this.path != null) {
            loading = true;
       
            // Create a layout state object with the defaults.
            LayoutState ls = new LayoutState(getDefaultFont(), antiAliasing);
            // Flowchart defaults: decision cells without choice text use the minimum node width,
            // and the left margin leaves room for the return arrows.
            ls.minimumFlowchartNodeWidth = 150;
            ls.flowchartCell = true;
            ls.isLink = false;
            ls.leftMargin = FLOWCHART_LEFT_MARGIN; 
            // A first guess based on the screen width; layout() overwrites both margins of this
            // state just before it starts the thread.
            ls.rightMargin = getScreenWidth() - FLOWCHART_LEFT_MARGIN;
            setLeftMargin(FLOWCHART_LEFT_MARGIN);
            // The thread is only created here; layout() starts it once the visible width is known.
            this.layoutThread = new LayoutThread(path, ls);
            this.layoutThreadInvoked = false;
            this.layoutDone = false;
            if (updateLayout) {
                updateLayout();
            }
        }
    }
    
    /**
     * Background task that runs one layout. The text constructor lays out HTML; the path
     * constructor with an anchor lays out that node's HTML, and without an anchor lays out the
     * whole flowchart path.
     */
    private class LayoutThread extends Thread {
        private String text;
        private FlowchartPath path;
        private String anchor;
        private LayoutState ls;

        LayoutThread(String text, LayoutState ls) {
            this.text = text;
            this.ls = ls;
        }

        LayoutThread(FlowchartPath path, String anchor, LayoutState ls) {
            this.path = path;
            this.anchor = anchor;
            this.ls = ls;
        }

        public LayoutThread(FlowchartPath path, LayoutState ls) {
            this.path = path;
            this.ls = ls;
        }

        /**
         * The flag is set before the thread interrupt, so layoutHtml stops at its next element
         * even when the thread is not blocked.
         */
        @Override
        public void interrupt() {
            AbstractBrowser.this.interrupted = true;
            super.interrupt();
        }

        @Override
        public void run() {
            // Only the first matching case runs: text wins over path, and with a path, an anchor
            // selects a single node's HTML.
            try {
                if (text != null) {
                    layoutHtml(text, ls);
                } else if (path != null) {
                    if (anchor != null){
                        String text = flowchartEngine.getNodeText(anchor);
                        layoutHtml(text, ls);
                    } else {
                        setPath(path, ls);
                    }
                }
                text = null;
                path = null;
                // An interrupted layout is dropped without calling done; the thread clears its own
                // state because no completion handler will run.
                if (AbstractBrowser.this.interrupted) {
                    AbstractBrowser.this.interrupted = false;
                    loading = false;
                    layoutThread = null;
                } else {
                    // done runs on the UI thread and receives this instance, so a thread that has
                    // been replaced in the meantime is ignored.
                    runInUiThread(new Runnable() {
                        @Override
                        public void run() {
                            done(LayoutThread.this);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
                System.out.println("LayoutThread.run: " + e);
                disposeLayout();
                runInUiThread(new Runnable() {
                    @Override
                    public void run() {
                        done(LayoutThread.this);
                    }
                });
            }
        }
    }

    /**
     * Runs on the layout thread. While layoutThread is set, disposeLayout stores (0, 0) as
     * delayedPosition, so the earlier delayed position is kept and put back afterwards.
     */
    protected void setPath(FlowchartPath fppath, LayoutState ls) {
        FlowchartNode[] nodes;
        BrowserPoint pt = delayedPosition;
        disposeLayout();
        this.circle_padding = 45;
        
        setLeftMargin(FLOWCHART_LEFT_MARGIN);
        this.path = fppath;
        this.delayedPosition = pt;
        
        if (flowchartEngine != null) { 
            try {
                // An invalid path makes the engine throw FlowchartPathException, and the engine's
                // default path is shown instead.
                flowchartEngine.setPath(fppath);
                nodes = flowchartEngine.getPath();
            } catch (FlowchartPathException e) {
                nodes = flowchartEngine.getDefaultPath();
            }
            parseFlowchartNodes(nodes, ls);
        }
        // The extent is the furthest right and bottom edge of any line; 100 pixels are added below
        // the last line.
        int maxHeight = 0;
        int maxWidth = 0;
        int noOfLine = this.lines.size();
        Line line;
        for (int i = 0; i< noOfLine; i++) {
            line = (Line)lines.elementAt(i);
            maxWidth = Math.max(maxWidth, (int)(line.rect.x + line.rect.width));
            maxHeight = Math.max(maxHeight, (int)(line.rect.y + line.rect.height));
        }
        this.maxWidth = maxWidth;
        this.maxHeight = maxHeight + 100;
    }
 
    public void setText(String text) {
        setText(text, true);
    }

    /**
     * Same sequence as the private setPath: stop and join any running layout, clear the old one,
     * then prepare a thread that layout() will start.
     */
    private void setText(String text, boolean updateLayout) {
        if (layoutThread != null) {
            try {
                layoutThread.interrupt();
                layoutThread.join();
            } catch (Exception e) {}
            layoutThread = null;
            interrupted = false;
        }
        disposeLayout();
        this.text = text;
        if (this.text != null) {
            loading = true;

            // Create a layout state object with the defaults.
            LayoutState ls = new LayoutState(getDefaultFont(), antiAliasing);

            this.layoutThread = new LayoutThread(text, ls);
            this.layoutThreadInvoked = false;
            this.layoutDone = false;
            if (updateLayout) {
                updateLayout();
            }
        }
    }

    public void setBackgroundImage(AbstractImage image) {
        this.backgroundImage = image;
    }

    public AbstractImage getBackgroundImage() {
        return this.backgroundImage;
    }

    public void setBackgroundColor(int color) {
        this.backgroundColor = color;
    }

    public int getBackgroundColor() {
        return this.backgroundColor;
    }

    /**
     * While a layout is running the anchor is only stored and done calls this again later. A
     * leading '#' is stripped. With a flowchart engine and node text for the anchor, the content
     * is replaced by that node's HTML through setText.
     */
    public void setAnchor(String anchor) {
       if (layoutThread == null) {
            this.delayedAnchor = null;
            if (anchor.startsWith("#"))
                anchor = anchor.substring(1);
            if (flowchartEngine != null) {
                String text = getNodeTextForAnchor(anchor);
                if(text != null) {
                    setText(text);
                }
             }
            // The search compares anchors without regard to case and uses the first match in
            // items.
            HtmlItem item = getAnchorItem(anchor);
            if (item != null) {
                setXPosition(item.rect.x, item.rect.X2());
                this.focusRect.y = item.rect.y;
                // A target within 4 pixels of the top scrolls fully to 0.
                if (this.focusRect.y < 4) {
                    this.focusRect.y = 0;
                }
                setVerticalScroll(this.focusRect.y);
                // Jumping to an anchor drops any selected link and repaints so the old highlight
                // disappears.
                if (this.selectedHyperlink != -1) {
                    this.selectedHyperlink = -1;
                    invalidate();
                }
            }
        } else {
            this.delayedAnchor = anchor;
        }
    }

    /**
     * While a layout is running the id is stored for done. Otherwise it scrolls only when the
     * link's item is not wholly inside the visible window.
     */
    public void setSelectedHyperlink(int hyperlinkId) {
        if (layoutThread == null) {
            this.delayedHyperlinkId = -1;
            this.selectedHyperlink = hyperlinkId;
            if (this.selectedHyperlink >= 0) {
                HtmlItem item = getSelectedItem();
                if (item != null) {
                    // If the hyperlink is in the display area, don't do anything
                    if (!this.focusRect.contains(item.rect)) {
                        setXPosition(item.rect.x, item.rect.X2());
                        this.focusRect.y = item.rect.y;
                        setVerticalScroll(this.focusRect.y);
                    }
                }
            }
        } else {
            this.delayedHyperlinkId = hyperlinkId;
        }
    }

    public int getSelectedHyperlink() {
        return this.selectedHyperlink;
    }

    /**
     * Keeps the selection only when some item with its linkId intersects the view and its right
     * and bottom edges lie inside it; items are searched from the end. Otherwise the selection is
     * cleared and the widget repainted.
     */
    protected void checkSelectedHyperlink() {
        if (this.selectedHyperlink != -1) {
            for (int i = items.size() - 1; i >= 0; i--) {
                HtmlItem item = (HtmlItem) items.elementAt(i);

                if (item.linkId == this.selectedHyperlink) {
                    if (    this.focusRect.intersects(item.rect)
                         && item.rect.X2() <= this.focusRect.X2()
                         && item.rect.Y2() <= this.focusRect.Y2()
                       ) {
                        return;
                    }
                }
            }
            this.selectedHyperlink = -1;
            invalidate();
        }
    }

    /**
     * checkHyperlink then clears the selection if the selected link is no longer in view.
     */
    public void setOrigin(int x, int y) {
        this.focusRect.x = x;
        this.focusRect.y = y;
        checkHyperlink();
    }

    /**
     * Clamps y so that the window does not pass maxHeight, then clamps x to the widest line now in
     * view; y is set first because that width depends on focusRect.y. With maxHeight 1000 and a
     * height of 300, a requested y of 900 becomes 700. The passed point is changed in place.
     */
    public void setPosition(BrowserPoint position) {
        if (layoutThread == null) {
            this.delayedPosition = null;
            if (position.y > this.maxHeight - this.focusRect.height) {
                position.y = Math.max(0, this.maxHeight - this.focusRect.height);
            }
            this.focusRect.y = position.y;
            int width = getLineWidthInFocus();
            if (position.x > width - this.focusRect.width) {
                position.x = Math.max(0, width - this.focusRect.width);
            }
            this.focusRect.x = position.x;

            setVerticalScroll(this.focusRect.y);
            setHorizontalScroll(this.focusRect.x);
            checkSelectedHyperlink();
        } else {
            this.delayedPosition = position;
        }
    }

    /**
     * A target that ends within one screen width scrolls to 0; near the right end the view is
     * right-aligned with the widest line; otherwise x is placed an eighth of the width before the
     * target. With width 240, x 500 and line width 1000, focusRect.x becomes 470.
     */
    public void setXPosition(float x, float x2) {
        if (x2 < this.focusRect.width) {
            this.focusRect.x = 0;
        } else {
            int width = getLineWidthInFocus();
            if (x > width - this.focusRect.width) {
                this.focusRect.x = width - this.focusRect.width;
            } else {
                this.focusRect.x = x - (this.focusRect.width / 8);
            }
        } 
       setHorizontalScroll(this.focusRect.x);
    }
    
    /**
     * Returns a new point, so callers may change it without moving the view.
     */
    public BrowserPoint getPosition() {
        return new BrowserPoint(this.focusRect.x, this.focusRect.y);
    }

    /**
     * A negative input position is ignored. A text item matches when the position lies in its
     * range, both ends included; an image item matches only at its exact position. The optional
     * offset is added to the item's origin before scrolling.
     */
    public void setInputPosition(int inputPosition, BrowserPoint offset) {
        if (inputPosition >= 0) {
            if (layoutThread == null) {
                HtmlItem item;
                //
                // Find the item with requested input position
                //
                int n = items.size();
                for (int i = 0; i < n; i += 1) {
                    item = (HtmlItem) items.elementAt(i);
                    if (    (item.type == 0 && item.inputPosition <= inputPosition && item.inputPosition + item.text.length() >= inputPosition)
                            || (item.type == 1 && item.inputPosition == inputPosition))
                    {
                        BrowserPoint itemOffset = new BrowserPoint((float)item.rect.x, (float)item.rect.y);
                        if (offset != null) {
                            itemOffset.translate(offset);
                        }
                        setPosition(itemOffset);
                        return;
                    }
                }
            } else {
                this.delayedInputPosition = inputPosition;
                this.delayedInputPositionOffset = offset;
            }
        }
    }

    /**
     * The offset receives the view origin minus the item origin, so passing the result and this
     * offset back to setInputPosition restores the same view after a relayout. Returns -1 when no
     * text or image item is visible.
     */
    public int getInputPosition(BrowserPoint offset) {
        int inputPosition;
        HtmlItem item = getFirstVisibleItem();
        if (item != null) {
            if (offset != null) {
                offset.set(this.focusRect.x - item.rect.x, this.focusRect.y - item.rect.y);
            }
            inputPosition = item.inputPosition;
        } else {
            inputPosition = -1;
        }
        return inputPosition;
    }


    /**
     * Returns null rather than an empty array when there are no form fields.
     */
    public String[] getInputValues() {
        String[] inputValues;

        if (this.formItems.size() == 0) {
            inputValues = null;
        } else {
            inputValues = new String[this.formItems.size()];
            for (int i = 0; i < this.formItems.size(); i++) {
                FormItem formItem = (FormItem) this.formItems.elementAt(i);
               inputValues[i] = formItem.text;
            }
        }
        return inputValues;
    }

    /**
     * Values beyond the number of form fields are ignored; fields without a value keep their text.
     */
    public void setInputValues(String[] inputValues) {
        FormItem formItem;
        if (inputValues != null) {
            for (int i = 0; i < inputValues.length; i++) {
                if (i < this.formItems.size()) {
                    formItem = (FormItem) this.formItems.elementAt(i);
                    formItem.text = inputValues[i];
                }
            }
        }
    }

    /**
     * Runs on the UI thread once a layout thread has finished. A thread that has already been
     * replaced is ignored.
     */
    private void done(LayoutThread currentInstance) {
        // Only the current layout thread may finish the layout
        if (layoutThread == currentInstance) {
            try {
                layoutThread = null;
                loading = false;
                // The extent is set before updateLayout so that the visible width and height read
                // next reflect the new content.
                this.setExtent(getPreferredWidth(), getPreferredHeight());
                updateLayout();
                this.focusRect.width = getVisibleWidth();
                this.focusRect.height = getVisibleHeight();

                // setPosition(0, 0) clears delayedPosition now that no thread is set, so the
                // pending position is saved around the call.
                BrowserPoint pendingPosition = delayedPosition;
                setPosition(new BrowserPoint(0, 0));
                delayedPosition = pendingPosition;
               
                if (delayedAnchor != null)
                    setAnchor(delayedAnchor);
                
                // A hyperlink id requested by the flowchart takes precedence over one stored by
                // setSelectedHyperlink.
                if(flowchartDelayedHyperlinkId != -1) {
                    this.delayedHyperlinkId = flowchartDelayedHyperlinkId;
                    flowchartDelayedHyperlinkId = -1;
                }
                
                if (delayedHyperlinkId != -1) {
                    setSelectedHyperlink(delayedHyperlinkId);
                } 
                
                // Likewise a flowchart position replaces the stored one; the position is applied
                // after the anchor and the selection, so it decides where the view ends up.
                if (flowchartDelayedPosition != null) {
                    delayedPosition = flowchartDelayedPosition;
                    flowchartDelayedPosition = null;
                }

                if (delayedPosition != null) {
                    setPosition(delayedPosition);
                }
                if (delayedInputPosition != -1)
                    setInputPosition(delayedInputPosition, delayedInputPositionOffset);

                if (urlListener != null) {
                    urlListener.doneLoading();
                }

                // Only a refresh whose delay parsed as 0 is followed here; other delays are left
                // to the listener.
                if (metaUrl != null && metaDelay == 0 && urlListener != null){
                    urlListener.refreshUrl(metaUrl);
                }

            } catch (Exception e) {
                System.out.println("BrowserField.done: " + e);
                disposeLayout();
            }
        }
    }

    /**
     * The finished line goes to the open table cell before the new line is started.
     * runningWhitespace is set so that whitespace at the start of the new line is dropped.
     */
    private Line addNewLine(float ypos, LayoutState ls) {
        if (currentCell != null) {
            currentCell.addLine(currentLine);
        }
        Line l = Line.newLine(ypos);
        lines.addElement(l);
        currentLine = l;
        ls.runningWhitespace = true;
        return l;
    }

    /**
     * Only space, tab, newline and carriage return count; layoutTextElement collapses each run of
     * them into one space.
     */
    boolean isWhitespace(char ch) {
        boolean whitespace;

        switch (ch) {
        case ' ':
        case '\t':
        case '\n':
        case '\r':
            whitespace = true;
            break;

        default:
            whitespace = false;
            break;
        }

        return whitespace;
    }

    /**
     * Returns all items and lines to their pools and resets every layout and selection value. The
     * left margin falls back to padding and circle_padding to 0, which both setPath variants set
     * again afterwards.
     */
    public synchronized void disposeLayout() {
        int i;
        for (i = 0; i < items.size(); i++) {
            HtmlItem item = (HtmlItem)items.elementAt(i);
            HtmlItem.put(item);
        }
        for (i = 0; i < lines.size(); i += 1) {
            Line line = (Line) lines.elementAt(i);
            Line.put(line);
        }
        setLeftMargin(0);
        this.circle_padding = (byte)0;
        items.removeAllElements();
        linkItems.removeAllElements();
        lines.removeAllElements();
        formItems.removeAllElements();
        linkItems.removeAllElements();
        this.hyperlinkId = 0;
        this.maxHeight = this.maxWidth = this.ypos = 0;
        this.xpos = this.leftMargin;
        this.delayedHyperlinkId = -1;
        this.selectedHyperlink = -1;
        this.delayedPosition = null;
        this.delayedInputPosition = -1;
        this.delayedAnchor = null;
        // While a layout thread is set this only stores (0, 0) as delayedPosition; otherwise it
        // scrolls to the top.
        setPosition(new BrowserPoint(0,0));
        this.text = null;
        this.path= null;
        this.metaDelay = -1;
        this.metaUrl =  null;
        loading = false;
    }

    /**
     * Reads elements one by one and updates the LayoutState and the layout vectors. Text elements
     * go to layoutTextElement; tags are dispatched by their lower-case name, split into
     * one-letter, two-letter and longer tags, and after each tag the font style is rebuilt from
     * the flags.
     */
    private synchronized void layoutHtml(String text, LayoutState ls) {
        addNewLine(this.ypos, ls);

        Element elt = new Element(0, null, null);
        int idx = 0;
        int maxidx = text.length();
        boolean initialPaint = false;
        
        // Stops early when the thread has been interrupted, leaving a partial layout that
        // disposeLayout will clear.
        while (idx < maxidx && !interrupted) {
            // Repaints once the layout passes the bottom of the view, outside tables, so the first
            // screen appears before the layout finishes.
            if (    ! initialPaint && this.ypos > this.focusRect.height
                    && ls.getTable() == null)
            {
                invalidate();
                initialPaint = true;
            }

            // Records the source offset of each element, so items can be mapped back to input
            // positions.
            ls.inputPos = idx;
            idx = elt.readNextElement(text, idx);
            
            // Type 0 is text and type 1 a tag; any other element type is skipped.
            if (elt.type == 0) {
                layoutTextElement(elt, ls, this.wordWrap);
            } else {
                if (elt.type == 1) {
                    String ltag = elt.tag.toLowerCase();
                    int taglength = elt.tag.length();
                    boolean ignoreCase = true;
                    
                    if (taglength == 1) {
                        switch (ltag.charAt(0)) {
                        case 'a':
                            // Only a closing tag that ends a real link moves hyperlinkId on; a
                            // form element has already moved it on and cleared isLink.
                            if (elt.isClosingTag()) {
                                if (ls.isLink) {
                                    ls.isLink = false;
                                    this.hyperlinkId += 1;
                                }
                            } else {
                                // A pending named anchor that got no text yet is kept on an empty
                                // text item, so it can still be found by getAnchorItem.
                                if (ls.anchor != null)
                                    createNewTextItem(ls, "");
                                ls.anchor = elt.getAttributeVal("name");
                                ls.linkTarget = elt.getAttributeVal("href");
                                ls.isLink = ls.linkTarget != null;
                                if (ls.isLink) {
                                    if (ls.linkTarget != null) {
                                        // A link target that FormItem recognizes as an embedded
                                        // field becomes a form element instead of link text.
                                        if (FormItem.isEmbeddedField(ls.linkTarget)) {
                                            layoutFormElement(elt, ls);
                                        }
                                    }
                                }
                            }
                            break;

                        case 'b':
                            ls.isBold = !elt.isClosingTag();
                            break;

                        case 'i':
                            ls.isItalic = !elt.isClosingTag();
                            break;

                        case 'p':
                            // Block tags clear the word run, so a later overrun cannot move words
                            // from before the tag.
                            clearLayoutText();
                            if (elt.isClosingTag()) {
                                endParagraph(ls);
                            } else {
                                startParagraph(ls);
                            }
                            break;

                        case 's':
                            ls.isStrikeThrough = !elt.isClosingTag();
                            break;

                        case 'u':
                            ls.isUnderline = !elt.isClosingTag();
                            break;
                        }
                    } else {
                    if (taglength == 2) {
                        char secondChar = ltag.charAt(1);

                        switch (ltag.charAt(0)) {
                        case 'b':
                            // <br>
                            if (secondChar == 'r') {
                                forcedLineBreak(ls);
                                clearLayoutText();
                            }
                            break;

                        case 'd':
                            clearLayoutText();
                            switch (secondChar) {
                            // dd indents 12 pixels from the hanging margin but keeps at least 50
                            // pixels before the right margin; closing dd or dt returns to the
                            // hanging margin.
                            case 'd':
                                if (elt.isClosingTag()) {
                                    ls.leftMargin = ls.hangingMargin;
                                } else {
                                    ls.leftMargin = Math.min(ls.hangingMargin+12, ls.rightMargin - 50);
                                }
                                lineBreakIfNeeded(ls);
                                break;

                            // An opening dl saves the current left margin as the hanging margin
                            // that dd and dt indent from.
                            case 'l':
                                if (elt.isClosingTag()) {
                                    ls.leftMargin = ls.hangingMargin;
                                } else {
                                    ls.hangingMargin = ls.leftMargin;
                                }
                                lineBreakIfNeeded(ls);
                                ls.padding = 12;
                                break;

                            case 't':
                                ls.leftMargin = ls.hangingMargin;
                                lineBreakIfNeeded(ls);
                                break;
                            }
                            break;

                        case 'e':
                            // <em>
                            if (secondChar == 'm')
                                ls.isItalic = !elt.isClosingTag();
                            break;

                        case 'h':
                            clearLayoutText();
                            switch (secondChar) {
                            // Headings only switch bold on or off and add 12 pixels above the next
                            // line; the font size stays the same.
                            case '1':
                            case '2':
                            case '3':
                            case '4':
                            case '5':
                            case '6':
                                if (elt.isClosingTag())
                                    ls.isBold = false;
                                else
                                    ls.isBold = true;
                                lineBreakIfNeeded(ls);
                                ls.padding = 12;
                                break;

                            // A rule gets a line of its own: break before, place the rule, then
                            // break after.
                            case 'r':
                                lineBreakIfNeeded(ls);
                                layoutLineElement(elt, ls);
                                forcedLineBreak(ls);
                                break;
                            }
                            break;

                        case 'l':
                            clearLayoutText();
                            // <li>
                            if (secondChar == 'i') {
                                lineBreakIfNeeded(ls);
                                if (! elt.isClosingTag()) {
                                    this.xpos = ls.hangingMargin;
                                    ListInfo li = ls.getList();
                                    this.bulletElement.readNextElement(
                                        li.getListNumber(   li.type,
                                                            (int)li.value++),
                                        0);
                                    layoutTextElement(this.bulletElement, ls, this.wordWrap);
                                    // The bullet alone does not count as content, so a following
                                    // paragraph does not add an extra break.
                                    ls.charAdded = false;
                                    if (this.xpos < ls.leftMargin) {
                                        this.xpos = ls.leftMargin;
                                    } else {
                                        ls.leftMargin = Math.min(this.xpos, ls.rightMargin - 50);
                                    }
                                }
                            }
                            break;

                        case 'o':
                            clearLayoutText();
                            // <ol>
                            if (secondChar == 'l') {
                                lineBreakIfNeeded(ls);
                                ls.padding = 12;
                                if (elt.isClosingTag()) {
                                    // Passes the widget's left margin field to popList, not the
                                    // state's margin.
                                    ls.popList(leftMargin);
                                    this.xpos = ls.leftMargin;
                                } else {
                                    // Type defaults to "1" and start to 1 when the attributes are
                                    // missing.
                                    ls.pushOrderedList( elt.getAttributeVal("type", "1"),
                                                            elt.getFloatVal("start", 1));
                                }
                            }
                            break;

                        case 't':
                            clearLayoutText();
                            switch (secondChar) {
                            case 'd':
                                if (elt.isClosingTag()) {
                                    endCell(ls);
                                } else {
                                    startCell(elt, ls);
                                }

                                break;

                            case 'h':
                                if (elt.isClosingTag()) {
                                    endCell(ls);
                                    ls.isBold = false;
                                } else {
                                    startCell(elt, ls);
                                    ls.isBold = true;
                                }

                                break;

                            case 'r':
                                // newRow returns the y of the next row; both the cursor and the
                                // current line move there.
                                if (elt.isClosingTag()) {
                                    HtmlTable table = ls.getTable();
                                    if (table != null) {
                                        this.ypos =
                                            currentLine.rect.y =
                                                table.newRow();
                                    }
                                } else {
                                    HtmlTable table = ls.getTable();
                                    if (table != null) {
                                        // Row alignment takes its low 3 bits from align and the
                                        // 0x38 bits from valign, each defaulting to the table's
                                        // own bits.
                                        table.currentRow.color = elt.getColorVal("bgcolor", table.color);
                                        table.currentRow.alignment = elt.getAlignVal("align",
                                                        table.alignment & 7) |
                                                                        elt.getAlignVal("valign",
                                                        table.alignment & 0x38);
                                    }
                                }
                                break;
                            }
                            break;

                        case 'u':
                            clearLayoutText();
                            // <ul>
                            if (secondChar == 'l') {
                                lineBreakIfNeeded(ls);
                                ls.padding = 12;
                                if (elt.isClosingTag()) {
                                    ls.popList(leftMargin);
                                    this.xpos = ls.leftMargin;
                                } else {
                                    ls.pushUnorderedList(elt.getAttributeVal("type"));
                                }
                            }
                            break;
                        }
                    } else {
                    switch (ltag.charAt(0)) {
                    case 'a':
                        clearLayoutText();
                        if ("area".equals(ltag))
                            addMapArea(elt, ls);
                        break;

                    case 'b':
                        if ("big".equals(ltag)) {
                            if (elt.isClosingTag()) {
                                ls.popFont();
                            } else {
                                ls.pushFont(    ls.getFontStyle(),
                                            ls.getFontSize() + 1,
                                    ls.isFixedWidthFont());
                            }
                        } else
                        if ("blockquote".equals(ltag)) {
                            clearLayoutText();
                            if (elt.isClosingTag()) {
                                ls.leftMargin = Math.max(ls.leftMargin-12, leftMargin);
                                ls.rightMargin = Math.min(ls.rightMargin+12, rightMargin);
                            } else {
                                ls.leftMargin = Math.min(ls.leftMargin+12, ls.rightMargin - 50);
                                ls.rightMargin = Math.max(ls.rightMargin-12, ls.leftMargin + 50);
                            }
                            lineBreakIfNeeded(ls);
                            ls.padding = 12;
                            
                        } else
                        if ("body".equals(ltag)) {
                            if (!elt.isClosingTag()) {
                                // Set leftMargin
                                float floatVal;
                                // leftMargin is read as a plain number and defaults to the current
                                // margin.
                                float marginX = floatVal = elt.getFloatVal("leftMargin", ls.leftMargin);
                                ls.leftMargin = floatVal;
                                this.xpos = marginX;
                                int browserWidth = getPreferredWidth();
                                // rightMargin is counted from the right edge: with a width of 320
                                // and rightMargin 20 the right margin becomes 300, and without the
                                // attribute the current margin is kept.
                                ls.rightMargin = browserWidth - elt.getFloatVal("rightMargin", browserWidth - ls.rightMargin);
                                this.backgroundColor = elt.getColorVal("bgcolor", 0xFFFFFF);
                                // The alpha byte is forced to opaque.
                                this.backgroundColor |= 0xFF000000;
                            }
                        }
                        break;

                    case 'c':
                        clearLayoutText();
                        if ("center".equals(ltag)) {
                            lineBreakIfNeeded(ls);
                            if (elt.isClosingTag()) {
                                ls.popAlignment();
                            } else {
                                // Alignment 4 makes adjustLinePosition center each line; div uses
                                // 6 unless align says otherwise.
                                ls.pushAlignment(4);
                            }
                        }
                        break;

                    case 'd':
                        clearLayoutText();
                        if ("div".equals(ltag)) {
                            lineBreakIfNeeded(ls);
                            if (elt.isClosingTag()) {
                                ls.popAlignment();
                            } else {
                                ls.pushAlignment(elt.getAlignVal("align", 6));
                            }
                        }
                        break;

                    case 'f':
                        // A font tag pushes one color and one font, and the closing tag pops both.
                        if ("font".equals(ltag)) {
                            if (elt.isClosingTag()) {
                                ls.popColor();
                                ls.popFont();
                            } else {
                                ls.pushColor(elt.getColorVal("color", ls.getColor()));
                                ls.pushFont(    ls.getFontStyle(),
                                            elt.getSizeVal("size", ls.getBaseFontSize()),
                                            ls.isFixedWidthFont());
                            }
                        }
                        break;

                    case 'i':
                        if ("img".equals(ltag)) {
                            layoutImageElement(elt, ls);
                        }
                        break;

                    case 'm':
                        clearLayoutText();
                        // A map collects its area items on a Line that is not in the lines vector;
                        // the line is registered by name until an image with usemap claims it. The
                        // closing tag stops collecting, so later area tags are dropped.
                        if ("map".equals(ltag)) {
                            if (elt.isClosingTag()) {
                                ls.mapLine = null;
                            } else {
                                String name = elt.getAttributeVal("name");
                                if (name != null) {
                                    ls.mapLine = Line.newLine(0);
                                    if (this.maps == null) {
                                        this.maps = new Hashtable(11);
                                    }
                                    this.maps.put(name, ls.mapLine);
                                }
                            }
                        } else
                        if ("meta".equals(ltag)) {
                            String httpEquiv = elt.getAttributeVal("http-equiv");
                            String content = elt.getAttributeVal("content");
                            if ("refresh".equalsIgnoreCase(httpEquiv) && content != null){
                                 metaDelay = -1;
                                 metaUrl =  null;
                                 String[] tokens = StringParser.split(content, ";");
                                 String urlToken = null;
                                 // One token is taken as the URL part; with two, the first is the
                                 // delay in seconds (a leading "url=" is stripped) and the second
                                 // the URL part. For "5; url=next.html" the delay is 5 and the URL
                                 // part is " url=next.html". If the delay does not parse,
                                 // metaDelay stays -1 and no URL part is taken.
                                 if (tokens.length == 1){
                                    urlToken = tokens[0];
                                 } else if (tokens.length == 2){
                                    try { 
                                        String delay = tokens[0].toLowerCase();
                                        if (delay.startsWith("url=")){
                                            delay = delay.substring(4);
                                        }
                                        metaDelay = Integer.parseInt(delay);
                                        urlToken = tokens[1];
                                     } catch (Exception e){}
                                 }
                                 try {
                                     // The url value of the token is used when present, otherwise
                                     // the whole token; a failure here leaves metaUrl unset.
                                     KeyValueTokenizer kvt = new KeyValueTokenizer(urlToken);
                                     metaUrl = kvt.getValue("url");
                                     if (metaUrl == null){
                                         metaUrl = urlToken;
                                     }
                                 } catch (Exception e){}
                            }
                        }
                        break;

                    case 'p':
                        clearLayoutText();
                        // pre starts on a fresh line with a fixed-width font and 12 pixels of
                        // space above; its closing tag pops that font.
                        if ("pre".equals(ltag)) {
                            ls.preformat = !elt.isClosingTag();
                            if (ls.preformat) {
                                forcedLineBreak(ls);
                                ls.pushFont(    ls.getFontStyle(),
                                            ls.getFontSize(),
                                    true);
                                    ls.padding = 12;
                            } else {
                                lineBreakIfNeeded(ls);
                                ls.popFont();
                            }
                        }
                        break;

                    case 's':
                        // big and small change the size by one step through a pushed font that the
                        // closing tag pops.
                        if ("small".equals(ltag)) {
                            if (elt.isClosingTag()) {
                                ls.popFont();
                            } else {
                                ls.pushFont(    ls.getFontStyle(),
                                            ls.getFontSize() -1,
                                    ls.isFixedWidthFont());
                            }
                        } else
                        if ("strong".equals(ltag)) {
                            ls.isBold = !elt.isClosingTag();
                        } else
                        if ("sub".equals(ltag)) {
                            if (elt.isClosingTag()) {
                                ls.popFont();
                                ls.baselineOffset = 0;
                            } else {
                                AbstractFont normal = ls.getFont();
                                ls.pushFont(    ls.getFontStyle(),
                                            ls.getFontSize() - 3,
                                    ls.isFixedWidthFont());
                                ls.baselineOffset = getSubscriptOffset(normal, ls.getFont());
                            }
                        } else
                        if ("sup".equals(ltag)) {
                            if (elt.isClosingTag()) {
                                ls.popFont();
                                ls.baselineOffset = 0;
                            } else {
                                AbstractFont normal = ls.getFont();
                                ls.pushFont(    ls.getFontStyle(),
                                            ls.getFontSize() - 3,
                                    ls.isFixedWidthFont());
                                ls.baselineOffset = getSuperscriptOffset(normal, ls.getFont());
                            }
                        } else
                        if ("strike".equals(ltag)) {
                            ls.isStrikeThrough = !elt.isClosingTag();
                        }
                        break;

                    case 't':
                        clearLayoutText();
                        if ("table".equals(ltag)) {

                            // A closing table tag restores the margins saved at the opening tag.
                            // Adding the restored left margin undoes the subtraction made there: a
                            // right margin of 270 with a left margin of 30 becomes 240 inside the
                            // table and 270 again here.
                            if (elt.isClosingTag()) {
                                HtmlTable table = ls.popTable();

                                if (table != null) {
                                    ls.popMargins();
                                    this.rightMargin = (int)(this.rightMargin+ls.leftMargin);
                                    // The cursor continues 2 pixels below the table; both maxWidth
                                    // checks keep the widest table edge.
                                    this.ypos = currentLine.rect.y =
                                        table.rect.Y2() + 2;
                                    this.maxWidth = Math.max(table.rect.width, this.maxWidth);
                                    if (table.rect.width+table.rect.x >
                                        this.maxWidth) {
                                            this.maxWidth = table.rect.width+table.rect.x;
                                    }

                                    ls.rightMargin = this.rightMargin;
                                    ls.overflow = 0;
                                    // In a nested table the cursor returns to the enclosing cell.
                                    table = ls.getTable();
                                    if (table != null) {
                                        currentCell = table.currentCell;
                                    }
                                    this.xpos = ls.leftMargin;
                                }
                            } else {
                                // An opening table starts on a fresh line, 2 pixels lower, and
                                // pushes a new table on the state.
                                lineBreakIfNeeded(ls);
                                this.ypos =
                                    currentLine.rect.y =
                                        this.ypos + 2;
                                HtmlTable prevTable = ls.getTable();
                                HtmlTable table = ls.pushTable(this.ypos, currentLine, elt.getIntVal("border", 0));

                                if (table != null) {
                                    table.alignment = elt.getAlignVal("valign", 32) | 6;
                                    table.color = elt.getColorVal("bgcolor", 0xFFFFFF);
                                    table.cellspacing = elt.getIntVal("cellspacing", 0);
                                    // A missing or negative cellpadding becomes 2.
                                    table.cellpadding = elt.getIntVal("cellpadding", -1);
                                    table.cellpadding = table.cellpadding < 0 ? 2 : table.cellpadding;
                                    currentLine.addItem(table);
                                    // Only a top-level table is shifted to the left margin; nested
                                    // tables are placed by their cell.
                                    if (prevTable == null) {
                                        currentLine.adjustXPos(ls.leftMargin);
                                    }
                                    // Inside the table positions start at 0; the widget right
                                    // margin is reduced by the left margin, and overflow lets text
                                    // run a quarter of that width past the right margin, 60 pixels
                                    // for a margin of 240.
                                    ls.pushMargins();
                                    this.rightMargin = (int)(this.rightMargin-ls.leftMargin);
                                    ls.leftMargin = 0;
                                    ls.overflow = this.rightMargin/4;
                                    addNewLine(this.ypos, ls);
                                    currentCell = null;
                                }
                            }
                        } else
                        if ("title".equals(ltag)) {
                            // The title text is not shown: elements are skipped up to the closing
                            // title tag, or to the end of the text.
                            if ( ! elt.isClosingTag()) {
                                //
                                // The title is not shown; skip to the
                                // closing title tag.
                                //
                                for ( ; idx < maxidx; ) {
                                    idx = elt.readNextElement(text, idx);
                                    if (    elt.type == 1
                                            && Element.stringMatch(ignoreCase, "TITLE", elt.tag)
                                            && elt.isClosingTag())
                                    {
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                    }
                    }
                    }
                    
                    // Builds the font style from the flags: bold 1, italic 2, both 3, with 4 added
                    // for underline and 8 for strike-through.
                    int fontStyle = 0;
                    if (ls.isBold && ls.isItalic) {
                        fontStyle = 3;
                    } else if (ls.isBold) {
                        fontStyle = 1;
                    } else if (ls.isItalic) {
                        fontStyle = 2;
                    }
                    if (ls.isUnderline)  {
                        fontStyle |= 4;
                    }
                    if (ls.isStrikeThrough) {
                        fontStyle |= 8;
                    }
                    ls.adjustFont(fontStyle);
                }
            }
        }

        // Places the last line and takes its bottom as the content height.
        adjustLinePosition(currentLine, ls);
        this.maxHeight = currentLine.rect.Y2();
        // Outside flowchart cells, empty lines at the end are removed; the first line is always
        // kept. Flowchart cells skip this because layoutHtml runs once per cell and the lines are
        // still in use.
        if (! ls.flowchartCell) {
            for (int i = lines.size() - 1; i > 0; i -= 1) {
                currentLine = (Line) lines.elementAt(i);
                if (! currentLine.isEmpty()) {
                    break;
                }
                this.lines.removeElementAt(i);
            }
        }
    }

    /**
     * A break is added only when text was added since the last block; the 12 pixels of padding go
     * above the next line placed.
     */
    private void startParagraph(LayoutState ls) {
        if (ls.charAdded) {
            lineBreakIfNeeded(ls);
            ls.charAdded = false;
        }
        ls.padding = 12;
    }

    /**
     * Breaks only when the paragraph added text, so an empty paragraph adds no blank line.
     */
    private void endParagraph(LayoutState ls) {
        if (ls.charAdded) {
            forcedLineBreak(ls);
            ls.charAdded = false;
        }
    }

    /**
     * Creates a cell at the current y inside the open table and starts laying out into it; outside
     * a table the tag is ignored.
     */
    private void startCell(Element elt, LayoutState ls) {
        HtmlTable table = ls.getTable();
        if (table != null) {
            HtmlCell cell;

            lineBreakIfNeeded(ls);
            ls.padding =0;
            ls.charAdded = false;
            cell = table.createCell(this.ypos, currentLine);
            cell.color = elt.getColorVal("bgcolor", table.currentRow.color);
            cell.colSpan = elt.getFloatVal("colspan", 1);
            cell.rowSpan = elt.getFloatVal("rowspan", 1);
            // Cell alignment combines align for the low 3 bits and valign for the 0x38 bits,
            // falling back to the row's bits.
            cell.alignment = elt.getAlignVal("align",
                                table.currentRow.alignment & 7) |
                    elt.getAlignVal("valign",
                                    table.currentRow.alignment & 0x38);

            table.addCell(cell);
            currentLine.addItem(cell);
            addNewLine(this.ypos, ls);
            currentCell = cell;
            // Without a fixed width the cell is colSpan times half the widget right margin, less
            // spacing, border and twice the padding; a right margin of 240, no spacing or border
            // and padding 2 gives 116.
            ls.rightMargin = elt.getFloatVal("fixed", 0);
            if (ls.rightMargin == 0) {
                ls.rightMargin = (cell.colSpan * (this.rightMargin >> 1)) -
                    (table.cellspacing + table.border + (table.cellpadding << 1));
            }
            // This alignment push is matched by the pop in endCell.
            ls.pushAlignment(6);
        }
    }

    /**
     * Returns the cursor to the top of the cell, so the next cell of the row starts at the same y.
     */
    private void endCell(LayoutState ls) {
        if (currentCell != null) {
            endParagraph(ls);
            ls.popAlignment();
            this.ypos = currentLine.rect.y = currentCell.rect.y;
            currentCell = null;
        }
    }

    /**
     * Adds an image map area to the open map: a shape starting with "circ" makes the coordinates
     * be read as a circle. Areas go into items and onto the map line but join linkItems only when
     * an image claims the map.
     */
    private void addMapArea(Element elt, LayoutState ls) {
        String shape = elt.getAttributeVal("shape", "");
        String href = elt.getAttributeVal("href");
        // determine if the area is regular shape or polygon
        boolean circle = shape.startsWith("circ");
        BrowserRect rect = elt.getCoordVal("coords",circle);

        String style = elt.getAttributeVal("style");
        if (rect != null && ls.mapLine != null) {
            HtmlItem item;
            item = HtmlItem.newHtmlItem(rect.x, rect.y, rect.width,
                    rect.height, ls.getFont(), ls.mapLine, ls.inputPos,
                    ls.baselineOffset);
            items.addElement(item);
            if (circle) {
                item.type = 28;
            } else {
                item.type = 20;
            }
            item.color = 0x2949E7;
            item.link = href;
            
            // An area styled "outline:none" becomes an empty text item with color -1.
            if (style != null && style.equals("outline:none")) {
                item.text = "";
                item.type = 0;
                item.color = -1;
            }
            
            ls.mapLine.addItem(item);
        }
    }
    
    /**
     * A unicode attribute that the platform can draw is laid out as text instead of an image. Each
     * space-separated token loses its first two characters; the next two hex digits give the high
     * byte and the rest the low byte, so "U+0041" becomes 0x00 and 0x41, the char 0x0041.
     */
    private void layoutImageElement(Element elt, LayoutState ls) {	
        String unicode = elt.getAttributeVal("unicode");
        if (unicode != null && unicode.trim().length() != 0 && isUnicodeDrawSupported(unicode)) {
            int first;
            int second;
            StringParser sp = new StringParser(unicode, " ");
            StringBuffer characterClusters = new StringBuffer();
            while (sp.hasMoreTokens()) {
                String codePoint = sp.nextToken();
                if (codePoint != null) {
                   codePoint =  codePoint.substring(2);
                   first = Integer.parseInt (codePoint.substring(0,2), 16);
                   second = Integer.parseInt (codePoint.substring(2), 16);
                   char unicodeChar = (char)(first << 8 | second);
                   characterClusters.append(unicodeChar);
                }
            }
            Element textElement = new Element(0, "", characterClusters.toString());
            layoutTextElement(textElement, ls, this.wordWrap);
        } else {
            String src = elt.getAttributeVal("src");
            if (src != null) {
                HtmlItem item;
                boolean emptyLine;

                // The image item starts at the cursor; inside a link it takes the current
                // hyperlinkId.
                item = HtmlItem.newHtmlItem(
                        this.xpos, this.ypos, 0, 0,
                        ls.getFont(), currentLine, ls.inputPos,
                        ls.baselineOffset);
                item.type = 1;
                items.addElement(item);

                if (ls.isLink) {
                    item.linkId = this.hyperlinkId;
                    item.link = ls.linkTarget;
                    this.linkItems.addElement(item);
                }

                item.anchor = ls.anchor;
                ls.anchor = null;
                item.image = readImageFromURL(src);
                Line mapLine = null;
                float availableWidth = ls.rightMargin - ls.leftMargin;

                // A missing image is replaced by the platform's placeholder at its natural size.
                if (item.image == null) {
                    item.image = getNoImage();
                    item.rect.setSize(item.image.getWidth(), item.image.getHeight());
                } else {
                    String mapName = elt.getAttributeVal("usemap");
                    if (mapName != null && this.maps != null) {
                        if (mapName.startsWith("#")) {
                            mapName = mapName.substring(1);
                        }
                        mapLine = (Line)this.maps.remove(mapName);
                    }
                    float imageWidth = item.image.getWidth();
                    // Wider images are scaled to the available width when image scaling is on: 400
                    // pixels in 200 available gives scale 0.5 and a 200 pixel wide item.
                    if (    imageWidth > availableWidth
                            && this.imageScaling)
                    {
                        float scale = availableWidth / imageWidth;
                        item.image.setScale(scale);
                        item.rect.setSize(
                                item.image.getScaledWidth(), item.image.getScaledHeight());
                    } else {
                        item.image.setScale(1f);
                        item.rect.setSize(
                                item.image.getWidth(), item.image.getHeight());
                    }
                }

                // The unscaled width is read again to find the scale that the map area coordinates
                // need and whether the image overruns.
                float itemWidth = item.image.getWidth();
                float scale = 1f;

                if (    itemWidth > availableWidth
                        && this.imageScaling)
                {
                    scale = availableWidth / itemWidth;
                }
                
                boolean overrun;

                // A scaled image or one that passes the right margin overruns; inside a table with
                // a word run pending, only passing the margin plus overflow counts.
                if (    scale != 1f
                        || this.xpos + item.rect.width > ls.rightMargin) {
                    overrun = true;
                } else {
                    overrun = false;
                }

                if (    this.layoutTextItems.size() > 0
                        && ls.overflow > 0)
                {
                    if (this.xpos + item.rect.width >
                            ls.rightMargin + ls.overflow) {
                        overrun = true;
                    } else {
                        overrun = false;
                    }
                }

                emptyLine = currentLine.isEmpty();

                // An overrunning image moves to a new line, unless the text is preformatted or the
                // line is still empty.
                if (    overrun
                        && ! ls.preformat
                        && ! emptyLine)
                {
                    adjustLinePosition(currentLine, ls);
                    addNewLine(this.ypos, ls);
                    this.xpos = ls.leftMargin;
                    item.rect.x = this.xpos;
                    item.rect.y = this.ypos;
                    clearLayoutText();
                }

                // Outside pre the image joins the word run, so a following word that overruns
                // moves along with it.
                if (! ls.preformat) {
                    this.layoutTextItems.addElement(item);
                }

                currentLine.addItem(item);

                ls.charAdded = true;
                ls.runningWhitespace = false;
                // Alignment defaults to 40: 40 lifts the image by its full height, so its bottom
                // sits on the cursor line, and 32 lifts it by half.
                item.alignment = elt.getAlignVal("align", 40);
                if (item.alignment == 32) {
                    item.rect.y -= (float)item.rect.height / 2;
                } else if (item.alignment == 40) {
                    item.rect.y -= (float)item.rect.height;
                }
                this.xpos += (float)item.rect.width;

                // The map areas are moved relative to the image origin, then with scaling each
                // area's position and size are multiplied by the scale.
                if (mapLine != null) {
                    // Reset mapLine item positions
                    mapLine.adjustXPos((float)item.rect.x / scale);
                    mapLine.adjustYPos((float)item.rect.y / scale);

                    // We need to put all of the map area
                    // items into the normal items list as
                    // well.
                    Vector itemsToSort = new Vector();
                    int pos;
                    item = mapLine.getFirstItem();

                    if (scale != 1) {
                        // Scale the map area items to the image scale
                        while (item != null) {
                            BrowserRect rcl = item.rect;
                            item.rect.setLocation(
                                    (int)(rcl.x*scale), (int)(rcl.y*scale));
                            item.rect.setSize(
                                    (int)(rcl.width*scale), (int)(rcl.height*scale));
                            item = item.next;
                        }
                        item = mapLine.getFirstItem();
                    }

                    // Finds where the map's first area sits in items; its areas are expected to
                    // follow one after another, and a mismatch only prints a message.
                    for (pos = 0; pos < items.size(); pos++) {
                        if (items.elementAt(pos) == item) {
                            break;
                        }
                    }

                    for (int i = 0; item != null; i++, item = item.next) {
                        if (items.elementAt(pos + i) != item) {
                            System.out.println("BrowserField.LayoutImageElement: internal error while sorting items!");
                        }
                        itemsToSort.addElement(item);
                    }

                    HtmlItem[] itemArray =
                        new HtmlItem[itemsToSort.size()];

                    itemsToSort.copyInto(itemArray);

                    // We sort by yPos, earlier entries come first
                    ArraysImpl.sort(itemArray, new ComparatorImpl() {
                        @Override
                        public int compare(Object arg0, Object arg1) {
                            return (int)((HtmlItem)arg0).rect.y
                                    - (int)((HtmlItem)arg1).rect.y;
                        }
                    });

                    // When the image is itself a link, its id is passed over so that every area
                    // gets a new linkId of its own; each area also moves to the current line.
                    if (ls.isLink) {
                        this.hyperlinkId += 1;
                    }
                    for (int i = 0; i < itemArray.length; i += 1) {
                        item = itemArray[i];
                        items.setElementAt(item, pos + i);
                        item.linkId = this.hyperlinkId++;
                        this.linkItems.addElement(item);
                        item.line = currentLine;
                        currentLine.addItem(item);
                    }
                }
            }
        }
    }

    /**
     * Builds a form field from an embedded link target. The field uses the current linkId and
     * anchor, is added to items, formItems, linkItems and the current line, and then ends the
     * link.
     */
    private void layoutFormElement(Element elt, LayoutState ls) {
        FormItem formItem = new FormItem();

        formItem.font = ls.getFont();
        formItem.line = currentLine;
        formItem.linkId = this.hyperlinkId;
        formItem.link = ls.linkTarget;
        formItem.anchor = ls.anchor;
        formItem.parse(formItem.link);
        if (formItem.isButton()) {
            String buttonCaption = formItem.getText();
            // A button is as wide as its caption plus twice formPadding, and moves to a new line
            // when that does not fit before the right margin.
            int width = (int)(ls.getFont().getStringWidth(buttonCaption) +
                    (this.formPadding << 1));

            if (ls.rightMargin - this.xpos < width) {
                forcedLineBreak(ls);
            }

            // The top sits above the cursor by the font ascent, the default leading and
            // formPadding, so the caption lines up with text on the same line.
            formItem.rect.set(
                this.xpos,
                this.ypos -
                    (ls.getFont().getAscent() +
                     getDefaultFont().getLeading() +
                     this.formPadding),
                width,
                ls.getFontSizeInPixels() + (this.formPadding << 1));
            this.xpos += width;
            items.addElement(formItem);
            formItems.addElement(formItem);
            linkItems.addElement(formItem);
            currentLine.addItem(formItem);
        } else {
            // Other fields fill the rest of the line; if less than half the text width remains
            // they start on a new line, and they always end with a line break.
            if (ls.rightMargin - this.xpos < (ls.rightMargin - ls.leftMargin) / 2) {
                forcedLineBreak(ls);
            }
            int height = ls.getFontSizeInPixels();
            if (formItem.type == 19) {
                height *= FORM_AREA_LINES;
            }
            formItem.text = DEFAULT_INPUT_VALUE;
            formItem.rect.set(
                this.xpos,
                this.ypos -
                    (ls.getFont().getAscent() + getDefaultFont().getLeading() + this.formPadding),
                ls.rightMargin - this.xpos,
                (this.formPadding << 1) + height);
            items.addElement(formItem);
            formItems.addElement(formItem);
            linkItems.addElement(formItem);
            currentLine.addItem(formItem);
            forcedLineBreak(ls);
        }
        ls.anchor = null;
        ls.isLink =false;
        // The id and the cleared isLink stop the closing a tag from moving hyperlinkId on again.
        this.hyperlinkId+=1; //don't attach more links to this form element
    }

    private void clearLayoutText() {
        layoutTextItems.removeAllElements();        
    }

    /**
     * Moves the current word run to the next line. If the run's first item has a space inside it,
     * only the text after the last space moves, through a duplicate item: "go wor" keeps "go" and
     * moves "wor". If that item ends in a space, it alone just breaks the line, otherwise it is
     * dropped from the run.
     */
    private void moveLayoutText(LayoutState ls) {
        HtmlItem item, dup;
        int pos;
        int i;
        int n;
        n = this.layoutTextItems.size();
        if (n > 0) {
            item = (HtmlItem) this.layoutTextItems.elementAt(0);
            pos = -1;
            if (item.text != null) {
                pos = item.text.lastIndexOf(' ');
                if (pos == item.text.length()-1) {
                    if (n == 1) {
                        lineBreakIfNeeded(ls);
                        return;
                    } else {
                        pos = -1;
                        this.layoutTextItems.removeElementAt(0);
                        n--;
                    }
                }
            }

            if (pos > 0) {
                dup = createDuplicateTextItem(item);
                dup.text = dup.text.substring(pos+1);
                dup.inputPosition += dup.text.length();
                dup.rect.width = dup.font.getStringWidth(dup.text);
                this.layoutTextItems.setElementAt(dup,0);
                item.text = item.text.substring(0, pos);
                item.rect.width = item.font.getStringWidth(item.text);
            }

            // The run is taken off the current line, the line is broken, and the items are put
            // back at the start of the new line, one after another.
            for (i = 0; i < n; i += 1) {
                currentLine.removeItem((HtmlItem)this.layoutTextItems.elementAt(i));
            }

            lineBreakIfNeeded(ls);
            AbstractFont font = ls.getFont();
            float y = this.ypos - font.getAscent() - font.getLeading();

            for (i = 0; i < n; i += 1) {
                item = (HtmlItem)this.layoutTextItems.elementAt(i);
                currentLine.addItem(item);
                item.rect.y = y;
                item.rect.x = this.xpos;
                this.xpos += item.rect.width;
            }
        }
    }

    /**
     * Lays out a text element character by character. Characters collect in buf and their widths
     * in width; whitespace collapses to one space unless preformatted. When the text passes the
     * right margin it wraps by moving the word run or by splitting at the last whitespace.
     */
    private void layoutTextElement(Element elt, LayoutState ls, boolean wordWrap) {
        boolean charInserted;
        int width = 0;
        char ch;
        int lastWhitespaceBuf = 0;
        int bufidx1;
        int bufidx = 0;
        int idx = 0;
        int idx1, maxidx;
        int inputPosition; // local duplicate of ls.inputPos for speed
        int lastWhitespaceIdx = 0;
        boolean wrapped = false;
        inputPosition = ls.inputPos;
        maxidx = elt.value.length();
        AbstractFont font = ls.getFont();

        while (idx < maxidx) {
            idx1 = idx;

            //
            // Place the next character in buf[bufidx].
            //
            charInserted = false;
            ch = elt.value.charAt(idx1++);
            // In preformatted text a newline flushes buf and forces a break; every other
            // character, spaces included, is kept.
            if (ls.preformat) {
                if (ch == '\n') {
                    if (bufidx > 0) {
                        this.xpos += createNewTextItem(ls, new String(this.buf, 0, bufidx));
                        bufidx1 = 0;
                    } else {
                        bufidx1 = bufidx;
                    }
                    forcedLineBreak(ls);
                    width = lastWhitespaceIdx = 0;
                } else {
                    bufidx1 = bufidx + 1;
                    this.buf[bufidx] = ch;
                    charInserted = true;
                }
            } else if (! isWhitespace(ch)) {
                bufidx1 = bufidx + 1;
                this.buf[bufidx] = ch;
                charInserted = true;
                ls.runningWhitespace = false;
            } else {
                // A space ends the word run, so a later overrun moves only the text after it;
                // further whitespace in the same run adds nothing.
                ch = ' ';
                clearLayoutText();
                if (! ls.runningWhitespace) {
                    ls.runningWhitespace = true;
                    lastWhitespaceIdx = idx1;
                    lastWhitespaceBuf = bufidx;
                    wrapped = false;
                    bufidx1 = bufidx + 1;
                    this.buf[bufidx] = ch;
                    charInserted = true;
                } else {
                    bufidx1 = bufidx;
                }
            }

            //
            // If we have a character, lay it out here
            //
            if (charInserted) {
                // Grows the buffer before the next write could pass its end.
                if (bufidx1 >= maxbufidx) {
                    this.buf = elt.grow(this.buf);
                    maxbufidx = this.buf.length;
                }

                ls.charAdded = true;
                
                width += font.getCharWidth(ch); 
                
                boolean overrun;
                
                // With a right margin of 200, a cursor at 150 and characters 10 pixels wide, the
                // sixth character makes 210 and overruns.
                if (this.xpos + width > ls.rightMargin) {
                    overrun = true;
                } else {
                    overrun = false;
                }
                // Inside a table, text that has already wrapped without a space since may run up
                // to overflow pixels past the margin before wrapping again.
                if (overrun && wrapped && ls.overflow > 0 && lastWhitespaceIdx == 0) {
                    if (this.xpos + width > ls.rightMargin + ls.overflow) {
                        overrun = true;
                    } else {
                        overrun = false;
                    }
                }
                if (overrun && ! ls.preformat) {
                    // First the previous word run is moved to the next line; only if that is not
                    // possible is the text split here.
                    if (    wordWrap
                            && ! wrapped
                            && this.layoutTextItems.size() > 0)
                    {
                        moveLayoutText(ls);
                        lastWhitespaceIdx = 0;
                        wrapped = true;
                    } else {
                        // The split falls at the last whitespace when there is one; otherwise one
                        // character back, and that character is read again on the next pass
                        // because idx follows idx1.
                        if (wordWrap && ! wrapped) {
                            bufidx1 = lastWhitespaceBuf;
                            idx1 = lastWhitespaceIdx;
                        } else {
                            bufidx1 -= 1;
                            idx1 -= 1;
                        }
                        wrapped = true;
                        // The text before the split becomes an item, and the input position is
                        // moved to the split point.
                        if (bufidx1 > 0) {
                            this.xpos += createNewTextItem(ls, new String(this.buf, 0, bufidx1));
                            bufidx1 = 0;
                            ls.inputPos = inputPosition+idx1;
                        }
                        // Breaks only when the line has content and the cursor has left the left
                        // margin, so no empty line is added.
                        if (! currentLine.isEmpty() && this.xpos > ls.leftMargin) {
                            forcedLineBreak(ls);
                            lastWhitespaceIdx = 0;
                        }
                        width = 0;
                        clearLayoutText();
                    }
                }
            }
            idx = idx1;
            bufidx = bufidx1;
        }

        // Adds the rest as an item and puts it into the word run, so a following word that
        // overruns can move it to the next line.
        if (bufidx > 0) {
            this.xpos += createNewTextItem(ls, new String(this.buf, 0, bufidx));
            ls.inputPos = inputPosition+idx;
            this.layoutTextItems.addElement(items.lastElement());
        }
    }

    /**
     * Lays out a horizontal rule. width may be absolute or a percentage: 50% of 300 available
     * pixels gives 150.
     */
    private void layoutLineElement(Element elt, LayoutState ls) {
        HtmlItem item;
        float availableWidth;
        float width;

        item = createNewItem(ls);
        item.type = 8;
        availableWidth = ls.rightMargin - ls.leftMargin;
        width = elt.getFloatVal("width", availableWidth);
        int percent = elt.getPercentVal("width", -1);
        if (percent != -1) {
            width = (float)(percent * availableWidth) / 100;
        }
        item.rect.y += 12;
        item.rect.setSize(width, elt.getFloatVal("size", 1));

        // A narrower rule is centered for alignment 4 by moving x on by half the spare width; for
        // 5 x is set to the spare width itself.
        if (width < availableWidth) {
            switch (elt.getAlignVal("align", 4)) {
            case 4:
                item.rect.x += (availableWidth - width) / 2;
                break;

            case 5:
                item.rect.x = availableWidth - width;
                break;
            }
        }
        currentLine.addItem(item);
        // The line is as tall as the rule plus 12 pixels above and below.
        currentLine.rect.setSize(availableWidth, item.rect.height + (12<<1));
        ls.padding = 0;
    }

    /**
     * Places the current line, opens a new one at the resulting y and returns the cursor to the
     * left margin.
     */
    void forcedLineBreak(LayoutState ls) {
        adjustLinePosition(currentLine, ls);
        addNewLine(this.ypos, ls);
        this.xpos = ls.leftMargin;
    }

    /**
     * Breaks only when the current line has items; the cursor returns to the left margin either
     * way.
     */
    void lineBreakIfNeeded(LayoutState ls) {
        if (! currentLine.isEmpty()) {
            forcedLineBreak(ls);
        }
        this.xpos = ls.leftMargin;
    }

    /**
     * Sizes and places a finished line. Ascent and descent of each item are measured from the
     * line's y; the line's width is the furthest item edge. Each item is then shifted by its
     * baseline offset, which is replaced by its font's ascent plus leading.
     */
    void adjustLinePosition(Line line, LayoutState ls) {
        HtmlItem item;
        float ascent;
        float maxAscent = 0;
        float maxDescent = 0;

        line.rect.setSize(0, 0);
        for (item = line.getFirstItem(); item != null; item = item.getNext()) {
            ascent = line.rect.y - item.rect.y;
            maxAscent = Math.max(maxAscent, ascent);
            maxDescent = Math.max(maxDescent, (item.rect.height - ascent));
            line.rect.width = Math.max(line.rect.width, (item.rect.x - line.rect.x) + item.rect.width);

            item.rect.y -= item.baselineOffset;
            item.baselineOffset = item.font.getAscent() + item.font.getLeading();
        }
        line.rect.height = maxAscent + maxDescent;
        // An empty line is as tall as the base font size; otherwise the padding is added above and
        // the items move down by the line's ascent.
        if (line.rect.height == 0) {
            line.rect.height = ls.getBaseFontSize();
        } else {
            line.ascent = ls.padding + maxAscent;
            line.adjustYPos(line.rect.y + line.ascent);
            line.rect.y -= line.ascent;
            line.rect.height += ls.padding;
        }

        float hSpace = ls.rightMargin - ls.leftMargin - line.rect.width;
        if (hSpace > 0) {
            if (ls.getAlignment() == 5) {
                line.adjustXPos(line.rect.x + hSpace);
            } else if (ls.getAlignment() == 4) {
                line.adjustXPos(line.rect.x + hSpace / 2);
            }
        }

        if (line.rect.x + line.rect.width > this.maxWidth) {
            this.maxWidth = line.rect.x + line.rect.width;
        }
        // The cursor moves below the line and the paragraph padding is used up.
        this.ypos += line.rect.height;
        ls.padding = 0;
    }

    /**
     * Creates a text item at the cursor with the current font and color, linked and anchored as
     * the state says; the pending anchor is used once.
     */
    HtmlItem createNewItem(LayoutState ls) {
        HtmlItem item = HtmlItem.newHtmlItem(
                this.xpos, this.ypos, 0, 0,
                ls.getFont(), currentLine, ls.inputPos,
                ls.baselineOffset);

        item.color = ls.getColor();
        if (ls.isLink) {
            item.linkId = this.hyperlinkId;
            item.link = ls.linkTarget;
            linkItems.addElement(item);
        }

        item.anchor = ls.anchor;
        ls.anchor = null;
        item.type = 0;
        items.addElement(item);
        currentLine.addItem(item);

        return item;
    }

    /**
     * Returns the width so the caller can move the cursor on. An empty string gives a zero-size
     * item, used to hold an anchor.
     */
    float createNewTextItem(LayoutState ls, String text) {
        HtmlItem item = createNewItem(ls);
        item.text = text;
        AbstractFont font = ls.getFont();
        float width;

        item.rect.y -= font.getAscent() + font.getLeading();
        if (text.length() == 0) {
            item.rect.setSize(0, 0);
        } else {
            item.rect.setSize(ls.getAdvance(text), font.getHeight());
        }
        width = item.rect.width;
        return width;
    }

    /**
     * The copy is inserted right after the original in items, so that the item order follows the
     * text order.
     */
    HtmlItem createDuplicateTextItem(HtmlItem textItem) {
        HtmlItem item =
            HtmlItem.newHtmlItem(
                textItem.rect.x, textItem.rect.y,
                textItem.rect.width, textItem.rect.height,
                textItem.font, textItem.line, textItem.inputPosition,
                textItem.baselineOffset);

        //
        // Copy relevant state to the new item.
        //
        item.color = textItem.color;
        item.alignment = textItem.alignment;
        item.anchor = textItem.anchor;
        item.image = textItem.image;
        item.text = textItem.text;
        item.link = textItem.link;
        item.linkId = textItem.linkId;
        item.type = textItem.type;
        items.insertElementAt(item, items.indexOf(textItem) + 1);
        textItem.line.addItem(item);
        return item;
    }

    /**
     * Adds one cell holding the given HTML as a new row of the table on the state; a table must
     * already be pushed, as layoutNode does. The margins and cursor are restored afterwards.
     */
    void addFlowchartRow(String html, LayoutState ls, int color, int addLine) {
        //
        // This method accepts html, color and addLine to show flowchart row
        //
        HtmlCell cell;
        HtmlTable table = ls.getTable();
        float oldLSRightMargin = ls.rightMargin;
        float oldLSLeftMargin = ls.leftMargin;

        //
        // Set color and alignment for the current row.
        //
        table.currentRow.color = table.color;
        table.currentRow.alignment = (table.alignment & 7) |
                (table.alignment & 0x38);

        //
        // Layout the table cell.
        //
        lineBreakIfNeeded(ls);
        ls.padding = 0;
        ls.charAdded = false;

        //
        // Create and store the cell and set its values
        //
        cell = table.createCell(this.ypos, currentLine);
        cell.color = color;
        cell.colSpan = 1;
        cell.rowSpan = 1;
        cell.extra_padding = FLOWCHART_CELL_EXTRA_PAD;
        cell.alignment = (table.currentRow.alignment & 7) |
        (table.currentRow.alignment & 0x38);
        cell.type |= 0x40;
        table.addCell(cell);
        currentLine.addItem(cell);
        // The cell content starts extra_padding pixels below the cell top.
        this.ypos +=cell.extra_padding;

        addNewLine(this.ypos, ls);
        currentCell = cell;

        //
        // Push some new column specific information to the layout stack.
        //
        ls.pushAlignment(6);
        // layoutHtml keeps its lines while this flag is set, because they belong to the cell.
        ls.flowchartCell = true;
        layoutHtml( html, ls);
        ls.flowchartCell = false;
        endCell(ls);
        table = ls.getTable();
        if (table != null) {
            this.ypos = table.newRow();
        }
        ls.rightMargin = oldLSRightMargin;
        ls.leftMargin = oldLSLeftMargin;
        this.xpos = oldLSLeftMargin;
   }

    /**
     * Adds the choice row of a decision node: an arrow button on the left and the choice HTML
     * beside it. Without choice text a non-breaking space is used and the cell gets the minimum
     * flowchart node width.
     */
    void addDecision(String choiceHtmlString, LayoutState ls, int color, String linkText) {
        //
        // This method accepts options and color to show flowchart decision node
        //
        HtmlCell cell;
        HtmlTable table = ls.getTable();
        String choiceHtml;

        if (table != null) {
        
            choiceHtml = choiceHtmlString;
          
            float oldLSLeftMargin = ls.leftMargin;
            float oldLSRightMargin = ls.rightMargin;

            //
            // Set color and alignment for the current row.
            //
            table.currentRow.color = table.color;
            table.currentRow.alignment = (table.alignment & 7) |
                (table.alignment & 0x38);
            //
            // Layout the table row
            //
            lineBreakIfNeeded(ls);
            ls.padding = 0;
            ls.charAdded = false;

            //
            // Create and store the cell and set its values
            //
            cell = table.createCell(this.ypos, currentLine);
            cell.color = color;
            cell.colSpan = 1;
            cell.rowSpan = 1;
            cell.extra_padding = FLOWCHART_CELL_EXTRA_PAD;
            cell.alignment = (table.currentRow.alignment & 7) |
                      (table.currentRow.alignment & 0x38);
            cell.type |= 0x40;
            //If the choice text is undefined, the cell would be empty, so here
            //minimumFlowchartNodeWidth is used so that it will be of some reasonable width.
            if (choiceHtml == null) {
                choiceHtml = new String("&#160;");
                cell.useFixedWidth = ls.minimumFlowchartNodeWidth;
            }
            table.addCell(cell);
            currentLine.addItem(cell);
            this.ypos +=cell.extra_padding;
          
            addNewLine(this.ypos, ls);
            float oldYPos = ypos;
            currentCell = cell;
 
            //
            // Push some new column specific information to the layout stack.
            //
            ls.pushAlignment(36);
            addDownArrowButton(ls, linkText);
            // After the arrow the text starts 25 pixels to the right, and the cursor returns to
            // the cell top so the text shares rows with the arrow.
            this.xpos = ls.leftMargin += 25;
            ls.padding = 0;
            ls.charAdded = false;
            ls.popAlignment();

            ypos =oldYPos;
            //
            // Push line centering alignment
            //
            ls.pushAlignment(38);
            layoutHtml( choiceHtml, ls);
            ls.charAdded = false;
            addNewLine(this.ypos, ls);
       
            endCell(ls);
       
            table=ls.getTable();
            if (table!=null)
            {
                this.ypos = table.newRow();
            }
         
            ls.leftMargin = oldLSLeftMargin;
            this.xpos = oldLSLeftMargin;
            ls.rightMargin = oldLSRightMargin;
        }
   }

    /**
     * Builds one table for a flowchart node. Type 1 nodes get a single row with their HTML; type 2
     * decision nodes get optional text before and after the choice row. The table is centered
     * between the widget margins when it is narrower.
     */
    void layoutNode(FlowchartNode node, LayoutState ls) {
       if (node != null) {
            this.xpos = ls.leftMargin;
            float oldLSRightMargin = ls.rightMargin;
            addNewLine(this.ypos, ls);
            lineBreakIfNeeded(ls);
            // Extra line break
            this.ypos += 2;
            this.currentLine.rect.setLocation(this.xpos, this.ypos);
       
            HtmlTable table = ls.pushTable(this.ypos, this.currentLine, 0);
            if (table != null) {
                table.rect.setLocation(this.xpos, table.rect.y);
                this.tables.addElement(table);
                table.alignment = 38;
                table.color = 0x000000;
                ls.overflow = 0;
                table.cellpadding = 5;
                ls.pushMargins();
                ls.leftMargin = 0;
                currentLine.addItem(table);
                    
                addNewLine(this.ypos, ls);
                currentCell = null;
                if (node.getType() == 1) {
                    InformationNode infoNode = (InformationNode) node;                                            
                    table.color = 15135998;
                    addFlowchartRow(infoNode.getHTML(), ls, 15135998, 0);
                } else if (node.getType() == 2) {
                    DecisionNode decNode = (DecisionNode) node;
                    table.color = 16774091;
                    String preText = decNode.getPreText(); 
                    
                    // Pre Text
                    if (preText != null) {
                        addFlowchartRow(preText, ls, 16774091, 1);
                        addNewLine(this.ypos, ls);
                    }
                    
                    // Options
                    String choiceHtml =  decNode.getCurrentChoiceHtml();
                    addDecision(choiceHtml, ls, 16774091, node.getNodeId());
                    
                    // Post Text
                    String postText = decNode.getPostText();
                    if (postText != null) {
                        addNewLine(this.ypos, ls);
                        addFlowchartRow(postText, ls, 16774091, -1);
                    }
                }
                
                table.adjustTable();
                table.type |= 0x40;
                int diff = this.rightMargin - this.leftMargin;
                BrowserRect trect=table.rect;
                if (diff > trect.width) {
                    // Center table in box.
                    table.line.adjustXPos(table.line.rect.x + (((float)(diff-trect.width))/2));
                }
                ls.popMargins();
                ls.popTable();

                HtmlItem linkItem;
                if (node.getType() == 2 && table !=null) {
                    BrowserRect rect=table.rect;
                    // When the arrow itself cannot be selected, one link item covering the whole
                    // table carries the decision link.
                    if (!flowchartDecisionArrowSelectable()) {
                        //
                        // Create a link item covering the whole table which is
                        // used for selection handling.
                        //
                        linkItem = HtmlItem.newHtmlItem(
                            rect.x, rect.y, rect.width,
                            rect.height, ls.getFont(), currentLine, -1,
                            0
                            );
                        addFlowchartDecisionHyperLink(linkItem, ls, node.getNodeId());
                        items.addElement(linkItem);
                        currentLine.addItem(linkItem);
                    }
                } 
                // The cursor continues 2 pixels below the table.
                this.ypos = table.rect.Y2() + 2;
                this.maxWidth = Math.max(table.rect.width, this.maxWidth);
                
                ls.rightMargin = oldLSRightMargin;
                ls.overflow = 0;
                table = ls.getTable();
                if (table != null) {
                    currentCell = table.currentCell;
                }
            }
        }
  }

    /**
     * Gives the item a new linkId and the node id as its link; the 0x20 type flag makes
     * handleSelection pass it to the flowchart engine instead of the URL listener.
     */
    private void addFlowchartDecisionHyperLink(HtmlItem linkItem, LayoutState ls, String link) { 
       linkItem.linkId = this.hyperlinkId++;
       linkItem.link = link ;

       this.linkItems.addElement(linkItem);
       linkItem.anchor = null;
       linkItem.type |= 0x20;
    }

    /**
     * Places the last line, takes its bottom as the height and drops empty trailing lines except
     * the first.
     */
    void adjustPositionsInFlowchart(LayoutState ls) {
        adjustLinePosition(currentLine, ls);
        this.maxHeight = currentLine.rect.y + currentLine.rect.height;
        for (int i = lines.size() - 1; i > 0; i -= 1) {
            currentLine = (Line) lines.elementAt(i);
             if (! currentLine.isEmpty()) {
                 break;
             }
             this.lines.removeElementAt(i);
        }        
    }

    /**
     * A down arrow spans the margins and is 30 pixels tall. A return arrow starts 20 pixels left
     * of the target node at its center y, is twice as wide as the distance to the middle and
     * reaches 20 pixels below the cursor. Margins 30 and 290 give a middle of 160, so a target at
     * x 40 starts at 20 with width 280.
     */
    void addFlowchartArrow(LayoutState ls, boolean downDirection,int xPosOfTargetNode, int yPosOfTargetNode) {
        addNewLine(this.ypos, ls);

        this.xpos = ls.leftMargin; 
        ArrowItem arrowItem;
        
        if (downDirection) {
            arrowItem = ArrowItem.newArrowItem(
                this.xpos, this.ypos,
                ls.rightMargin - ls.leftMargin, 30,
                ls.getFont(), currentLine, -1);
        } else {
            //Thick turn on left side.
            int x = xPosOfTargetNode - 20;
            int y = yPosOfTargetNode;
            float center = (ls.rightMargin + ls.leftMargin) / 2;
            float w = (center - x) * 2;
            float h = (this.ypos - y) + 20;
            arrowItem = ArrowItem.newArrowItem( x, y, w, h, 
            ls.getFont(), currentLine, -1);
        }
        
        //Set the item properties
        arrowItem.anchor = null;
        arrowItem.downDirection = downDirection;
        arrowItem.type = 64;
        // The cursor moves to the arrow's top before the break, so the next line is placed below
        // the arrow.
        this.ypos = arrowItem.rect.y;
        
        //Add the arrow item to the current line
        currentLine.addItem(arrowItem);
        currentLine.rect.setLocation(arrowItem.rect.x, arrowItem.rect.y);
        
        // add a line break if the arrow is drawn
        lineBreakIfNeeded(ls);
  }

    /**
     * Draws a numbered circle centered on the given point, then restores the cursor. The circle
     * uses a font one step smaller; its size is the text ascent, plus half of any excess width,
     * times 1.5, rounded up to even: width 14 and ascent 10 give 12 and a diameter of 18.
     */
    void addNumberCircleArea(LayoutState ls, float xPosition, float yPosition, int indexPostion, boolean hasLink) {
        //Backup the current values of xpos and ypos
        float oldxpos = this.xpos, oldypos = this.ypos;
        float shiftOffset = DEFAULT_BASELINE >> 1;
        addNewLine(this.ypos, ls);
        this.xpos = xPosition;
        this.ypos = yPosition;
        
        //Calculate and push new font of size={(font size) - 1}
        String indexText = Integer.toString(indexPostion);
        AbstractFont font = ls.getFont();
        ls.pushFont( font.getStyle(), ls.getFontSize()-1, font.isFixedWidth() );
        font = ls.getFont();
        int fontWidth = font.getStringWidth (indexText);
        int fontHeight = font.getAscent ();
        int maxSize = (fontWidth > fontHeight) ? ( (fontWidth - fontHeight) / 2) + fontHeight : fontHeight;
        int circleDiameter = (int) (maxSize*1.5);
        
        //Circle should have an even diameter, to draw a symmetric oval
        if (circleDiameter % 2 != 0) {
            circleDiameter++;
        }
        
        //Create a numbered circle browser rect
        BrowserRect rect = new BrowserRect( xPosition - (circleDiameter >> 1) + shiftOffset,
                yPosition - (circleDiameter >> 1) - shiftOffset / 2,
                circleDiameter,
                circleDiameter
        );
        HtmlItem circleItem = HtmlItem.newHtmlItem(
                rect.x, rect.y, rect.width,
                rect.height, ls.getFont(), currentLine, -1,
                0
        );
        items.addElement(circleItem);
        circleItem.type = 28;
        circleItem.color = 16755038;
        currentLine.addItem(circleItem);

        //A linked circle links to "#num$N"; the unlinked circle with the
        //same number carries the anchor "num$N".
        if(hasLink) {
            circleItem.linkId = this.hyperlinkId++;
            circleItem.link = "#num$"+Integer.toString(indexPostion); 
            circleItem.type = 156;
            this.linkItems.addElement(circleItem);
        } else {
          circleItem.anchor =   "num$"+Integer.toString(indexPostion); 
        }
        
        //Position the number text inside the circle
        this.xpos = xPosition - (circleDiameter >> 1) + (circleDiameter >> 1) - (fontWidth >> 1) + shiftOffset;
        this.ypos = (fontHeight >> 1) + yPosition - shiftOffset;
        
        //Add text item to the current line
        createNewTextItem(ls, indexText);
        currentLine.rect.setLocation(rect.x, rect.y);

        ls.popFont();

        lineBreakIfNeeded(ls);
        
        //Move back the values of xpos and ypos
        this.xpos = oldxpos; this.ypos = oldypos;
    }

    void addSpaceInFlowchart(int height) {
        this.ypos += height;
    }
    
    /**
     * The arrow is type 22 and is a link only when the platform lets decision arrows be selected.
     */
    void addDownArrowButton(LayoutState ls, String linkText) {
        addNewLine(this.ypos, ls);
        ArrowItem arrowItem = ArrowItem.newArrowItem(
                this.xpos, this.ypos + (TRIANGLE_IMAGE_HEIGHT >> 1),
                TRIANGLE_IMAGE_WIDTH,
                TRIANGLE_IMAGE_HEIGHT,
                ls.getFont(), currentLine, -1
        );
        arrowItem.anchor = null;
        arrowItem.type = 22;
        if (flowchartDecisionArrowSelectable()) {
          addFlowchartDecisionHyperLink(arrowItem, ls, linkText);
        }
        
        currentLine.addItem(arrowItem);

        // Add line break as the arrow is drawn
        lineBreakIfNeeded(ls);
    }

    /**
     * Adds the padding on both sides: content 300 wide with padding 5 gives 310. Before any layout
     * the screen width is used.
     */
    public int getPreferredWidth() {
        return (this.maxWidth != 0.0f) ? (int) (this.maxWidth + this.padding * 2) : getScreenWidth();
    }

    public int getPreferredHeight() {
        return (this.maxHeight != 0.0f) ? (int) this.maxHeight : getScreenHeight();
    }

    /**
     * Copies into the caller's rect and returns it.
     */
    public BrowserRect getFocusRect(BrowserRect rect) {
        rect.set(this.focusRect);
        return rect;
    }
    
    /**
     * Gaining focus refreshes the window size from the visible area.
     */
    public void setFocus(boolean focused) {
        if (focused) {
             this.focusRect.width = getVisibleWidth();
             this.focusRect.height = getVisibleHeight();
         }
         this.hasFocus = focused;
    }

    public boolean hasFocus() {
        return this.hasFocus;
    }
    
    /**
     * Reports movement as handled only when it is horizontal.
     */
    protected boolean navigationMovement(int dx, int dy, int status, int time) {
        return dx != 0;
    }

    /**
     * Moves the view by amount steps and returns the steps it could not use. Vertical steps with a
     * nonzero time go through visible links first; shift moves a page. A step is an eighth of the
     * view times scrollDistance: a height of 320 gives 40, while a page with overlap gives 280.
     */
    protected int moveFocus(int amount, boolean horizontal, boolean shift, int time) { 
        this.delayedInputPosition = -1;
        boolean checkHyperlinks;
 
        if (horizontal || time == 0) {
            checkHyperlinks = false;
        } else {
            checkHyperlinks = true;
        }

        float distance;
        if (shift) {
            if (horizontal) 
                distance = this.focusRect.width;
            else 
                distance = focusRect.height;
            
            if (this.scrollOverlap) {
                if (horizontal)
                  distance = distance - (this.focusRect.width / 8); 
                else
                  distance = distance - (this.focusRect.height / 8);
            }
            checkHyperlinks = false;
        } else {
            if (horizontal)
                distance = this.focusRect.width / 8 * this.scrollDistance;
            else
                distance =  this.focusRect.height / 8 * this.scrollDistance;
        }
        int newDirection = 0;
        boolean movement = true;
       
        // Stops as soon as a scroll fails, leaving the rest of amount unused.
        while (movement && amount != 0) {
            if (amount > 0) {
                if (checkHyperlinks && nextHyperlink()) {
                    amount -= 1;
                } else {
                    if (horizontal) {
                        movement = scrollRight(distance);
                        newDirection = DIRECTION_RIGHT;
                    } else {
                        movement = scrollDown(distance);
                    }
                    if (movement) {
                        setVerticalScroll(this.focusRect.y);
                        setHorizontalScroll(this.focusRect.x);
                        amount -= 1;
                        // After scrolling, a selection that left the view is replaced by the next
                        // visible link in the direction of travel.
                        if (! checkHyperlink()) {
                            nextHyperlink();
                        }
                    }
                }
            } else if (amount < 0) {
                if (checkHyperlinks && prevHyperlink()) {
                    amount += 1;
                } else {
                    if (horizontal) {
                        movement = scrollLeft(distance);
                        newDirection = DIRECTION_LEFT;
                    } else {
                        movement = scrollUp(distance);
                    }
                    if (movement) {
                        setVerticalScroll(this.focusRect.y);
                        setHorizontalScroll(this.focusRect.x);
                        amount += 1;
                        if (! checkHyperlink()) {
                            prevHyperlink();
                        }
                    }
                }
            }
        }

        // When a horizontal move fails in the same direction as the last one, and either over 400
        // ms passed or the whole line fits on screen, the listener moves to the next or previous
        // section.
        if (newDirection != 0 && ! movement && urlListener!=null) {
            if (newDirection == this.lastDirection) {
                if (     time - this.directionTime > 400
                         || (this.focusRect.x == 0 && getLineWidthInFocus() <= this.focusRect.width))
                {
                    if (newDirection == DIRECTION_RIGHT)
                        urlListener.nextSection();
                    else if (newDirection == DIRECTION_LEFT)
                        urlListener.previousSection();
                    this.lastDirection = 0;
                }
            } else {
                this.lastDirection = newDirection;
            }
        } else {
            this.lastDirection = 0;
        }
        this.directionTime = time;
        invalidate();
        return amount;
    }

    /**
     * Touch movement only updates the selection and repaints when it changed.
     */
    protected void moveFocus(float x, float y, float status, float time) {
        this.delayedInputPosition = -1;

        if (checkHyperlink(x, y)) {
            invalidate();
       }
    }

    /**
     * Lays out in up to three passes. When the screen width has changed, the content is laid out
     * again and the view state is carried over. With no visible size yet or after new content, a
     * screen-sized extent is set and another pass requested. Otherwise the extent and right margin
     * are set and the layout thread is started once.
     */
    protected void layout(int width, int height) {
        int prefWidth = getPreferredWidth();
        int prefHeight = getPreferredHeight();

        int visibleWidth = getVisibleWidth();
        int visibleHeight = getVisibleHeight();

        if (    this.screenWidth != 0
                && this.screenWidth != getScreenWidth())
        {
            // Screen width has changed; lay out again
            BrowserPoint inputPositionOffset = new BrowserPoint(0, 0);
            // The view state is saved first, and delayed requests win because they were never
            // applied.
            int inputPosition = getInputPosition(inputPositionOffset);
            int selection = getSelectedHyperlink();
            BrowserPoint position = this.delayedPosition;
            String anchor = this.delayedAnchor;
            if (this.delayedInputPositionOffset != null) {
                inputPositionOffset = this.delayedInputPositionOffset;
                inputPosition = this.delayedInputPosition;
            }
            if (this.delayedHyperlinkId != -1) {
                selection = this.delayedHyperlinkId;
            }
            if (this.text != null) {
                setText(this.text, false);
            } else if (this.path != null) {
                setPath(this.path, false);
            }
            setInputPosition(inputPosition, inputPositionOffset);
            if (position != null) {
                setPosition(position);
            }
            if (selection != -1) {
                setSelectedHyperlink(selection);
            }
            if (anchor != null) {
                setAnchor(anchor);
            }
            visibleWidth = 0;
        }
        this.screenWidth = getScreenWidth();
        
        if (visibleWidth ==0 || !this.layoutDone) {
            // set size of the text field
            setExtent(getScreenWidth(), getScreenHeight());
            this.layoutDone = true;
            runInUiThread(new Runnable() {
                @Override
                public void run() {
                    updateLayout();
                }
            });
        } else {
            // A visible width of 320 and the default flags give no minimum; with
            // popupScreenDefault off the extent is at least 192 wide.
            if ((this.style & USE_ALL_WIDTH) == USE_ALL_WIDTH) {
                if (prefWidth < visibleWidth)
                  prefWidth = visibleWidth;
            } else if (!this.popupScreenDefault) {
                int minScrWidth = (int) (visibleWidth * MINUMUM_POPUP_WIDTH_FACTOR / 100.0);
                if (prefWidth < minScrWidth) {
                    prefWidth = minScrWidth;
                }
            }
            if ((this.style & USE_ALL_HEIGHT) == USE_ALL_HEIGHT) {
                if (prefHeight < visibleHeight) {
                    prefHeight = visibleHeight;
                }
            } else if (!this.popupScreenDefault) {
                int minScrHeight = (int) (visibleHeight * MINUMUM_POPUP_HEIGHT_FACTOR / 100.0);
                if (prefHeight < minScrHeight) {
                    prefHeight = minScrHeight;
                }
            }
            setExtent(prefWidth, prefHeight);
            // Right margin is the visible width less padding and the circle space: 320 - 5 - 45 =
            // 270.
            this.rightMargin = visibleWidth - this.padding - this.circle_padding/*for flowchart numbers*/;
            if (this.layoutThread != null && ! this.layoutThreadInvoked) {
                // The thread's state gets the final margins just before it starts.
                this.layoutThread.ls.rightMargin = this.rightMargin;
                this.layoutThread.ls.leftMargin = this.leftMargin;
                this.layoutThread.start();
                this.layoutThreadInvoked = true;
            }
        }          
    }

    /**
     * Acts on the selected item by its type: type 17 and 19 fields ask for input, type 18 checks
     * all fields, items with the 0x20 flag go to the flowchart engine, type 156 jumps to an
     * anchor, and any other item's link goes to the URL listener. Type 2 items do nothing.
     */
    public void handleSelection() {
        if (selectedHyperlink != -1) {
            HtmlItem selectedItem = getSelectedItem();
            if (selectedItem != null && selectedItem.type != 2) {
                if (selectedItem.type == 17
                        || selectedItem.type == 19)
                {
                    FormItem formItem = (FormItem) selectedItem;
                    obtainInputValue(formItem);
                    if (formItem.isFreeTextAnswer() && this.urlListener != null) {
                        this.urlListener.urlSelected(selectedItem.link);
                    }
                } else {
                    if (selectedItem.type == 18) {
                        checkFields((FormItem) selectedItem);
                    } else {
                        if ((selectedItem.type & 0x20) == 0x20) {
                            String link = selectedItem.link;
                            BrowserRect areaRect = new BrowserRect(selectedItem.rect);
                            this.flowchartEngine.selectDecisionNode(link, areaRect);
                        } else {
                            if (selectedItem.type == 156){
                                String link = selectedItem.link;
                                setAnchor(link);
                            } else {
                                if (this.urlListener != null) {
                                    this.urlListener.urlSelected(selectedItem.link);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * The first incorrect field shows the button's caption as an error and stops; only when every
     * field is correct is the button's URL passed on.
     */
    private void checkFields(FormItem buttonItem) {
        FormItem formItem;
 
        for (int i = 0; i < this.formItems.size(); i++) {
            formItem = (FormItem) this.formItems.elementAt(i);
            if (! formItem.isCorrect()) {
                showIncorrectAnswer(buttonItem.getCaption());
                return;
            }
        }
        if (this.urlListener != null) {
            this.urlListener.urlSelected(buttonItem.getUrl());
        }
    }

    protected abstract void showIncorrectAnswer(String caption);

    /**
     * Returns the first text or image item in items that intersects the view.
     */
    private HtmlItem getFirstVisibleItem() {
        HtmlItem item;
        int n = AbstractBrowser.this.items.size();

        for (int i = 0; i < n; i += 1) {
            item = (HtmlItem) AbstractBrowser.this.items.elementAt(i);
            if (    (item.type == 0
                    || item.type == 1)
                    && this.focusRect.intersects(item.rect))
            {
                return item;
            }
        }

        return null;
    }

    /**
     * Returns true when some item of the selected link intersects the view; otherwise the
     * selection is cleared and false returned.
     */
    public boolean checkHyperlink() {
        if (this.selectedHyperlink != -1) {
            for (int i = 0; i < this.linkItems.size(); i += 1) {
                HtmlItem item = (HtmlItem) this.linkItems.elementAt(i);

                if (item.linkId == this.selectedHyperlink) {
                    if (this.focusRect.intersects(item.rect)) {
                        return true;
                    }
                }
            }
            this.selectedHyperlink = -1;
        }
        return false;
    }

    /**
     * Selects the link nearest to a touch point within a square of twice touchArea. A single
     * candidate wins; among several, one containing the point wins, otherwise the nearest by
     * distance. Returns whether the selection changed.
     */
    public boolean checkHyperlink(float x, float y) {
        int previouslySelectedHyperlink = this.selectedHyperlink;
        this.selectedHyperlink = -1;

        BrowserRect rect = new BrowserRect(
                x - this.touchArea, y - this.touchArea,
                this.touchArea << 1, this.touchArea << 1);
        Vector selectedItems = new Vector();
        int i;

        for (i = 0; i < linkItems.size(); i += 1) {
            HtmlItem item = (HtmlItem) linkItems.elementAt(i);

            if (item.linkId != -1) {
                if (item.rect.intersects(rect)) {
                    selectedItems.addElement(item);
                }
            }
        }

        int n = selectedItems.size();
        if (n == 1) {
            HtmlItem item = (HtmlItem) selectedItems.elementAt(0);

            this.selectedHyperlink = item.linkId;
        } else if (n > 1) {
            float distance = 2.1474836E09F;
            float xDistance, yDistance;
            float newDistance;
            int closestItemIndex = -1;
            HtmlItem item;

            for (i = 0; i < n; i += 1) {
                item = (HtmlItem) selectedItems.elementAt(i);
                if (item.rect.contains(x, y)) {
                    closestItemIndex = i;
                    break;
                }
                // Away from a corner the distance is the larger axis gap; diagonal to a corner it
                // is the straight-line distance, so 10 right and 20 below gives 22.
                xDistance = Math.max(item.rect.x - x, x - item.rect.X2());
                yDistance = Math.max(item.rect.y - y, y - item.rect.Y2());
                newDistance = Math.max(xDistance, yDistance);
                if (xDistance > 0 && yDistance > 0) {
                    newDistance = (int)Math.sqrt(xDistance*xDistance + yDistance*yDistance);
                }
                if (newDistance < distance) {
                    distance = newDistance;
                    closestItemIndex = i;
                }
            }
            if (closestItemIndex != -1) {
                item = (HtmlItem) selectedItems.elementAt(closestItemIndex);
                this.selectedHyperlink = item.linkId;
            }
        }

        return previouslySelectedHyperlink != this.selectedHyperlink;
    }

    /**
     * From no selection, MAX_VALUE makes the highest visible link eligible. Scanning backwards,
     * the first link with a lower id that intersects the view is selected; the result is true only
     * when it lies wholly in view.
     */
    public boolean prevHyperlink() {
        HtmlItem item;
        boolean selectedHyperlinkVisible = false;

        if (this.selectedHyperlink == -1) {
            this.selectedHyperlink = Integer.MAX_VALUE;
        }
        for (int i = this.linkItems.size() - 1; i >= 0; i -= 1) {
            item = (HtmlItem) this.linkItems.elementAt(i);
            if (item.linkId == this.selectedHyperlink) {
                if (selectedHyperlinkVisible || this.focusRect.intersects(item.rect)) {
                    selectedHyperlinkVisible = true;
                }
            } else {
                if (    item.linkId != -1
                        && item.linkId < this.selectedHyperlink
                        && this.focusRect.intersects(item.rect))
                {
                    this.selectedHyperlink = item.linkId;
                    return this.focusRect.contains(item.rect);
                }
            }
        }
        // A selection that is no longer visible is cleared when no other link was found.
        if (! selectedHyperlinkVisible) {
            this.selectedHyperlink = -1;
        }
        return false;
    }

    /**
     * Same as prevHyperlink in the other direction; with no selection, -1 lets any visible link
     * qualify.
     */
    public boolean nextHyperlink() {
        HtmlItem item;
        boolean selectedHyperlinkVisible = false;

        for (int i = 0; i < this.linkItems.size(); i += 1) {
            item = (HtmlItem) this.linkItems.elementAt(i);
            if (item.linkId == this.selectedHyperlink) {
                if (selectedHyperlinkVisible || this.focusRect.intersects(item.rect)) {
                    selectedHyperlinkVisible = true;
                }
            } else {
                if (    item.linkId != -1
                        && item.linkId > this.selectedHyperlink
                        && this.focusRect.intersects(item.rect))
                {
                    this.selectedHyperlink = item.linkId;
                    return this.focusRect.contains(item.rect);
                }
            }
        }
        if (! selectedHyperlinkVisible) {
            this.selectedHyperlink = -1;
        }
        return false;
    }

    /**
     * Stops at the top, then pulls x back when it is more than amount past the widest line now in
     * view.
     */
    public boolean scrollUp(float amount) {
        boolean scrolled;
        if (this.focusRect.y != 0) {
            if (this.focusRect.y < amount) {
                this.focusRect.y = 0;
            } else {
                this.focusRect.y -= amount;
            }
            int width = getLineWidthInFocus();
            if (this.focusRect.x > width - this.focusRect.width + amount) {
                this.focusRect.x = Math.max(0, width - this.focusRect.width);
            }
            scrolled = true;
        } else {
            scrolled = false;
        }
        return scrolled;
    }

    public boolean scrollLeft(float amount) {
        boolean scrolled;
        // Stops at 0 and reports false when already at the left edge.
        if (this.focusRect.x > 0) {
            this.focusRect.x -= amount;
            if (this.focusRect.x < 0) {
                this.focusRect.x = 0;
            }
            scrolled = true;
        } else {
            scrolled = false;
        }
        return scrolled;
    }

    /**
     * Pages up by the view height, less an eighth with overlap, then keeps or moves the selection
     * into view.
     */
    public void pageUp() {
        float distance = this.focusRect.height;
        if (this.scrollOverlap) {
            distance = distance - (this.focusRect.height / 8);
        }
        if (scrollUp(distance)) {
            invalidate();
            setVerticalScroll(this.focusRect.y);
            if (!checkHyperlink()) {
                prevHyperlink();
            }
        }
    }

    /**
     * Returns the furthest right edge of any line overlapping the view vertically.
     */
    private int getLineWidthInFocus() {
        Line line;
        float width = 0;
        float focusY2 = this.focusRect.Y2();
        boolean inTable = false;
        int n = lines.size();

        for (int i = 0; i < n; i += 1) {
            line = (Line) lines.elementAt(i);
            if (    line.rect.Y2() > this.focusRect.y
                    && line.rect.y < focusY2)
            {
                width = Math.max(width, line.rect.X2());
            }
        }
        if (this.focusRect.X2() < width && inTable) {
            width = width + 4;
        }
        return (int) width;
    }

    /**
     * Scrolls only while the view's right edge is short of the widest line; the new x is not
     * clamped.
     */
    public boolean scrollRight(float amount) {
        boolean scrolled;
        int width = getLineWidthInFocus();
        if (this.focusRect.X2() < width) {
            this.focusRect.x += amount;
            scrolled = true;
        } else {
            scrolled = false;
        }
        return scrolled;
    }

    /**
     * Returns the first line with text that intersects the view, or null.
     */
    public Line getFirstVisibleLine() {
        Line line;
        int n = this.lines.size();

        for (int i = 0; i < n; i += 1) {
            line = (Line) this.lines.elementAt(i);
            if (    line.hasText()
                    && this.focusRect.intersects(line.rect)
                    && line.rect.Y2() > this.focusRect.y)
            {
                return line;
            }
        }

        return null;
    }

    /**
     * Stops with the view's bottom at maxHeight: with maxHeight 1000 and height 300, y cannot pass
     * 700.
     */
    public boolean scrollDown(float amount) {
        boolean scrolled;
        if (this.focusRect.Y2() < this.maxHeight) {
            this.focusRect.y += amount;
            if (this.focusRect.Y2() > this.maxHeight) {
                this.focusRect.y = this.maxHeight - this.focusRect.height;
            }
            int width = getLineWidthInFocus();
            if (this.focusRect.x > width - this.focusRect.width + amount) {
                this.focusRect.x = Math.max(0, width - this.focusRect.width);
            }
            scrolled = true;
        } else {
            scrolled = false;
        }
        return scrolled;
    }

    public void pageDown() {
        float distance = this.focusRect.height;
        if (this.scrollOverlap) {
            distance = distance - (this.focusRect.height / 8);
        }
        if (scrollDown(distance)) {
            invalidate();
            setVerticalScroll(this.focusRect.y);
            if (! checkHyperlink()) {
                nextHyperlink();
            }
        }
    }

    public void pageRight() {
        float distance = this.focusRect.width;
        if (this.scrollOverlap) {
            distance = distance - (this.focusRect.width / 8);
        }
        if (scrollRight(distance)) {
            invalidate();
            setHorizontalScroll(this.focusRect.x);
            if (! checkHyperlink()) {
                nextHyperlink();
            }
        }
    }

    public void pageLeft() {
        float distance = this.focusRect.width;
        if (this.scrollOverlap) {
            distance = distance - (this.focusRect.width / 8);
        }
        if (scrollLeft(distance)) {
            invalidate();
            setHorizontalScroll(this.focusRect.x);
            if (!checkHyperlink()) {
                nextHyperlink();
            }
        }
    }

    /**
     * Refreshes the window from the platform scroll position and visible size, then paints the
     * background and every line. An exception is only printed.
     */
    protected void paint(Object graphics) {
       Line line;
       BrowserRect clip = getClipRect(graphics);

       this.focusRect.x = getHorizontalScroll();
       this.focusRect.y = getVerticalScroll();
       this.focusRect.width = getVisibleWidth();
       this.focusRect.height = getVisibleHeight();

       try {
           paintBackground(graphics);
           for (int i = 0; i < this.lines.size(); i += 1) {
               line = (Line) this.lines.elementAt(i);
               paintLine(graphics, line, clip);
           }
       } catch (Exception e) {
           System.out.println("AbstractBrowser.paint: " + e);
       }
    }
   
    /**
     * Skips lines outside the clip, then paints each item by type; type 2 items are not drawn.
     */
    void paintLine(Object graphics, Line line, BrowserRect clip) {
        if (clip.intersects(line.rect)) {
            HtmlItem item;
   
            for (item = line.getFirstItem(); item != null; item = item.getNext()) {
                if (item.type == 1) {
                    paintImageItem(graphics, item);
                } else {
                    if (item.type == 2) {
                        // items of type 2 are not painted here
                        continue;
                    } else {
                        if (item.type == 3) {
                            paintLineItem(graphics, item);
                        } else {
                            if (item.type == 0) {
                                paintTextItem(graphics, item);
                            } else {
                                if ((item.type == 18) || (item.type == 17)|| (item.type == 19)) {

                                    paintFormItem(graphics, item);
                                } else {
                                    paintAreaItem(graphics, item);
                                }
                            }
                        }
                    }
                }
            }
        }
    }
 
    public abstract void obtainPath(DecisionNode decisionNode, FlowchartPath path, BrowserRect areaRect);

    /**
     * The layout thread uses this to run done on the UI thread.
     */
    protected abstract void runInUiThread(Runnable runnable);

    protected abstract BrowserRect getClipRect(Object graphics);

    protected abstract AbstractFont getDefaultFont();

    protected abstract int getScreenWidth();

    protected abstract int getScreenHeight();

    protected abstract int getVisibleWidth();

    protected abstract int getVisibleHeight();

    /**
     * Give the baseline offset of sub and sup text from the normal font and the smaller one.
     */
    protected abstract int getSubscriptOffset(AbstractFont normalFont, AbstractFont scriptFont);

    protected abstract int getSuperscriptOffset(AbstractFont normalFont, AbstractFont scriptFont);

    /**
     * Returns null when no URL listener is set, and layoutImageElement then shows getNoImage.
     */
    public AbstractImage readImageFromURL(String url) {
        return urlListener != null ? urlListener.readImageFromURL(url) : null;
    }

    protected abstract AbstractImage getNoImage();

    protected abstract int getHorizontalScroll();

    protected abstract int getVerticalScroll();

    protected abstract void paintBackground(Object graphics);

    protected abstract void paintFormItem(Object graphics, HtmlItem item);

    protected abstract void paintTextItem(Object graphics, HtmlItem item);

    protected abstract void paintLineItem(Object graphics, HtmlItem item);

    protected abstract void paintImageItem(Object graphics, HtmlItem item);

    protected abstract void paintAreaItem(Object graphics, HtmlItem item);

    protected abstract boolean isUnicodeDrawSupported(String unicode);
    
    /**
     * Decides whether a decision arrow carries the link or a link item covering the whole table.
     */
    protected abstract boolean flowchartDecisionArrowSelectable();
    
    protected abstract void setExtent(int width, int height);

    protected abstract void invalidate();

    protected abstract void setVerticalScroll(float y);

    protected abstract void setHorizontalScroll(float x);

    protected abstract void updateLayout();

    /**
     * Compares anchors in upper case and returns the first match in items.
     */
    private HtmlItem getAnchorItem(String anchor) {
        String upperAnchor = anchor.toUpperCase();

        for (int i = 0; i < items.size(); i += 1) {
            HtmlItem item = (HtmlItem) items.elementAt(i);

            if (item.anchor != null) {
                if (item.anchor.toUpperCase().equals(upperAnchor)) {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * Searches items first and then linkItems, returning the first item with the selected linkId.
     */
    private HtmlItem getSelectedItem() {
        HtmlItem item;

        for (int i = 0; i < items.size(); i += 1) {
            item = (HtmlItem) items.elementAt(i);
            if (item.linkId == this.selectedHyperlink) {
                return item;
            }
        }
        for (int i = 0; i < linkItems.size(); i += 1) {
            item = (HtmlItem) linkItems.elementAt(i);
            if (item.linkId == this.selectedHyperlink) {
                return item;
            }
        }

        return null;
    }

    abstract protected void obtainInputValue(FormItem item) ;
       
    /**
     * Lays out each node's table, marks it with a numbered circle, and joins the nodes with down
     * arrows. After the last node, if it has a next node, a return arrow goes back to that node,
     * which must be in nodeList, with linked number circles at both ends.
     */
    void parseFlowchartNodes(FlowchartNode[] nodeList, LayoutState ls) {
        if (nodeList != null) {
            FlowchartNode node;
            IntVectorImpl yPosOfNodeList = new IntVectorImpl();
            IntVectorImpl xPosOfNodeList = new IntVectorImpl();
            BrowserRect trect;
            float yPostion;
            int tableCounter = this.tables.size();
            int targetXCord, targetYCord;
            int nodePos;
            addSpaceInFlowchart(20);
            int n = nodeList.length;
            for (int idx = 0; idx < n; idx++) {
                node = nodeList[idx];
                // The node is laid out with a right margin 14 pixels smaller, restored after it.
                ls.rightMargin = getRightMargin() - 14;
                layoutNode(node, ls);
                HtmlTable t = null;
                if (this.tables.size() > tableCounter) {
                    t = (HtmlTable)this.tables.elementAt(tableCounter);
                    if (t != null && yPosOfNodeList!= null && xPosOfNodeList != null) {
                        trect=t.rect;
                        // Keeps the center y and left x of each table so a return arrow can point
                        // at it.
                        yPostion = trect.y + (trect.height /2);
                        yPosOfNodeList.addElement((int)yPostion);
                        xPosOfNodeList.addElement((int)trect.x);
                        // The number circle sits at the table's top right corner.
                        addNumberCircleArea(ls, trect.x+trect.width, trect.y, idx+1, false);
                    }
                    tableCounter = this.tables.size();
                }
                ls.rightMargin= getRightMargin();
                if (idx < (n-1)) {
                    //normal down arrow
                    addFlowchartArrow(ls, true, 0, 0);
                } else {
                    if (node.getNextNode() == null) {
                        //No thick turns if no next node
                    } else {
                        targetXCord = targetYCord = 0;
                        nodePos = -1;
                        for (int k = 0; k < nodeList.length; k++) {
                            if (nodeList[k] == node.getNextNode()) {
                                nodePos = k;
                                break;
                            }
                        }
                        if (yPosOfNodeList != null) {
                            targetYCord = yPosOfNodeList.elementAt(nodePos);
                            
                        } 
                        if (xPosOfNodeList != null) {
                            targetXCord = xPosOfNodeList.elementAt(nodePos);
                        }
                        //thick arrow
                        addFlowchartArrow(ls, false, targetXCord, targetYCord);
                        //reference number
                        addNumberCircleArea(ls, (targetXCord - 20) , ((targetYCord) + 30),(idx+1), true);
                        if (t != null) {
                            trect = t.rect;
                            addNumberCircleArea(ls, trect.x + (trect.width / 2.0f) - 40 , trect.y + trect.height + 20, (nodePos + 1), true);
                        } 
                    }
                }
            }
        }
   }
    
    /**
     * Returns null when there is no flowchart engine.
     */
    public FlowchartPath getFlowchartPath() {
        FlowchartPath path = null;
        if (this.flowchartEngine != null) {
            path = this.flowchartEngine.getFlowchartPath();
        }
        return path;
    }
}
