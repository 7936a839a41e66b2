/*
 * Stand-in for the outside AdMob SDK (com.google.ads), which can't be had. It serves no ads.
 */
package com.google.ads;

/**
 * A request for one ad. It carries nothing: the stand-in answers every request with NO_FILL.
 */
public class AdRequest {

	public enum ErrorCode {
		/**
		 * Only NO_FILL here; the real enum has more codes.
		 */
		NO_FILL
	}

	public AdRequest() {
	}
}
