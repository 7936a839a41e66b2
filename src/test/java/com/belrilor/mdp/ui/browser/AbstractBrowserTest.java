/*
 * A TestBrowser fills AbstractBrowser's hooks with a fixed 320x480 screen, a fixed-width Font and
 * no painting, and runs UI work on the calling thread. The test gives it a listener that records
 * selected URLs and releases a latch on doneLoading, sets PAGE, and waits for that latch. It then
 * reads the laid-out HtmlItems to collect link targets, and taps items through tap, which turns an
 * item's rectangle into a point for checkHyperlink and then handleSelection.
 */
package com.belrilor.mdp.ui.browser;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * A page laid out by AbstractBrowser (tokenized by Element): its links become clickable items,
 * and a tap on one reaches the UrlListener with the link's target; text elsewhere does nothing.
 */
public class AbstractBrowserTest {

	/**
	 * Only t1.htm and calc.htm?a=1&b=2 may come out as links: the upper-case tag with single
	 * quotes must be read and &amp; decoded, while the links inside the script and the comment
	 * must not count.
	 */
	static final String PAGE = "<html><head><style>a { color: red }</style></head><body>"
			+ "<h2>Details</h2><p>Back to the <a href=\"t1.htm\">introduction</a>.<br>"
			+ "Try the <A HREF='calc.htm?a=1&amp;b=2'>calculator</A> now.</p>"
			+ "<script>document.write('<a href=\"x.htm\">hidden</a>');</script>"
			+ "<!-- <a href=\"y.htm\">commented</a> --></body></html>";

	/**
	 * JUnit makes a new instance for each test, so this list and the latch start empty every time.
	 */
	final List<String> selected = new ArrayList<>();
	final CountDownLatch loaded = new CountDownLatch(1);

	@Test
	public void aTappedLinkReachesTheListener() throws Exception {
		TestBrowser b = new TestBrowser();
		b.setTouchArea(1);
		b.setUrlListener(new UrlListener() {
			public void doneLoading() {
				loaded.countDown();
			}

			public void urlSelected(String url) {
				selected.add(url);
			}

			public void refreshUrl(String url) {
			}

			public void nextSection() {
			}

			public void previousSection() {
			}

			public AbstractImage readImageFromURL(String url) {
				return null;
			}
		});
		b.setText(PAGE);
		// Fails if doneLoading is not called within 10 seconds.
		assertTrue("layout finished", loaded.await(10, TimeUnit.SECONDS));

		List<String> links = new ArrayList<>();
		// A link's text can be spread over several items that share one target; the contains check
		// keeps each target once, in page order. Items outside links have a linkId of -1.
		for (Object o : b.items) {
			HtmlItem item = (HtmlItem) o;
			if (item.linkId != -1 && !links.contains(item.link))
				links.add(item.link);
		}
		assertEquals(List.of("t1.htm", "calc.htm?a=1&b=2"), links);

		tap(b, "calculator");
		tap(b, "introduction");
		// "Details" is heading text, not a link, so it must add nothing; selected holds only the
		// two links, in the order they were tapped.
		tap(b, "Details");
		assertEquals(List.of("calc.htm?a=1&b=2", "t1.htm"), selected);
	}

	static void tap(AbstractBrowser b, String text) {
		for (Object o : b.items) {
			HtmlItem item = (HtmlItem) o;
			// Only the first item whose trimmed text equals the whole string is tapped, so the
			// string must be one item's text.
			if (item.text != null && item.text.trim().equals(text)) {
				// The center of the item's rectangle is tapped; for example x 14 and width 70 give
				// 49. Scroll is 0, so layout and screen coordinates are the same.
				b.checkHyperlink(item.rect.x + item.rect.width / 2, item.rect.y + item.rect.height / 2);
				b.handleSelection();
				return;
			}
		}
		fail("no text item \"" + text + "\"");
	}

	/** A fixed-width font: 7 pixels a character, 12 high. */
	static final class Font implements AbstractFont {
		final int style;

		Font(int style) {
			this.style = style;
		}

		public int getHeight() { return 12; }
		public int getAscent() { return 10; }
		public int getDescent() { return 2; }
		public int getLeading() { return 0; }
		public int getStringWidth(String str) { return 7 * str.length(); }
		public int getCharWidth(char ch) { return 7; }
		public AbstractFont derive(int newStyle) { return new Font(newStyle); }
		public AbstractFont derive(int newStyle, int size, boolean sizeFlag, boolean fixedFlag) { return new Font(newStyle); }
		public AbstractFont getDefault() { return new Font(PLAIN); }
		public AbstractFont getFixedFont(int style, int size, boolean monospace) { return new Font(style); }
		public int getPixelSize() { return 12; }
		public int getPointSize() { return 12; }
		public int getStyle() { return style; }
		public boolean isFixedWidth() { return true; }
	}

	/** A 320x480 screen that lays out at once on the calling thread and paints nothing. */
	static final class TestBrowser extends AbstractBrowser {
		TestBrowser() {
			super(2);
		}

		/**
		 * Layout runs at once at the full screen size.
		 */
		protected void updateLayout() { layout(320, 480); }
		/**
		 * Running the task inline means no UI thread or looper is needed.
		 */
		protected void runInUiThread(Runnable r) { r.run(); }
		protected AbstractFont getDefaultFont() { return new Font(AbstractFont.PLAIN); }
		protected int getScreenWidth() { return 320; }
		protected int getScreenHeight() { return 480; }
		protected int getVisibleWidth() { return 320; }
		protected int getVisibleHeight() { return 480; }
		protected int getSubscriptOffset(AbstractFont n, AbstractFont s) { return 3; }
		protected int getSuperscriptOffset(AbstractFont n, AbstractFont s) { return -3; }
		protected AbstractImage getNoImage() { return null; }
		protected int getHorizontalScroll() { return 0; }
		protected int getVerticalScroll() { return 0; }
		protected boolean isUnicodeDrawSupported(String unicode) { return false; }
		protected boolean flowchartDecisionArrowSelectable() { return false; }
		/**
		 * The clip covers the whole screen, so no item is left out for being off the clip.
		 */
		protected BrowserRect getClipRect(Object g) { return new BrowserRect(0, 0, 320, 480); }
		public void obtainPath(DecisionNode n, FlowchartPath p, BrowserRect r) { }
		protected void showIncorrectAnswer(String caption) { }
		protected void obtainInputValue(FormItem item) { }
		protected void paintBackground(Object g) { }
		protected void paintFormItem(Object g, HtmlItem item) { }
		protected void paintTextItem(Object g, HtmlItem item) { }
		protected void paintLineItem(Object g, HtmlItem item) { }
		protected void paintImageItem(Object g, HtmlItem item) { }
		protected void paintAreaItem(Object g, HtmlItem item) { }
		protected void setExtent(int width, int height) { }
		protected void invalidate() { }
		protected void setVerticalScroll(float y) { }
		protected void setHorizontalScroll(float x) { }
	}
}
