/*
 * Adapts the shared browser engine to Android: the engine does layout and decides what to draw,
 * and this subclass supplies Canvas drawing, view sizes, scrolling, dialogs and UI-thread posting
 * through the protected hooks it overrides. Image, line and area painting share one Paint field,
 * changing its colour, style, alpha and dash effect, so each painter sets what it needs before
 * drawing. Text and form painting use the font's own paint instead. Font size, relayout and
 * flowchart choices all end in a new setText or setPath, with the state that a rebuild would lose
 * saved before it and restored after.
 */
package com.belrilor.android.ui.browser;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.R;
import com.belrilor.mdp.ui.browser.AbstractBrowser;
import com.belrilor.mdp.ui.browser.AbstractFont;
import com.belrilor.mdp.ui.browser.AbstractImage;
import com.belrilor.mdp.ui.browser.ArrowItem;
import com.belrilor.mdp.ui.browser.BrowserPoint;
import com.belrilor.mdp.ui.browser.BrowserRect;
import com.belrilor.mdp.ui.browser.DecisionNode;
import com.belrilor.mdp.ui.browser.FlowchartPath;
import com.belrilor.mdp.ui.browser.FormItem;
import com.belrilor.mdp.ui.browser.HtmlItem;
import com.belrilor.mdp.ui.browser.HtmlTable;
import com.belrilor.mdp.util.StringParser;

import java.io.ByteArrayInputStream;

public class Browser extends AbstractBrowser {
  
  /**
   * Passed to setFormPadding in the constructor. paintFormItem reads it back through
   * getFormPadding to indent form text and to narrow the width that text is ellipsized to.
   */
  final private int FORM_PADDING = 4;
  /**
   * Corner radii for form items of type 18, used for the focus fill, the grey fill and the black
   * outline alike.
   */
  final private float ROUND_RECT_RADIUS_X =8;
  final private float ROUND_RECT_RADIUS_Y=8;
  /**
   * Corner radius for area items whose type has bit 0x40 set, used both by the ShapeDrawable
   * helper and by drawRoundRect.
   */
  final private int INSIDE_AREA_CORNER_RADIUS = 7;
  /**
   * Arrow sizes in pixels: ARROW_WIDTH is the shaft width, and the other value sizes the segments
   * of the arrow that is not down-pointing.
   */
  final private int  ARROW_WIDTH = 10,
  ARROW_RECUSRION_HEIGHT = 10;
  /**
   * Host view. Sizes, scroll offsets, invalidation and posted work all go through it or through
   * its outer and horizontal scroll views.
   */
  private BrowserInnerView view;
  private DisplayMetrics displayMetrics;
  /**
   * Dash pattern of 2 on, 2 off. Each painter that sets it on a paint clears it again after
   * drawing, because the paints are reused by later items.
   */
  private DashPathEffect stipple;
  /**
   * Shared by image, line and area painting; text and form items draw with their font's paint
   * instead.
   */
  private Paint paint;
  private AbstractFont defaultFont;
    
    /**
     * The default font is derived at the size currently chosen in FontSizeSelectionDialog, so a
     * new browser starts at the user's size rather than the BrowserFont default.
     */
    public Browser(BrowserInnerView view, int tag, int border) {
    super(tag, border);
    this.view = view;
    
    displayMetrics = new DisplayMetrics();
    displayMetrics.setToDefaults();
    
    stipple = new DashPathEffect(new float[]{2,2}, 0);
    paint = new Paint();
    setBackgroundColor(Color.WHITE);
    defaultFont = BrowserFont.defaultFont;
    defaultFont = defaultFont.derive(defaultFont.getStyle(),
                                     FontSizeSelectionDialog.getFontSize(),
                                     true, false);
    setFormPadding(FORM_PADDING);
  }
  
  /**
   * Replaces only the default font; content already laid out keeps its old font until relayout
   * rebuilds it.
   */
  public void setFontSize(int s) {
    defaultFont = defaultFont.derive(defaultFont.getStyle(), s, true, false);
  }
  
