/*
 * Hosts a Browser in a zoomable view and passes focus, taps, D-pad keys and drawing to it, all
 * scaled by curScale. Pinch gestures reach onMultitouchEvent from the enclosing BrowserView;
 * onScale changes curScale in small steps and onScaleEnd clamps it and relays out. Touch and draw
 * use the same mapping between screen and content coordinates. That mapping is built from the
 * scroll offsets of the outer vertical view and the horizontal scroll view, so both must be given
 * at construction. Single-pointer touches within 200 ms of a multitouch event are ignored; taps
 * select hyperlinks, and a double tap on empty space resets zoom or runs the double-click action.
 */
package com.belrilor.android.ui.browser;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.belrilor.mdp.ui.browser.BrowserRect;

class BrowserInnerView extends View implements View.OnTouchListener, View.OnFocusChangeListener {

	public static final String LOG_TAG = "BrowserInnerView";

	private final static boolean DBG = false;

	private BrowserView browserOuterView;
	private View horizontalScrollView;
	/**
	 * Current zoom factor, where 1 is unscaled. onScaleEnd keeps it within
	 * ZOOM_LEVEL_MIN..ZOOM_LEVEL_MAX, but during a pinch it can go below the minimum or past the
	 * maximum.
	 */
	protected float curScale = 1;

	private final int BROWSER_VIEW_ID = 25;

	private Browser browser;

	private BrowserRect selectedBrowserRect;

	private Runnable doubleClickAction;
	private long lastClickTime;

	/**
	 * Base step added or removed on each pinch move; onScale adds a further amount that depends on
	 * how much the span changed.
	 */
	public float ZOOM_FACTOR = (float) .035;
	public float ZOOM_LEVEL_MAX = 4, ZOOM_LEVEL_MIN = 1;
	private int lastSelectedLinkId;
	/**
	 * Time of the latest multitouch event. onTouch drops single-pointer events within 200 ms of
	 * it, so a finger lifted after a pinch is not taken as a tap.
	 */
	private long multitouchEventTime = 1;

	public BrowserInnerView(Context context, BrowserView browserOuterView, View horizontalScrollView) {
		super(context);

		this.browserOuterView = browserOuterView;
		this.horizontalScrollView = horizontalScrollView;

		setBackgroundColor(Color.WHITE);

		setFocusable(true);
		setFocusableInTouchMode(true);
		setOnTouchListener(this);
		setOnFocusChangeListener(this);

		// Configure image handling and instantiate browser
		browser = new Browser(this, 2, 3);

		setId(BROWSER_VIEW_ID);
		// The transparent background set here is the one that takes effect.
		setBackgroundColor(Color.TRANSPARENT);
		selectedBrowserRect = new BrowserRect();
	}

	public BrowserView getOuterView() {
		return browserOuterView;
	}

	public View getHorizontalScrollView() {
		return horizontalScrollView;
	}

	public Browser getBrowser() {
		return browser;
	}

	public float getCurrScale() {
		return curScale;
	}

	public void onFocusChange(View view, boolean hasFocus) {
		browser.setFocus(hasFocus);
	}

	public void setDoubleClickAction(Runnable r) {
		doubleClickAction = r;
	}

	private boolean zoomEnabled = true;
	public void setZoomEnabled(boolean enabled) {
		zoomEnabled = enabled;
	}
	
	/**
	 * Finger spans from the previous and the current move. Zero means no earlier sample, so the
	 * first move after ACTION_UP only records the span.
	 */
	private float prevSpan = 0, currSpan = 0;

	protected boolean onMultitouchEvent(MotionEvent event) {
		if(zoomEnabled ) {
			int action = event.getAction() & MotionEvent.ACTION_MASK;
			switch (action) {
			case MotionEvent.ACTION_UP:
				prevSpan = 0; currSpan = 0;
				onScaleEnd();
				break;
			case MotionEvent.ACTION_MOVE:
				// Distance between the first two pointers
				float firstX = event.getX(0);
				float firstY = event.getY(0);
				float secondX = event.getX(1);
				float secondY = event.getY(1);
				currSpan = (float) Math.sqrt(Math.pow(secondX - firstX, 2) + Math.pow(secondY - firstY, 2));
				// Scales only when both spans are known, so each pinch starts with one move that
				// just records its span.
				if(currSpan > 0 && prevSpan > 0) onScale(prevSpan, currSpan);
				prevSpan = currSpan;
				break;
			}
			multitouchEventTime = System.currentTimeMillis();
		}
		return true;
	}

