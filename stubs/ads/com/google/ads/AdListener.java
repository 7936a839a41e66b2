/*
 * Stand-in for the outside AdMob SDK (com.google.ads), which can't be had. It serves no ads.
 */
package com.google.ads;

/**
 * Told how an ad request went. The stand-in AdView only ever calls onFailedToReceiveAd.
 */
public interface AdListener {
	public void onReceiveAd(Ad ad);

	public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode);

	public void onPresentScreen(Ad ad);

	public void onDismissScreen(Ad ad);

	public void onLeaveApplication(Ad ad);
}