  public int getFontSize() {
    return defaultFont.getPointSize();
  }
  
  
  /**
   * Saves the input caret position with its offset, the selected link and the form values, because
   * setText or setPath rebuilds the layout and would drop them. If neither text nor path is set,
   * nothing is rebuilt, but the saved state is still applied again.
   */
  public void relayout() {
    BrowserPoint offset = new BrowserPoint(0,0);
    int position = getInputPosition(offset);
    int link = getSelectedHyperlink();
    String[] values = getInputValues();
    if (text != null) {
      setText(text);
    } else if (path != null) {
      setPath(path);
    }
    setInputPosition(position, offset);
    setSelectedHyperlink(link);
    setInputValues(values);
  }
  
  /**
   * Returns a copy so callers cannot change the engine's path, or an empty path when none is
   * loaded.
   */
  public FlowchartPath getPath() {
    if(path != null) {
      return path.createCopy();
    } else {
      return new FlowchartPath();
    }
  }
  
  
  
  protected void paint(Object gr) {
    super.paint(gr);
  }
  
  protected void layout(int x, int y) {
    super.layout(x, y);
  }
  
  /**
   * Uses the part of the outer view visible on screen. When getGlobalVisibleRect reports that none
   * of it is visible, the full width of the inner view is used instead.
   */
  protected int getScreenWidth() {
    Rect r = new Rect();
    if (view.getOuterView().getGlobalVisibleRect(r)) {
      return r.width();
    } else {
      return view.getWidth();
    }
  }
  
  /**
   * Same rule as getScreenWidth, applied to height.
   */
  protected int getScreenHeight() {
    Rect r = new Rect();
    if (view.getOuterView().getGlobalVisibleRect(r)) {
      return r.height();
    } else {
      return view.getHeight();
    }
  }
  
  /**
   * Unlike getScreenWidth, this returns 0 when the outer view has no visible part, rather than
   * falling back to a view size.
   */
  protected int getVisibleWidth() {
    Rect r = new Rect();
    if (view.getOuterView().getLocalVisibleRect(r)) {
      return r.width();
    } else {
      return 0;
    }
  }
  
  protected int getVisibleHeight() {
    Rect r = new Rect();
    if (view.getOuterView().getLocalVisibleRect(r)) {
      return r.height();
    } else {
      return 0;
    }
  }
  
  /**
   * Wraps a drawable resource in a new BrowserImage on each call.
   */
  protected AbstractImage getNoImage() {
    Drawable d = view.getResources().getDrawable(R.drawable.transparant);
    return new BrowserImage(d);
  }
  
  protected AbstractFont getDefaultFont() {
    return defaultFont;
  }
  
  protected void setDefaultFont(AbstractFont f) {
    defaultFont = f;
  }
  
  /**
   * Canvas clip bounds are left/top/right/bottom, but BrowserRect takes x, y, width and height.
   * For example, Rect(10,20,110,70) becomes (10,20,100,50).
   */
  protected BrowserRect getClipRect(Object g) {
    Canvas gr = (Canvas)g;
    Rect r = gr.getClipBounds();
    return new BrowserRect(r.left, r.top, r.width(), r.height());
  }
  
  /**
   * postInvalidate may be called from any thread, so the engine can request a redraw from
   * background work.
   */
  protected void invalidate() {
    view.postInvalidate();
  }
  
  /**
   * Shows the dialog and returns at once; the value arrives later, through the dialog.
   */
  protected void obtainInputValue(FormItem item) {
    
    InputDialog dialog = new InputDialog(view, item);
    dialog.show();
  }
  
  /**
   * The runnable is queued on the view's thread and runs later, never before this call returns.
   */
  protected void runInUiThread(Runnable r) {
    view.post(r);
  }
  
  protected void setExtent(int x, int y) {
    view.setExtent(x, y);
  }
  
  /**
   * Posted so that it runs after pending layout. It stops the fading-edge length short of the
   * target and keeps the current vertical offset: x=100 with an edge of 12 scrolls to 88, while
   * x=5 scrolls to 5.
   */
  protected void setHorizontalScroll(final float x) {
    view.post(new Runnable() {
        public void run() {
          View hSV = view.getHorizontalScrollView();
          View scrollView = view.getOuterView();
          int length = hSV.getHorizontalFadingEdgeLength();
          if (x > length) {
            hSV.scrollTo((int)(x - length), scrollView.getScrollY());
          } else {
            hSV.scrollTo((int)x, scrollView.getScrollY());
          }
        }
      });
  }
  
