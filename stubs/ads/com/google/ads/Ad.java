/*
 * Stand-in for the outside AdMob SDK (com.google.ads), which can't be had. It serves no ads.
 */
package com.google.ads;

/**
 * What an ad listener is told about: the AdView that made the request.
 */
public interface Ad {
}
