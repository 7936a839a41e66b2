/*
 * Holds the numeric codes an ad unit is described with as static constants: placement, provider,
 * orientation, display style, animation, stat events, dismiss reasons and image format. It also
 * holds one ad unit's settings, counters and tap target as public instance fields that other code
 * fills in. The class has no methods, so any logic that reads these values lives elsewhere.
 */
package com.elrevio.AdPlatform;

import java.lang.reflect.Array;
import java.util.HashMap;

public class RSAdPlatform {
    /**
     * Unit types are distinct powers of two, so several can share one int as bit flags, e.g. top
     * banner 1 OR bottom banner 2 gives 3.
     */
    static public int RSAdUnitTypeTopBanner = 1;
    static public int RSAdUnitTypeBottomBanner = 2;
    static public int RSAdUnitTypeInLineTop = 4;
    static public int RSAdUnitTypeInLineBottom = 8;
    static public int RSAdUnitTypeFullScreen = 16;
    static public int RSAdUnitTypeFillScreen = 32;
    
    public static boolean sponsorEnabled = false;
   
    public static int RSAdStatType;
    
	/**
	 * Stat event codes are final; the other codes here are plain static ints that any code can
	 * reassign.
	 */
	public final static int RSAdStatDisplay = 1;
	public final static int RSAdStatEndDisplay = 2;
	public final static int RSAdStatVisibile = 3;
	public final static int RSAdStatEndVisible = 4;
	public final static int RSAdStatEndDisplayTapped = 5;
	public final static int RSAdStatEndDisplayClosed = 6;
    
    
    
	static public int RSAdOrientationPortrait = 0;
	static public int RSAdOrientationLandscape = 1;
	static public int RSAdOrientationAny = 2;

	static public int RSAdDismissReasonTimeout = 1;
	static public int RSAdDismissReasonTapped = 2;
	static public int RSAdDismissReasonClosed = 3;
	
    static public int RSAdUnitDisplayFixedOpaque       = 0;
    static public int RSAdUnitDisplayFixedTranslucent  = 1;
    static public int RSAdUnitDisplayUnboundedOpaque    = 2;
    static public int RSAdUnitDisplayUnboundedTranslucent = 3;
    static public int RSAdUnitDisplayTranslucentLeft  = 4;
    static public int RSAdUnitDisplayTranslucentTopLeft  = 5;
    static public int RSAdUnitDisplayTranslucentTop  = 6;
    static public int RSAdUnitDisplayTranslucentTopRight  = 7;
    static public int RSAdUnitDisplayTranslucentRight  = 8;
    static public int RSAdUnitDisplayTranslucentBottomRight  = 9;
    static public int RSAdUnitDisplayTranslucentBottom  = 10;
    static public int RSAdUnitDisplayTranslucentBottomLeft  = 11;

	static public int RSImageFormatJPEG = 1;
	static public int RSImageFormatPNG = 2;

	static public int RSAdAnimationModeNone = 0;
	static public int RSAdAnimationModeOnce = 1;
	static public int RSAdAnimationModeLoop = 2;

	static public int RSAdProviderWO = 0;
	static public int RSAdProviderAdMob = 1;
	static public int RSAdProviderMM = 2;
	static public int RSAdProvideriAds = 3;
	static public int RSAdProviderWeb = 4;
	static public int RSAdProviderEmbeddedWeb = 5;

	public int RSAdUnitType;
	public int RSAdProvider;
	public int RSAdOrientation;
	public int RSAdUnitDisplay;
	public int RSAdAnimationMode;

	public int unitId;

	public String tapParams;
	public String tapTitle;
	public String webViewURL;
	public HashMap assets;

	/**
	 * Initializers run in declaration order after the instance fields above were defaulted to 0,
	 * so each copy here starts at 0. Later writes to RSAdUnitType and its siblings are not
	 * mirrored into these fields.
	 */
	public int unitType = RSAdUnitType;
	public int provider = RSAdProvider;
	public int orientation = RSAdOrientation;
	public int orientationPeerId;
	public int displayType = RSAdUnitDisplay;
	public int animationMode = RSAdAnimationMode;
	public int tapActionId;
	public long tapReferenceId;
	public int startTimestamp;
	public int endTimestamp;
	public double displayDelay;
	public double displayDuration;
	public double displayFullOffset;
	public double loopTime;
	public int totalDisplayCount;
	/**
	 * Declared as char, so the cap is an unsigned 16-bit value from 0 to 65535.
	 */
	public char maxDisplayCount;
	public int sessionDisplayCount;
	public char maxSessionDisplayCount;
	public long applicabilityMask;
	public int priority;
	public Array imageIds;
	public long tapIcon;
	public long tapBgImage;
	public long tapReferenceType;
	public long tapReferenceIdEx;
	public int RSImageFormat;
	public int RSAdDismissReason;
}