  protected int getHorizontalScroll() {
    return view.getHorizontalScrollView().getScrollX();
  }
  
  /**
   * Vertical counterpart of setHorizontalScroll: it scrolls the outer view and keeps the
   * horizontal offset of the inner scroll view.
   */
  protected void setVerticalScroll(final float y) {
    view.post(new Runnable() {
        public void run() {
          View hSV = view.getHorizontalScrollView();
          View scrollView = view.getOuterView();
          int length = scrollView.getVerticalFadingEdgeLength();
          if (y > length) {
            scrollView.scrollTo(hSV.getScrollX(),
                                (int)(y - length));
          } else {
            scrollView.scrollTo(hSV.getScrollX(),
                                (int)y);
          }
        }
      });
  }
  
  protected int getVerticalScroll() {
    return view.getOuterView().getScrollY();
  }
  
  protected void showIncorrectAnswer(String caption) {
    Controller.getController().notice(caption, R.drawable.incorrect);
  }
  
  /**
   * Calls invalidate directly, not postInvalidate, so it must run on the UI thread.
   */
  protected void updateLayout() {
    view.requestLayout();
    view.invalidate();
  }
  
  protected void paintBackground(Object g) {
    Canvas gr = (Canvas)g;
    
    gr.drawColor(backgroundColor);
  }
  
  /**
   * Link images get a focus outline when their link is the selected one and the browser has focus,
   * and get a dashed underline two pixels below in every case. A null image still gets these
   * decorations. A non-null image that is not a BrowserImage fails the cast.
   */
  protected void paintImageItem(Object g, HtmlItem item) {
    Canvas gr = (Canvas)g;
    
    if (item.linkId != -1) {
      paint.setColor(0xff2949e7);
      paint.setStyle(Paint.Style.STROKE);
      if (item.linkId == selectedHyperlink && hasFocus()) {
        gr.drawRect(item.rect.x - 1, item.rect.y - 1,
                    item.rect.X2() + 2, item.rect.Y2() + 2, paint);
      }
      paint.setPathEffect(stipple);
      gr.drawLine(item.rect.x, item.rect.Y2() + 2,
                  item.rect.X2() - 1, item.rect.Y2() + 2, paint);
      paint.setPathEffect(null);
    }
    
    BrowserImage image = (BrowserImage)item.image;
    if (image != null) {
      Drawable d = image.getDrawable();
      // Bounds come from the image's scaled size, not from the item rectangle, so the image may be
      // larger or smaller than the rectangle laid out for it.
      float w = item.image.getScaledWidth();
      float h = item.image.getScaledHeight();
      d.setBounds((int)item.rect.x,
                  (int)item.rect.y,
                  (int)(item.rect.x + w),
                  (int)(item.rect.y + h));
      d.draw(gr);
    }
  }
  
