/*
 * Stand-in for the outside Millennial Media SDK (com.millennialmedia.android), which can't be
 * had. It serves no ads: each time the view is attached to a window it tells its listener
 * MMAdFailed, on the main thread.
 */
package com.millennialmedia.android;

import android.app.Activity;
import android.widget.FrameLayout;

/**
 * An empty banner view. Like the real one it requests by itself once it is on screen (there is no
 * load call); here the request always fails. It shows nothing and reaches no network.
 */
public class MMAdView extends FrameLayout {

	/**
	 * Told how the view's ad requests went. The stand-in only ever calls MMAdFailed.
	 */
	public interface MMAdListener {
		public void MMAdReturned(MMAdView adview);

		public void MMAdFailed(MMAdView adview);

		public void MMAdClickedToNewBrowser(MMAdView adview);

		public void MMAdClickedToOverlay(MMAdView adview);

		public void MMAdOverlayLaunched(MMAdView adview);

		public void MMAdRequestIsCaching(MMAdView adview);
	}

	private MMAdListener listener;

	/**
	 * apid, ad type and refresh interval are ignored, unlike the real view.
	 */
	public MMAdView(Activity activity, String apid, String adType, int refreshInterval) {
		super(activity);
	}

	public void setListener(MMAdListener newListener) {
		listener = newListener;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		post(new Runnable() {
			public void run() {
				if (listener != null) {
					listener.MMAdFailed(MMAdView.this);
				}
			}
		});
	}
}
