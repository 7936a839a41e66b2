/*
 * Stand-in for the outside AdMob SDK (com.google.ads), which can't be had. It serves no ads.
 */
package com.google.ads;

/**
 * The size of an ad slot. Only the 320x50 banner is used.
 */
public class AdSize {

	/**
	 * Only BANNER, with no dimensions; the real class has more sizes.
	 */
	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