  protected void paintLineItem(Object g, HtmlItem item) {
    Canvas gr = (Canvas)g;
    // OR-ing with 0xff000000 forces the alpha byte to opaque, whatever item.color holds in its top
    // byte.
    paint.setColor(0xff000000 | item.color);
    paint.setStyle(Paint.Style.STROKE);
    gr.drawLine(item.rect.x, item.rect.y, item.rect.X2(), item.rect.Y2(), paint);
  }

  
  /**
   * A focused link is drawn as a box in the link colour, both outlined and filled, with white text
   * on top. An unfocused link gets a dashed underline at top + ascent + leading + 2. Links whose
   * text is blank get no decoration at all.
   */
  protected void paintTextItem(Object g, HtmlItem item) {
    Canvas gr = (Canvas)g;
    // This paint belongs to the font, so colour and style are set on every call instead of relying
    // on what an earlier item left.
    BrowserFont font = (BrowserFont)item.font;
    Paint paint = font.getPaint();
    
    paint.setColor(0xff000000 | item.color);
    paint.setStyle(Paint.Style.FILL);
    
    if (item.linkId != -1 && item.text != null
        && item.text.trim().length() > 0) {
      if (item.linkId == selectedHyperlink && hasFocus) {
        paint.setColor(0xff2949e7);
        paint.setStyle(Paint.Style.STROKE);
        gr.drawRect(item.rect.x, item.rect.y,
                    item.rect.X2(), item.rect.Y2() + 1, paint);
        paint.setStyle(Paint.Style.FILL);
        gr.drawRect(item.rect.x, item.rect.y,
                    item.rect.X2(), item.rect.Y2() + 1, paint);
        
        paint.setColor(0xffffffff);
      } else {
        paint.setColor(0xff2949e7);
        paint.setPathEffect(stipple);
        float y = item.rect.y + item.font.getAscent()
          + item.font.getLeading() + 2;
        gr.drawLine(item.rect.x, y, item.rect.X2() - 1, y, paint);
        paint.setPathEffect(null);
      }
    }
    gr.drawText(item.text, item.rect.x,
                item.rect.y + item.baselineOffset, paint);
  }
  
  /**
   * Paints in three passes: a background, a black outline, then the text. The background is the
   * link colour when the item is the focused link, light grey for unfocused type 18, and nothing
   * for other unfocused items. The text is white when focused.
   */
  protected void paintFormItem(Object g, HtmlItem item) {
    Canvas gr = (Canvas)g;
    BrowserFont font = (BrowserFont)item.font;
    TextPaint paint = font.getPaint();
    
    paint.setStyle(Paint.Style.FILL);
    RectF rect = new RectF(item.rect.x, item.rect.y,
                            item.rect.x + item.rect.width,
                            item.rect.y + item.rect.height);
    
    // type 18 is drawn with rounded corners, type 19 as up to three lines
    if (item.linkId == selectedHyperlink && hasFocus) {
      paint.setColor(0xff2949e7);
      if (item.type == 18) {
        gr.drawRoundRect(rect, ROUND_RECT_RADIUS_X, ROUND_RECT_RADIUS_Y, paint);
      } else {
        paint.setStyle(Paint.Style.FILL);
        gr.drawRect(rect, paint);
      }
    } else if (item.type == 18) {
      paint.setColor(0xffcccccc);
      gr.drawRoundRect(rect, ROUND_RECT_RADIUS_X, ROUND_RECT_RADIUS_Y, paint);
    }
    
    paint.setColor(0xff000000);
    paint.setStyle(Paint.Style.STROKE);
    if (item.type == 18) {
      gr.drawRoundRect(rect, ROUND_RECT_RADIUS_X, ROUND_RECT_RADIUS_Y, paint);
    } else {
      gr.drawRect(rect, paint);
    }
    paint.setStyle(Paint.Style.FILL_AND_STROKE);
    if (item.linkId == selectedHyperlink && hasFocus) {
      paint.setColor(0xffffffff);
    } else {
      paint.setColor(0xff000000 | item.color);
    }
    
    int formPadding = getFormPadding();
    float ascent = item.line.ascent;
    // The baseline sits one font height below the top of the box, rather than at the line's
    // ascent.
    float textOffset = font.getHeight();
    if (item.text != null) {
      if (item.type == 18) {
        gr.drawText(item.text, item.rect.x + formPadding,
                   item.rect.y + textOffset, paint);
      } else if (item.type == 19) {
        // Draws at most three lines, each one font height below the last and each ellipsized to
        // the width inside the padding on both sides. The third line is replaced by "..." when
        // countTokens reports more than three.
        StringParser st = new StringParser(item.text, "\n");
        int yOffset = 0;
        for (int i = 0; i < 3 && i < st.countTokens(); i++) {
          String text;
          if (i == 2 && st.countTokens() > 3) {
            text = "...";
          } else {
            text = st.nextToken();
          }
          gr.drawText(TextUtils.ellipsize(text, paint,
                                           item.rect.width - formPadding * 2,
                                           TextUtils.TruncateAt.END).toString(),
                       item.rect.x + formPadding, item.rect.y + yOffset + textOffset, paint);
          yOffset += font.getHeight();
        }
      } else {
        // Every other form type draws a single line, ellipsized at its end.
        gr.drawText(TextUtils.ellipsize(item.text, paint,
                                         item.rect.width - formPadding * 2,
                                         TextUtils.TruncateAt.END).toString(),
                     item.rect.x + formPadding, item.rect.y + textOffset, paint);
      }
    }
    
  }
  