	/**
	 * Example: prevSpan 300 and span 320 give xa = -20 and ya = 0.1, so curScale grows by 0.135
	 * while it is below 4. Reversed spans shrink it by 0.135, but only while curScale is above
	 * 0.235. xa is truncated to int, so a change under one pixel leaves the scale alone.
	 */
	public boolean onScale(float prevSpan, float span) {
		// While true, onDraw skips browser.updateLayout, so the page is not relaid out on every
		// pinch frame.
		scaling = true;

		int xa = (int) (prevSpan - span);
		float ya = Math.abs(prevSpan - span)/200f;

		if (xa > 0) {
			if(curScale > (ZOOM_FACTOR+ya) + .1)
			curScale -= (ZOOM_FACTOR+ya);
		} else if (xa < 0) {
			if(curScale < ZOOM_LEVEL_MAX)
				curScale += ZOOM_FACTOR+ya;
		}

		invalidate();
		return true;
	}

	public void onScaleEnd() {
		// Steps back toward the range in ZOOM_FACTOR increments, then clamps exactly. For example,
		// 0.8 rises to 0.975 and is then set to 1.
		while (curScale <= ZOOM_LEVEL_MIN-ZOOM_FACTOR) {
			curScale += ZOOM_FACTOR;
			invalidate();
		}
		while(curScale >= ZOOM_LEVEL_MAX+ZOOM_FACTOR) {
			curScale -= ZOOM_FACTOR;
			invalidate();
		}
		if(curScale < ZOOM_LEVEL_MIN) curScale = ZOOM_LEVEL_MIN;
		if(curScale > ZOOM_LEVEL_MAX) curScale = ZOOM_LEVEL_MAX;
		// Relays out once at the final scale. Clearing scaling then lets onDraw relay out again.
		browser.updateLayout();
		invalidate();
		scaling = false;
	}

	@Override
	public void onScrollChanged(int newX, int newY, int oldX, int oldY) {
		// Configure scroll pane for hyperlink selection
		super.onScrollChanged(newX, newY, oldX, oldY);
		// Only in non-touch (key) navigation does scrolling move the browser origin. If
		// checkHyperlink returns false, it advances with nextHyperlink.
		if (!isInTouchMode()) {
			Browser browser = getBrowser();
			browser.setOrigin(newX, newY);
			if (!browser.checkHyperlink()) {
				browser.nextHyperlink();
			}
		}
	}

