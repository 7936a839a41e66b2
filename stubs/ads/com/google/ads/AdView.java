/*
 * Stand-in for the outside AdMob SDK (com.google.ads), which can't be had. It serves no ads:
 * every loadAd is answered, on the main thread, with onFailedToReceiveAd(NO_FILL).
 */
package com.google.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.RelativeLayout;

/**
 * An empty banner view. It shows nothing and reaches no network.
 */
public class AdView extends RelativeLayout implements Ad {

	private AdListener adListener;
	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Size and unit id are ignored; the real view requests by them.
	 */
	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	/**
	 * The failure is posted rather than called directly, as the real SDK reports it after its
	 * request, so the caller has finished setting up the view when the listener hears of it.
	 */
	public void loadAd(AdRequest request) {
		handler.post(new Runnable() {
			public void run() {
				if (adListener != null) {
					adListener.onFailedToReceiveAd(AdView.this, AdRequest.ErrorCode.NO_FILL);
				}
			}
		});
	}
}