  private void paintTriangle(Canvas gr, int dx, int dy, int base, int height, int x, int y) {
  }
  
  /**
   * Fills a rounded shape with the shared paint's current colour, and with bStroke adds a black
   * outline 1.5 pixels wide. Both shapes are ShapeDrawables set to bounds from the converted
   * RectF.
   */
  private void CGContextAddRoundedRect(Canvas gr, 
                                       BrowserRect rect, 
                                       int corner_radius, 
                                       boolean bStroke) {
    RectF rectF=new RectF(rect.x,rect.y,rect.X2()-rect.x,rect.Y2()-rect.y); 
    // RoundRectShape takes eight radii, an x and y pair for each of the four corners, so every
    // corner here is rounded equally.
    float[] outerR = new float[] 
    {corner_radius,corner_radius,corner_radius,corner_radius,corner_radius,corner_radius,corner_radius,corner_radius}; 
    Path path=new Path(); 
    path.moveTo(rectF.left, rectF.top); 
    path.lineTo(rectF.right, rectF.top); 
    path.lineTo(rectF.right, rectF.bottom); 
    path.lineTo(rectF.left, rectF.bottom); 
    path.close(); 
    ShapeDrawable mDrawables = new ShapeDrawable(new RoundRectShape(outerR,null,null)); 
    // Copies the whole colour, alpha included, so the transparency chosen for links also applies
    // to the fill.
    mDrawables.getPaint().setColor(paint.getColor()); 
    mDrawables.getPaint().setStyle(Paint.Style.FILL); 
    mDrawables.setBounds((int)rectF.left, (int)rectF.top, (int)rectF.right, (int)rectF.bottom);
    mDrawables.draw(gr); 
    if(bStroke){
      RectF rectF2=new RectF(rect.x,rect.y,rect.X2()-rect.x,rect.Y2()-rect.y); 
      float[] outerR2 = new float[] 
      {corner_radius,corner_radius,corner_radius,corner_radius,corner_radius,corner_radius,corner_radius,corner_radius}; 
      Path path2=new Path(); 
      path2.moveTo(rectF2.left, rectF2.top); 
      path2.lineTo(rectF2.right, rectF2.top); 
      path2.lineTo(rectF2.right, rectF2.bottom); 
      path2.lineTo(rectF2.left, rectF2.bottom); 
      path2.close(); 
      ShapeDrawable mDrawables2 = new ShapeDrawable(new RoundRectShape(outerR2,null,null)); 
      mDrawables2.getPaint().setStrokeWidth(1.5f);
      mDrawables2.getPaint().setColor(Color.BLACK);
      mDrawables2.getPaint().setStyle(Paint.Style.STROKE);
      mDrawables2.setBounds((int)rectF2.left, (int)rectF2.top, (int)rectF2.right, (int)rectF2.bottom);
      mDrawables2.draw(gr); 
    }

  }
 