	public boolean onTouch(View view, MotionEvent motionEvent) {
		boolean ret = true;
		if(System.currentTimeMillis() - multitouchEventTime < 200)
			ret = true;
		else {
			browser.getFocusRect(selectedBrowserRect);
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				float x = motionEvent.getX();
				float y = motionEvent.getY();
				// Maps screen to content: divide by the scale, then add (scale-1)*scroll/scale,
				// the offset onDraw translates by. With scale 2, scrollY 100 and y 50: 50/2 = 25,
				// plus 1*100/2 = 50, giving 75.
				x /= curScale;
				y /= curScale;
				float yv = (int) getOuterView().getScrollY();
				yv = (curScale - 1) * yv / curScale;
				y += yv;
				float xv = (int) getHorizontalScrollView().getScrollX();
				xv = (curScale - 1) * xv / curScale;
				x += xv;
				browser.select(x, y);
				// The link under the finger at ACTION_DOWN. On ACTION_UP the link is activated
				// only if it is the same one.
				lastSelectedLinkId = browser.getSelectedHyperlink();
				ret = true;
			} else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
				float x = motionEvent.getX();
				float y = motionEvent.getY();
				x /= curScale;
				y /= curScale;
				float yv = (int) getOuterView().getScrollY();
				yv = (curScale - 1) * yv / curScale;
				y += yv;
				float xv = (int) getHorizontalScrollView().getScrollX();
				xv = (curScale - 1) * xv / curScale;
				x += xv;
				browser.select(x, y);
				
				if (browser.getSelectedHyperlink() == -1) {
					// A press shorter than 250 ms counts as a click; longer presses are treated as
					// drags and ignored.
					long eventTime = motionEvent.getEventTime() - motionEvent.getDownTime(); 
					if(eventTime < 250) { //this is a click, not a drag
						// a second click within 500 ms is a double tap
						if(System.currentTimeMillis() - lastClickTime < 500) {
							// When zoomed, a double tap steps the scale down, sets it to exactly
							// 1, and scrolls the page horizontally back to 0. At scale 1 it runs
							// doubleClickAction instead, if one is set.
							if(curScale != 1) {
								while (curScale >= ZOOM_LEVEL_MIN) {
									curScale -= ZOOM_FACTOR;
									invalidate();
								}
								curScale = 1;
								browser.setHorizontalScroll(0);
								browser.updateLayout();
								invalidate();
							}
							else if(doubleClickAction != null)
								doubleClickAction.run();
							// Zeroing the time means a third tap starts a new pair instead of
							// being taken as another double tap.
							lastClickTime = 0;
						}
						else
							lastClickTime = System.currentTimeMillis();
					}
				} else {
					if(browser.getSelectedHyperlink() == lastSelectedLinkId)
						browser.handleSelection();
					lastClickTime = 0;
					
					// -1 marks that no link from an earlier ACTION_DOWN is pending.
					lastSelectedLinkId = -1;
				}
				ret = true;
			} else {
				// Returning false for other actions, such as ACTION_MOVE, lets the View's own
				// onTouchEvent handle them.
				ret = false;
			}
		}
		return ret;
	}

	protected void setExtent(int width, int height) {
		// The measured size is the content size times curScale, so the enclosing scroll views
		// scroll over the zoomed extent.
		super.setMeasuredDimension((int) (width * curScale), (int) (height * curScale));
	}

	protected void onMeasure(int width, int height) {
		// Raw MeasureSpec values go to browser.layout. No measured size is set in this method, so
		// Android's rule that onMeasure record one has to be met through setExtent.
		browser.layout(width, height);
	}

	protected void onLayout(boolean layout, int left, int top, int right, int bottom) {
		super.onLayout(layout, left, top, right, bottom);
	}

	/**
	 * Clears no paint flags and sets LINEAR_TEXT_FLAG, so text scales smoothly when the canvas is
	 * zoomed.
	 */
	private static final DrawFilter sZoomFilter = new PaintFlagsDrawFilter(
			 0, Paint.LINEAR_TEXT_FLAG);

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.setDrawFilter(sZoomFilter);
		canvas.scale(curScale, curScale);

		float xv = (int) getHorizontalScrollView().getScrollX();
		float yv = (int) getOuterView().getScrollY();
		// The offset is (scale-1)*scroll/scale in scaled units, the same amount onTouch adds, so
		// taps land on what is drawn.
		yv = (curScale - 1) * yv / curScale;
		xv = (curScale - 1) * xv / curScale;
		canvas.translate(-xv, -yv);

		browser.paint(canvas);

		 // Outside a pinch, the browser relays out after each paint.
		 if(!scaling)
			 browser.updateLayout();
	}
	private boolean scaling;

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			selectedBrowserRect.set(0, 0, 0, 0);
		} else {
			browser.getFocusRect(selectedBrowserRect);
		}

		// Each of the next three calls overwrites o, so only the local visible rectangle reaches
		// setOrigin.
		Rect o = new Rect();

		getFocusedRect(o);
		// Here we take the rectangle describing the view and offset it into the
		// co-ordinates of the screen.

		getGlobalVisibleRect(o);

		getLocalVisibleRect(o);
		browser.setOrigin(o.left, o.top);

		// Up and left move to the previous hyperlink, down and right to the next. Center and Enter
		// activate the selection but leave handled false.
		if(keyCode == KeyEvent.KEYCODE_DPAD_UP ) {
			handled = browser.prevHyperlink();
		} else if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
			handled = browser.nextHyperlink();
		} else if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			handled = browser.prevHyperlink();
		} else if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ) {
			handled = browser.nextHyperlink();
		} else if(keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER) {
			browser.handleSelection();
		}
		if (handled) {
			invalidate();
		}
		// Returns false for keys that were not handled, so other handlers can process them.
		return handled;
	}

	public void clearSelectedBrowserRect() {
		selectedBrowserRect.set(0, 0, 0, 0);
	}

	public BrowserRect getSelectedBrowserRect() {
		return selectedBrowserRect;
	}

	private void dbgLog(String msg) {
		Log.d(LOG_TAG, msg);
	}

	/**
	 * Replaces the object. A rect returned earlier by getSelectedBrowserRect stops receiving
	 * updates from getFocusRect.
	 */
	public void setSelectedBrowserRect(BrowserRect selectedBrowserRect) {
		this.selectedBrowserRect = selectedBrowserRect;
	}
}
