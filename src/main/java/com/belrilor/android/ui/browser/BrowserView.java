/*
 * A vertical ScrollView nesting a HorizontalScrollView that holds a BrowserInnerView, so one
 * Browser page scrolls on both axes. It also manages a translucent loading overlay and a flowchart
 * popup. Touches with more than one pointer go to the inner view's zoom handling, and so does the
 * ACTION_UP that ends them; other touches take the normal scroll dispatch. applySelection reads
 * the node and path stored in the popup, so a popup must have been shown first. Most other public
 * methods forward to the inner view.
 */
package com.belrilor.android.ui.browser;

import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import com.belrilor.mdp.ui.browser.BrowserRect;
import com.belrilor.mdp.ui.browser.DecisionNode;
import com.belrilor.mdp.ui.browser.FlowchartPath;

/**
 * Provides a scrolled page that contains a single Browser object.
 */
public class BrowserView extends ScrollView {
	public static final String LOG_TAG = "BrowserView";
	static final boolean DBG = false;

	private BrowserInnerView browserInnerView;
	private HorizontalScrollView horizontalScrollView;
	private FrameLayout frameLayout;
	private View glassView;

	private BrowserPopupDialog popup;

	public BrowserView(Context context) {
		super(context);
		initBrowserView(context, null);
	}

	public BrowserView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initBrowserView(context, attrs);
	}

	public Browser getBrowser() {
		return browserInnerView.getBrowser();
	}

	public BrowserRect getSelectedBrowserRect() {
		return browserInnerView.getSelectedBrowserRect();
	}

	private void initBrowserView(Context context, AttributeSet attrs) {
		frameLayout = new FrameLayout(context);
		horizontalScrollView = new HorizontalScrollView(context);
		// The inner view receives this view and the horizontal scroller so it can read both scroll
		// offsets when mapping touches and drawing.
		browserInnerView = new BrowserInnerView(context, this, horizontalScrollView);
		browserInnerView.setFocusable(true);
		browserInnerView.setFocusableInTouchMode(true);

		// Translucent overlay shown while loading
		glassView = new View(context);
		glassView.setMinimumWidth(1024);
		glassView.setMinimumHeight(1024);
		// At least 1024 by 1024 pixels, white with alpha 0xAA, so the page shows dimly beneath it.
		glassView.setBackgroundColor(0xAAFFFFFF);

		// Nesting order: the frame holds the horizontal scroller, which holds the inner view; the
		// glass view is later added to the frame on top.
		horizontalScrollView.addView(browserInnerView);
		frameLayout.addView(horizontalScrollView);

		addView(frameLayout);
		browserInnerView.requestFocus(View.FOCUS_DOWN);

		setFillViewport(true);
		setBackgroundColor(Color.TRANSPARENT);
	}

	public void setSelectedBrowserRect(BrowserRect selectedBrowserRect) {
		browserInnerView.setSelectedBrowserRect(selectedBrowserRect);
	}

	public void setLoading(boolean loading) {
		// Removing first means repeated setLoading(true) calls never add the overlay twice;
		// Android refuses to add a view that already has a parent.
		frameLayout.removeView(glassView);
		if (loading) {
			frameLayout.addView(glassView);
		}
	}

	public void setDoubleClickAction(Runnable runnable) {
		browserInnerView.setDoubleClickAction(runnable);
	}

	public void showFlowchartOptionsForPathWithRect(DecisionNode decisionNode, FlowchartPath path,
			RectF viewRect) {
		// Create the popup window only if necessary
		if (popup != null) {
			// A new popup is created only if none exists or the existing one is not showing; while
			// one is showing, the call does nothing.
			if (!popup.isShowing()) {
				removePopupView();
				popup = new BrowserPopupDialog(getContext(), this, decisionNode, path, viewRect);
				popup.show();
			}
		} else {
			popup = new BrowserPopupDialog(getContext(), this, decisionNode, path, viewRect);
			popup.show();
		}
	}

	public void applySelection(int idx) {
		// popup must be non-null here; it holds the node and path from the last
		// showFlowchartOptionsForPathWithRect call.
		DecisionNode node = popup.decisionNode;
		FlowchartPath path = popup.path;

		// The browser's flowchart path is updated only when the choice actually changes.
		if (idx != node.getCurrentChoice()) {
			node.setCurrentChoice(idx);
			browserInnerView.getBrowser().updateFlowchartPath(node, path);
		}
	}

	public void setZoomEnabled(boolean enabled) {
		browserInnerView.setZoomEnabled(enabled);
	}

	private boolean isMultitouchEvent;

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Multitouch events go to the inner view for zooming
		if (event.getPointerCount() > 1) {
			// The flag routes the final single-pointer ACTION_UP to the zoom handler too, which
			// resets the spans and clamps the scale.
			isMultitouchEvent = true;
			try {
				browserInnerView.onMultitouchEvent(event);
			} catch (Exception e) {
				
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP && isMultitouchEvent) {
			try {
				browserInnerView.onMultitouchEvent(event);
			} catch (Exception e) {
				
			}
			isMultitouchEvent = false;
		} else {
			
			try {
				super.dispatchTouchEvent(event);
			} catch (Exception e) {
			}
		}

		// Every touch is reported as consumed, even when the handler threw an exception.
		return true;
	}

	private void removePopupView() {
		// popup must be non-null; the only caller checks it first.
		popup.dismiss();
		popup = null;
	}

	public BrowserInnerView getInnerView() {
		return browserInnerView;
	}

	private void dbgLog(String msg) {
		Log.d(LOG_TAG, msg);
	}

	public void clearSelectedBrowserRect() {
		browserInnerView.clearSelectedBrowserRect();
	}
}