  /**
   * Bits 0x4 and 0x8 pick the area kind, and 0x10 requests a one-pixel border. A table always gets
   * a border, of its own width. Link areas are drawn with alpha 192 when they are the focused link
   * and 64 otherwise.
   */
  protected void paintAreaItem(Object g, HtmlItem item) {
    Canvas gr = (Canvas)g;
    paint.setColor(0xff000000 | item.color);
    paint.setStyle(Paint.Style.FILL);
    
    int area_op = item.type & 0xc;
    boolean isArrow = item instanceof ArrowItem;
    boolean border = (item.type & 0x10) == 0x10;
    int borderSize = 0;
    if (border) {
      borderSize = 1;
    }
    if (item instanceof HtmlTable) {
      HtmlTable table = (HtmlTable)item;
      borderSize = table.getBorder();
      border = true;
    }
    
    if (item.linkId != -1) {
      if (item.linkId == selectedHyperlink && hasFocus) {
        paint.setAlpha(192);
      } else {
        paint.setAlpha(64);
      }
    }
    if (isArrow) {
      // Draws a down-pointing triangle whose width is capped so that half of it does not exceed
      // the height. A 40×10 rectangle caps w at 10, so h=5 and the points are (x,y), (x+5,y+5),
      // (x+10,y).
      if ((item.type & 0x16) == 0x16) {
        float w = item.rect.width;
        if ((float)w / 2 > item.rect.height) {
          w = item.rect.height;
        }
        if ((float)w % 2 == 0) {
          float odd = w-1;
        }
        float h = (float)w / 2;
        Path path = new Path();
        path.moveTo(item.rect.x, item.rect.y);
        path.lineTo(item.rect.x + h, item.rect.y + h);
        path.lineTo(item.rect.x + w, item.rect.y);
        path.close();
        gr.drawPath(path, paint);
      } else {
        ArrowItem arrowItem = (ArrowItem)item;
        // Draws a shaft ARROW_WIDTH wide, centred, over the top half of the rectangle, with a head
        // twice that wide below it. For a rectangle at (0,0) of 40×40, the shaft is (15,0) at
        // 10×20 and the head has points (10,20), (30,20) and (20,40).
        if (arrowItem.isDownDirection()) {
          BrowserRect rect = new BrowserRect(item.rect);
          rect.set(
                   rect.x + rect.width / 2 - ARROW_WIDTH / 2,
                   rect.y,
                   ARROW_WIDTH,
                   rect.height / 2);
          paint.setStyle(Paint.Style.FILL);
          gr.drawRect(rect.x, rect.y, rect.X2(), rect.Y2(), paint);
          rect.setLocation(rect.x - ARROW_WIDTH / 2,
                           rect.y + rect.height);
          rect.setSize(rect.width * 2,
                       rect.height);
          
          float x1 = rect.x;
          float y1 = rect.y;
          float x2 = rect.x + rect.width;
          float y2 = y1;
          float x3 = (x1 + x2) / 2;
          float y3 = y1 + rect.height;
          Path path = new Path();
          path.moveTo(x1, y1);
          path.lineTo(x2, y2);
          path.lineTo(x3, y3);
          path.close();
          gr.drawPath(path, paint);
        } else {
          // Builds the arrow from pieces: a stub and a bar near the bottom, a left-pointing head,
          // then a square, a right-pointing head and a vertical bar at the top left. For a 40×100
          // rectangle at (0,0), the left head has its tip at (0,95) and the top pieces start at
          // (-5,-5), half a segment beyond the rectangle.
          BrowserRect rect = new BrowserRect(item.rect);
          rect.set(
                   rect.x + rect.width / 2 - ARROW_WIDTH / 2,
                   rect.y + rect.height - ARROW_RECUSRION_HEIGHT * 2,
                   ARROW_WIDTH,
                   ARROW_RECUSRION_HEIGHT);
          paint.setStyle(Paint.Style.FILL);
          gr.drawRect(rect.x, rect.y, rect.X2(), rect.Y2(), paint);
          rect.setLocation(rect.x - ARROW_RECUSRION_HEIGHT,
                           rect.y + rect.height);
          rect.setSize(rect.width * 2,
                       rect.height);
          gr.drawRect(rect.x, rect.y, rect.X2(), rect.Y2(), paint);
          rect.setLocation(rect.x - ARROW_RECUSRION_HEIGHT / 2,
                           rect.y - ARROW_RECUSRION_HEIGHT / 2);
          rect.setSize(rect.width / 2,
                       rect.height * 2);
          
          float x1 = rect.x + rect.width;
          float y1 = rect.y;
          float x2 = x1;
          float y2 = rect.y + rect.height;
          float x3 = x1 - rect.width;
          float y3 = (y1 + y2) / 2;
          Path path = new Path();
          path.moveTo(x1, y1);
          path.lineTo(x2, y2);
          path.lineTo(x3, y3);
          path.close();
          gr.drawPath(path, paint);
          
          rect.set(
                   item.rect.x,
                   item.rect.y - ARROW_RECUSRION_HEIGHT / 2,
                   ARROW_WIDTH,
                   ARROW_WIDTH);
          gr.drawRect(rect.x, rect.y, rect.X2(), rect.Y2(), paint);
          rect.setLocation(rect.x + rect.width,
                           rect.y - ARROW_RECUSRION_HEIGHT / 2);
          rect.setSize(rect.width,
                       rect.height * 2);
          
          x1 = rect.x;
          y1 = rect.y;
          x2 = x1;
          y2 = rect.y + rect.height;
          x3 = x1 + rect.width;
          y3 = (y1 + y2) / 2;
          
          path = new Path();
          path.moveTo(x1, y1);
          path.lineTo(x2, y2);
          path.lineTo(x3, y3);
          path.close();
          gr.drawPath(path, paint);
          
          rect.set(
                   item.rect.x - ARROW_RECUSRION_HEIGHT / 2,
                   item.rect.y - ARROW_RECUSRION_HEIGHT / 2,
                   ARROW_WIDTH,
                   ARROW_RECUSRION_HEIGHT * 2);
          gr.drawRect(rect.x, rect.y, rect.X2(), rect.Y2(), paint);
          
        }
      }
    } else {
      // 0x4: unfilled area, 0xc: circle, 0x8: filled area, 0x40: rounded corners
      if (area_op == 4) {
        if ((item.type & 0x40) == 0x40) {
          BrowserRect rect = new BrowserRect(item.rect.x + 1,
                                             item.rect.y + 1,
                                             item.rect.X2() - 1,
                                             item.rect.Y2() - 1);
          CGContextAddRoundedRect(gr, rect, INSIDE_AREA_CORNER_RADIUS,false);
        } else {
          gr.drawRect(item.rect.x + 1, item.rect.y + 1, item.rect.X2() - 1, item.rect.Y2() - 1, paint);
        }
      } else if (area_op == 12) {
        RectF rect = new RectF(item.rect.x, item.rect.y, item.rect.X2(), item.rect.Y2());
        // A full 360-degree arc drawn with the fill style gives a filled oval inside the
        // rectangle.
        gr.drawArc(rect, 0, 360, false, paint);
        
      } else if (area_op == 8) {
        // Rounded tables go through the ShapeDrawable helper with its black outline. Other rounded
        // areas, and plain ones, are stroked and then filled in the same colour.
        if ((item.type & 0x40) == 0x40 &&
            (item instanceof HtmlTable)) {
          BrowserRect rect = new BrowserRect(item.rect.x,
                                             item.rect.y,
                                             item.rect.X2(),
                                             item.rect.Y2());
          CGContextAddRoundedRect(gr, rect, INSIDE_AREA_CORNER_RADIUS,true);
        } else if ((item.type & 0x40) == 0x40) {
          RectF rect = new RectF(item.rect.x,
                                 item.rect.y,
                                 item.rect.X2(),
                                 item.rect.Y2());
          paint.setStyle(Paint.Style.STROKE);
          gr.drawRoundRect(rect,
                           INSIDE_AREA_CORNER_RADIUS,
                           INSIDE_AREA_CORNER_RADIUS,
                           paint);
          paint.setStyle(Paint.Style.FILL);
          gr.drawRoundRect(rect,
                           INSIDE_AREA_CORNER_RADIUS,
                           INSIDE_AREA_CORNER_RADIUS,
                           paint);
        } else {
          paint.setStyle(Paint.Style.STROKE);
          gr.drawRect(item.rect.x, item.rect.y, item.rect.X2(), item.rect.Y2(), paint);
          paint.setStyle(Paint.Style.FILL);
          gr.drawRect(item.rect.x, item.rect.y, item.rect.X2(), item.rect.Y2(), paint);
        }
        
      }
      // The border must be drawn fully opaque and in black, whatever alpha and colour the fill
      // used.
      paint.setAlpha(255);
      paint.setStyle(Paint.Style.STROKE);
      if (border) {
        // A border is dashed only for a link that is not the focused one.
        if (item.linkId != -1 && (item.linkId != selectedHyperlink || !hasFocus)) {
          paint.setPathEffect(stipple);
        }
        paint.setColor(0xff000000);
        if (area_op == 12) {
          RectF rect = new RectF(item.rect.x, item.rect.y, item.rect.X2(), item.rect.Y2());
          gr.drawArc(rect, 0, 360, false, paint);
        } else if (borderSize > 0) {
          paint.setStyle(Paint.Style.FILL);
          gr.drawRect(item.rect.x, item.rect.y,
                      item.rect.X2(), borderSize + item.rect.y, paint);
          gr.drawRect(item.rect.x, item.rect.y,
                      borderSize + item.rect.x,
                      item.rect.Y2(), paint);
          gr.drawRect(item.rect.X2() - borderSize, item.rect.y,
                      item.rect.X2(), item.rect.Y2(), paint);
          gr.drawRect(item.rect.x, item.rect.Y2() - borderSize,
                      item.rect.X2(), item.rect.Y2(), paint);
          
        }
        paint.setPathEffect(null);
      }
    }
  }
  
  /**
   * Moves focus to the point without activating it; click also calls handleSelection.
   */
  public void select(float x, float y) {
    moveFocus(x, y, 0, 0);
  }
  
  
  public void click(int x, int y) {
    moveFocus(x, y, 0, 0);
    handleSelection();
  }
  
  
  
    
  /**
   * The parent font is not used: superscript offsets by the font's descent, and subscript by its
   * negation.
   */
  protected int getSuperscriptOffset(AbstractFont font,
                                     AbstractFont parentFont) {
    return font.getDescent();
  }
  
  protected int getSubscriptOffset(AbstractFont font,
                                   AbstractFont parentFont) {
    return -font.getDescent();
  }
  
  /**
   * Clears the selected link, then hands the node, the path and the rectangle (as left, top,
   * right, bottom) to the outer view to offer choices.
   */
  public void obtainPath(DecisionNode node, FlowchartPath path,
                         BrowserRect rect) {
    selectedHyperlink = -1;
    RectF r = new RectF(rect.x, rect.y, rect.X2(), rect.Y2());
    view.getOuterView().showFlowchartOptionsForPathWithRect(node, path, r);
  }
  
  
  
  /**
   * A null path is replaced by an empty one. The engine's path for the node is reset, then the
   * node's current choice is added when the path has no decision for it (-1), or updated
   * otherwise. The result is assigned back to path, and the scroll position is saved around
   * setPath so the reload does not move the view.
   */
  void updateFlowchartPath(DecisionNode node, FlowchartPath path) {
    boolean isCreatedHere = false;
    if (path == null) {
      path = new FlowchartPath();
      isCreatedHere = true;
    }
    if (node != null && path != null) {
      flowchartEngine.resetPath(node.getNodeId());
      if (path.getDecision(node.getNodeId()) == -1) {
        path = path.addDecision(node.getNodeId(),
                                       node.getCurrentChoice());
      } else {
        path = path.updateDecision(node.getNodeId(),
                                          node.getCurrentChoice());
      }
    }
    BrowserPoint pt = getPosition();
    setPath(path);
    setPosition(pt);
  }
  
  /**
   * Always false, so flowchart decision arrows cannot be selected.
   */
  protected boolean flowchartDecisionArrowSelectable() {
    return false;
  }
  /**
   * The view scale goes back to 1 before the new text is laid out.
   */
  @Override
  public void setText(String text) {
    view.curScale = 1;
    super.setText(text);
  }

  /**
   * Like setText, this resets the view scale to 1 before loading.
   */
  public void setFlowchartData(ByteArrayInputStream bais){
	  view.curScale = 1;
	  super.setFlowchartData(bais);
  }
  /**
   * Only stores the scale on the view; it does not trigger layout or a redraw.
   */
  public void setScale(float scale){
	  view.curScale = scale;
	  
  }

  /**
   * Reports every string as drawable, so the engine does no fallback for any text.
   */
  @Override
  protected boolean isUnicodeDrawSupported(String text) {
    return true;
  }
}
