/*
 * Hosts an app's content view next to a sponsor view (RSAdView) inside one RelativeLayout, and
 * places the sponsor at the top, at the bottom, over the fill area, full screen or not at all.
 * Init must run first: it reads display metrics, fetches the shared RSAdControl into gc, registers
 * this host and rebuilds the children. Unit changes come from rotation, local-state updates and
 * finished units; each asks gc for a unit matching a type mask, then swaps it in with
 * startShowingSponsorUnit or clears it with stopShowingSponsorUnitsOfType, and layoutSubviews
 * sizes both children. Attach, detach and window-focus callbacks keep gc's active host and
 * background flag current and report view stats.
 */
package com.elrevio.AdPlatform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import java.util.Date;
import java.util.HashMap;

public class RSAdHostView extends RelativeLayout  {

	/**
	 * Display modes; startShowingSponsorUnit copies a unit's unitType straight into
	 * _adDisplayMode, so unit types 0 to 4 pick these layouts.
	 */
	public static final int RSAdDisplayModeNone =	0;
	public static final int RSAdDisplayModeTop =	1;
	public static final int RSAdDisplayModeBottom =	2;
	public static final int RSAdDisplayModeFill =	3;
	public static final int RSAdDisplayModeFull =	4;

	/**
	 * Starts as Top; it becomes None when the unit is cleared, and the unit's type when one is
	 * shown.
	 */
	private int _adDisplayMode = 1;

	public float _displayDensity;

	private DisplayMetrics _rootViewDisplayMetrics;

	public RSAdView _sponsorView;

	public Long sponsorMask = 0x00000001L;


	public Activity currentActivity;

	private RSAdControl gc;
    

	/**
	 * All bits set, so every unit type is allowed until specific bits are cleared when a mask is
	 * built.
	 */
	private int supportedSponsorUnits = ~0;
    
	protected boolean isShowingSponsorUnit = false;
    

    
	/**
	 * Last value recorded per key by setValueForLocalStateKey; an empty value is stored as "0".
	 */
	public HashMap<String, String> localState = new HashMap<String, String>();
    

    
	/**
	 * Holds the value from getAdjustedOrientation, shared by handleSponsorRotation and the posted
	 * _loadNewUnit.
	 */
	public int orientation;

	/**
	 * Wall-clock milliseconds of the last attach to a window, read by justAppearedOnScreen.
	 */
	private long _lastTimeOnScreen;

	protected View _contentView;

	/**
	 * Cached height of the content view; it stays 0 until a caller sees a nonzero getHeight, so a
	 * value read before the first layout is retried later.
	 */
	private int contentViewHeight = 0;
	/**
	 * Field initialisers run after the super constructor, so getResources already has a context
	 * here.
	 */
	public Resources r = getResources();
    
	protected RSAdView sponsorView;
    

    
	public int reportedContentViewHeight;
    
    

	public void setAdHostContentView(View theView)
	{
		_contentView = theView;
	}
	public RSAdHostView(Context context) {
		super(context);
		if (isInEditMode()) {
			return;
		}
	}
	public RSAdHostView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (isInEditMode()) {
			return;
		}
	}
	public RSAdHostView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (isInEditMode()) {
			return;
		}
	}
	
	/**
	 * The order matters: metrics are stored before gc is asked about density, and currentActivity
	 * is set before it is handed to gc. removeAllViews drops any inflated children before the
	 * sponsor view is created. The content view is added before the sponsor view, so the sponsor
	 * draws on top. gc is assigned only here, and the other methods that use it expect Init to
	 * have run.
	 */
	public void Init(View adHostContentView, Activity activity)
	{
		_contentView = adHostContentView;
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) activity.getWindowManager();
		wm.getDefaultDisplay().getMetrics(metrics);
		this.setDisplayMetrics(metrics);
		
		gc = RSAdControl.globalRSAdControl();
		gc.setUdid(Settings.Secure.getString(activity.getContentResolver(),Settings.Secure.ANDROID_ID));
        
		gc.setDisplayDensityForAssetRetrieval(metrics.densityDpi);
		currentActivity	= activity;
		gc.setCurrentActivity(currentActivity);
        //Call onFinishInflate to build the RSAdView
		super.onFinishInflate();
        super.removeAllViews();
		gc.registerActiveHostView(this);  
        _sponsorView = new RSAdView(this,getContext());
		_sponsorView.setHostView(this);
        

		super.addView(_contentView);
		super.addView(_sponsorView);
	}
    
	/**
	 * scaledDensity, not density, feeds _displayDensity.
	 */
	private void setDisplayMetrics(DisplayMetrics theMetrics)
	{
		_rootViewDisplayMetrics = theMetrics;
		_displayDensity = theMetrics.scaledDensity;
	}

	/**
	 * Every layout starts as fill-parent in both directions. Modes Top, Fill, Full and the values
	 * 5 to 10 also give the view a fully transparent background ("#00ffffff", alpha 00). None,
	 * Bottom and any other value keep the existing background.
	 */
	public void setupAdView(RSAdView activeView,int displayType)
	{
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		activeView.setLayoutParams(lp);
		switch (displayType)
		{
			case RSAdDisplayModeNone:
			{
				break;
			}
			case RSAdDisplayModeTop:
			{
				activeView.setBackgroundColor(Color.parseColor("#00ffffff"));
				break;
			}
			case RSAdDisplayModeBottom:
			{
				break;
			}
			case RSAdDisplayModeFill:
			{
				activeView.setBackgroundColor(Color.parseColor("#00ffffff"));
				break;
			}
			case RSAdDisplayModeFull:
			{
				activeView.setBackgroundColor(Color.parseColor("#00ffffff"));
				break;
			}
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
			case 10:
			{
				activeView.setBackgroundColor(Color.parseColor("#00ffffff"));
				break;
			}
		}
	}

	/**
	 * Fixed ids 10 and 11 let the RelativeLayout rules below refer to the content view as 11. The
	 * height used for Fill and Full comes from the display metrics captured in Init, not from this
	 * view's own size. A missing unit, or a provider of 5 or 4, collapses the sponsor view to 0x0
	 * and lets the content fill the host.
	 */
	public void layoutSubviews()
	{
		_sponsorView.bringToFront();
		_sponsorView.setId(10);
		_contentView.setId(11);
		_sponsorView.setVisibility(View.VISIBLE);

		if (this.contentViewHeight == 0)
		{
			this.contentViewHeight = _contentView.getHeight();
		}
		int height = _rootViewDisplayMetrics.heightPixels;
		int width = _rootViewDisplayMetrics.widthPixels;
		RSAdControl.globalRSAdControl().setApplicationHeight(height);
		// no unit, or a unit from provider 5 or 4: collapse the sponsor view
		if (_sponsorView.sponsorUnit == null || _sponsorView.sponsorUnit.provider == 5
				  || _sponsorView.sponsorUnit.provider == 4)
		{
			_contentView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
			
			_sponsorView.setLayoutParams(new LayoutParams(0,0));
			LayoutParams lpForNoAd = new LayoutParams(0,0);
			lpForNoAd.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			lpForNoAd.addRule(RelativeLayout.ABOVE, 11);
			_sponsorView.setLayoutParams(lpForNoAd);
			
			LayoutParams lpForNoAdContent = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
			_contentView.setLayoutParams(lpForNoAdContent);
		}
		else
		{
			LayoutParams adLP = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
			LayoutParams contentLP = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
			_contentView.setLayoutParams(contentLP);
			_sponsorView.setLayoutParams(adLP);
			// Top and Bottom set the sponsor to 55dp, converted with the current metrics; for
			// example, at density 2.0 it becomes 110 px. The content keeps its cached height and
			// is pinned to the opposite edge.
			switch (_adDisplayMode)
			{
			// In None mode the params already attached above are changed in place rather than set
			// again.
			case RSAdDisplayModeNone:
			{
				adLP.addRule(RelativeLayout.ABOVE, 11);
				adLP.height = 0;
				adLP.width = 0;
				contentLP.height = contentViewHeight;
				
				contentLP.width = width;
				break;
			}
			case RSAdDisplayModeTop:
			{
				adLP.addRule(RelativeLayout.ABOVE, 11);
				adLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				adLP.height = (int)Math.floor((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55.0f, r.getDisplayMetrics()));
				contentLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				contentLP.height = contentViewHeight;
				
				_sponsorView.setLayoutParams(adLP);
				_contentView.setLayoutParams(contentLP);
				break;
			}
			case RSAdDisplayModeBottom:
			{
				adLP.addRule(RelativeLayout.BELOW, 11);
				adLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				adLP.height = (int)Math.floor((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 55.0f, r.getDisplayMetrics()));
				contentLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				
				contentLP.height = contentViewHeight;
				_sponsorView.setLayoutParams(adLP);
				_contentView.setLayoutParams(contentLP);
				break;
			}
			// Fill keeps the cached content height on top; Full sets the content to height 0, so
			// the sponsor takes the whole display height.
			case RSAdDisplayModeFill:
			{
				adLP = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
				adLP.addRule(RelativeLayout.BELOW, 11);
				adLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				adLP.height = height;
				contentLP = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
				contentLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				contentLP.height = this.contentViewHeight;
				_sponsorView.setLayoutParams(adLP);
				_contentView.setLayoutParams(contentLP);
				break;
			}
			case RSAdDisplayModeFull:
			{
				adLP = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
				adLP.addRule(RelativeLayout.BELOW, 11);
				adLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				adLP.height = height;
				contentLP = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
				contentLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				contentLP.height = 0;
				_sponsorView.setLayoutParams(adLP);
				_contentView.setLayoutParams(contentLP);
				break;
			}
			}
			if (_sponsorView.sponsorUnit == null)
			{
				adLP.addRule(RelativeLayout.ABOVE, 11);
				adLP.height = 0;
				adLP.width = 0;
				contentLP.height = height;
				
				contentLP.width = width;
			}
		}
		
		
	}

	private void animateSponsorView(Context context,int direction,View contentView,RSAdView sponsorView)
	{
		if (direction == 0)
		{
			_sponsorView.setVisibility(View.INVISIBLE);
			TranslateAnimation flyUpAnimation = new TranslateAnimation(1.0f, 1.0f, -100, sponsorView.getHeight());
			flyUpAnimation.setDuration(150);
			flyUpAnimation.setFillAfter(true);
			AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
			fadeOutAnimation.setDuration(150);
			TranslateAnimation slide_down = new TranslateAnimation(1.0f, 0.0f, 1, -0.5f);
			slide_down.setDuration(150);
			slide_down.setFillAfter(true);
			sponsorView.setAnimation(fadeOutAnimation);
			sponsorView.setAnimation(flyUpAnimation);
			
		}
		else
			if (direction == 1)
		{
			_sponsorView.setVisibility(View.INVISIBLE);
			TranslateAnimation flyUpAnimation = new TranslateAnimation(1.0f, 1.0f, contentView.getHeight() - sponsorView.getHeight(), 100);
			flyUpAnimation.setDuration(150);
			flyUpAnimation.setFillAfter(true);
			AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
			fadeOutAnimation.setDuration(150);
			sponsorView.setAnimation(fadeOutAnimation);
			sponsorView.setAnimation(flyUpAnimation);
		}
		else
			if (direction == 2)
		{
			_sponsorView.setVisibility(View.INVISIBLE);
			TranslateAnimation flyUpAnimation = new TranslateAnimation(1.0f, 0.0f, contentView.getHeight(), contentView.getHeight() - sponsorView.getHeight());
			flyUpAnimation.setDuration(150);
			flyUpAnimation.setFillAfter(true);
			AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
			fadeOutAnimation.setDuration(150);
			sponsorView.setAnimation(fadeOutAnimation);
			sponsorView.setAnimation(flyUpAnimation);
		}
		else
			if (direction == 3)
		{
			_sponsorView.setVisibility(View.INVISIBLE);
			TranslateAnimation flyUpAnimation = new TranslateAnimation(1.0f, 0.0f, contentView.getHeight(), contentView.getHeight() - sponsorView.getHeight());
			flyUpAnimation.setDuration(150);
			flyUpAnimation.setFillAfter(true);
			AlphaAnimation fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
			fadeOutAnimation.setDuration(150);
			sponsorView.setAnimation(fadeOutAnimation);
			sponsorView.setAnimation(flyUpAnimation);
		}
	}
    
	/**
	 * The destinationOrientation argument is not read; the orientation is always taken from the
	 * display. gc hears about the rotation only while a unit is showing in a mode other than None.
	 * The unit reload is posted, so it runs later on the view's message queue.
	 */
	public void handleSponsorRotation(int destinationOrientation)
	{
        Log.d("Current orientation", Integer.toString(getResources().getConfiguration().orientation));
        orientation = getAdjustedOrientation(getResources().getConfiguration().orientation);
        if (_sponsorView.sponsorUnit != null && _adDisplayMode != RSAdDisplayModeNone)
        {
        	
            RSAdControl.globalRSAdControl().adHostWithOrientationAndWantsUnit(this,orientation, _sponsorView.sponsorUnit);
        }
        post(_loadNewUnit);
        
    }
      
    /**
     * Builds a mask from supportedSponsorUnits with bits 0x20 and 0x10 cleared, then asks gc for a
     * unit given the current one. Trace: old unit of type 1 and new unit of type 2; the old type
     * is stopped (mode becomes None), then the new unit is started. If the new unit has the same
     * type, it is swapped in directly. A null result triggers a relayout first. Each start or stop
     * is skipped while gc has no active host.
     */
    private Runnable _loadNewUnit = new Runnable() { 
         public void run() { 
        	 	int supportedUnits = (supportedSponsorUnits & ~0x20 & ~0x10);
        	 	
            	RSAdUnit sponsorUnit = _sponsorView.sponsorUnit;
            	RSAdUnit newUnit = gc.getUnitForScreenMatchingTypeMask(RSAdHostView.this,supportedUnits,orientation,sponsorUnit);
            	if (newUnit == null)
            	{
            		adHostDidFailToShowAd();
            	}
            	
            	if (_adDisplayMode == RSAdDisplayModeNone || sponsorUnit != newUnit)
            	{
                	if (newUnit != null && sponsorUnit != null && newUnit.unitType == sponsorUnit.unitType)
                	{
                		if (gc.activeHostView != null)
                		{
                			//same type of unit as before, so just switch to the new one
                			startShowingSponsorUnit(newUnit,false);
                		}
                	}
                	else
                	{
                		if (sponsorUnit != null && _adDisplayMode != RSAdDisplayModeNone)
                		{
                			if (gc.activeHostView != null)
                			{
                				stopShowingSponsorUnitsOfType(sponsorUnit.unitType);
                			}
                		}
                		if (newUnit != null)
                		{
                			if (gc.activeHostView != null)
                			{
                				startShowingSponsorUnit(newUnit,false);
                			}
                		}
                	}
            	}
            }
    }; 

	/**
	 * The animated flag is not read. A null unit sets the mode to None, hides the sponsor view
	 * with GONE and lets the content fill the host. Both paths cancel the banner timer and end by
	 * passing the unit, null or not, to the sponsor view.
	 */
	public void startShowingSponsorUnit(RSAdUnit unit, Boolean animated)
	{
		_sponsorView.setHostView(this);
		if (unit == null)
		{
			_adDisplayMode = RSAdDisplayModeNone;
			isShowingSponsorUnit = false;
			_sponsorView.cancelBannerViewTimer();
			_sponsorView.setVisibility(View.GONE);
			this._contentView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT));
			
		}
		else
		{
			_sponsorView.sponsorUnit = unit;
			_adDisplayMode = unit.unitType;
			isShowingSponsorUnit = true;
			_sponsorView.cancelBannerViewTimer();
			_sponsorView.setVisibility(View.VISIBLE);
		}
		_sponsorView.setSponsorUnit(unit);
	}

	/**
	 * True within 2000 ms of the last attach; for example, attached at t and called at t+1500, the
	 * difference is 1500, which is under 2000, so the result is true.
	 */
	public boolean justAppearedOnScreen()
	{
		Date now = new Date();
		double stamp = now.getTime();
		if ((stamp  - _lastTimeOnScreen) < 2000){
			return true;
		}
		else{
			return false;
		}
		
	}

	/**
	 * Only clears the unit when the current unit's type matches; otherwise it does nothing.
	 */
	public void stopShowingSponsorUnitsOfType(int unitType)
	{
		if (_sponsorView.sponsorUnit != null && _sponsorView.sponsorUnit.unitType == unitType)
		{
			startShowingSponsorUnit(null,true);
		}
	}

	public void clearLocalState()
	{
		localState.clear();
	}

	/**
	 * Nothing happens for a null activity or key. Because stateVal starts as "" and is never null,
	 * a null value always removes the key and records "<NULL>". An empty value stores "0" but
	 * records the empty string. A changed value is stored and recorded. Every non-null value,
	 * changed or not, triggers handleSponsorRotation, so a unit reload is posted.
	 */
	public void setValueForLocalStateKey(Activity activity, String value, String key)
	{
		if (activity != null)
		{
			if (key != null)
			{
				String stateVal = "";
				if (localState.get(key) != null)
				{
					stateVal = localState.get(key);
				}
				if (value == null)
				{
					if (stateVal != value)
					{
						localState.remove(key);
						gc.recordStateEvent(activity, key, "<NULL>");
					}
				}
				else
				{
					if (value.length() == 0 || (!stateVal.equals(value)))
					{
						if (value.length() == 0)
						{
							localState.put(key, "0");
							gc.recordStateEvent(activity, key, value);
						}
						else
						{
							localState.put(key, value);
							gc.recordStateEvent(activity, key, value);
						}
					}			
					this.handleSponsorRotation(this.orientation);
				}
			}
		}
	}

	/**
	 * URLs ending in ".mp4" go to openMediaURL instead of the internal web view. CLEAR_TOP removes
	 * any activities above an existing instance of that activity, and the request code is 0.
	 */
	public void displayInternalURLWithTitle(String url,String title)
	{
		if (!url.endsWith(".mp4")){
			Intent internalURLIntent = new Intent(currentActivity, RSAdInternalWebViewActivity.class);
			internalURLIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			internalURLIntent.putExtra("url", url);
			if (title != null){
				internalURLIntent.putExtra("title", title);
			}
			currentActivity.startActivityForResult(internalURLIntent, 0);
			
		}
		else{
			
			this.openMediaURL(url);
		}
	}

	public void displayExternalURL(String url)
	{
		Uri uri = Uri.parse(url);
		Intent externalURLIntent = new Intent(Intent.ACTION_VIEW, uri);
		currentActivity.startActivity(externalURLIntent);
	}

	public void openMediaURL(String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
		currentActivity.startActivity(intent);
		
	}

	/**
	 * Stat 1 is reported with the unit id only for a non-null unit.
	 */
	public void didStartDisplayingUnit(RSAdUnit sponsorUnit)
	{
		if (sponsorUnit != null)
		{
			gc.reportStat(1, sponsorUnit.unitId);
		}
	}

	/**
	 * Stat 2 is the default. A tapped dismissal reports 5, and a closed dismissal reports 6 and
	 * also hands the unit's sponsorClosedDelay to the global control.
	 */
	public void didEndDisplayingUnitWithReason(RSAdUnit sponsorUnit,int reason)
	{
		int statType = 2;
		if (reason == RSAdPlatform.RSAdDismissReasonTapped)
		{
			statType = 5;
		}
		else if (reason == RSAdPlatform.RSAdDismissReasonClosed)
		{
			statType = 6;
			RSAdControl.globalRSAdControl().setApplicabilityTimestampAfterAdDismissal(sponsorUnit.sponsorClosedDelay);
		}
		gc.reportStat(statType, sponsorUnit.unitId);         
	}

	/**
	 * After reporting stat 4 and emptying the sponsor view, it asks for the next unit. Fill-screen
	 * and full-screen types are excluded from the mask, and the request goes to gc's active host
	 * view, which may not be this one. A unit of the same type replaces the current one. Otherwise
	 * the current type is stopped and either the new unit is started or the layout is redone.
	 */
	public void didFinishDisplayingUnit(RSAdUnit sponsorUnit)
	{
		if (_sponsorView != null)
		{
			gc.reportStat(4, sponsorUnit.unitId);
			_sponsorView.setIsDisplayingSponsorUnit(false);
			_sponsorView.removeAllViews();

			int curType = sponsorUnit.unitType;
			int supportedUnits = (supportedSponsorUnits & ~(RSAdPlatform.RSAdUnitTypeFillScreen | RSAdPlatform.RSAdUnitTypeFullScreen));
			int orientation = getAdjustedOrientation(0);
			
			if (gc.activeHostView != null) {

				RSAdUnit newUnit = gc.getUnitForScreenMatchingTypeMask(
						gc.activeHostView, supportedUnits, orientation,
						sponsorUnit);

				if ((newUnit != null) && (newUnit.unitType == curType)) {
					gc.activeHostView.startShowingSponsorUnit(newUnit, true);
				} else {
					gc.activeHostView.stopShowingSponsorUnitsOfType(curType);
					if (newUnit != null) {
						gc.activeHostView.startShowingSponsorUnit(newUnit, true);
					} else {
						adHostDidFailToShowAd();
					}
				}
			}
		}
	}

	public void adHostDidFailToShowAd(){
		layoutSubviews();
	}
	
	/**
	 * Stats 3 and 4 use id 0 when there is no unit.
	 */
	public void didEnterViewWithUnit(RSAdUnit sponsorUnit)
	{
		gc.reportStat(3, sponsorUnit ==  null?0:sponsorUnit.unitId);  
	}

	public void didExitViewWithUnit(RSAdUnit sponsorUnit)
	{
		gc.reportStat(4, sponsorUnit ==  null?0:sponsorUnit.unitId);  
	}

    
	/**
	 * The desired height is taken in dp, floored, then converted to pixels; for example, 50 at
	 * density 1.5 gives 75 px. In Top mode the content gets a top margin of that size, and in
	 * Bottom mode a bottom margin. Fill, Full and other modes leave the sponsor at height 0 and
	 * the content at full size.
	 */
	public void sponsorViewDidAdjustSize(RSAdView sponsorView)
	{
		LayoutParams contentLP = new LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		LayoutParams sponsorLP = new LayoutParams(LayoutParams.FILL_PARENT,0);
		if (this.contentViewHeight == 0)
		{
			this.contentViewHeight = _contentView.getHeight();
		}
		int sponsorDesiredHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (int)Math.floor(sponsorView.desiredParams().height), r.getDisplayMetrics());
		switch (_adDisplayMode)
		{			
			case RSAdDisplayModeNone:
			{			
				sponsorLP.addRule(RelativeLayout.ABOVE, 11);
				sponsorLP.height = 0;
				sponsorLP.width = 0;
				break;
			}
			case RSAdDisplayModeTop:
				sponsorLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				sponsorLP.height = sponsorDesiredHeight;
				contentLP.setMargins(0, sponsorDesiredHeight, 0, 0);
				break;
			case RSAdDisplayModeBottom:
			{
				sponsorLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				sponsorLP.height = sponsorDesiredHeight;
				contentLP.setMargins(0, 0, 0, sponsorDesiredHeight);

				break;
			}
			default:{
				break;
			}
		}
		_contentView.setLayoutParams(contentLP);
		_sponsorView.setLayoutParams(sponsorLP);
	}
	
	/**
	 * Action id 40 opens tapParams outside the app, and 111 opens it in the internal web view with
	 * tapTitle. Any other id is ignored.
	 */
	public void sponsorViewReceivedTapForUnit(RSAdUnit sponsorUnit)
	{
		switch (sponsorUnit.tapActionId)
		{
			case 40:
			{
				displayExternalURL(sponsorUnit.tapParams);
				break;
			}
			case 111:
			{
				displayInternalURLWithTitle(sponsorUnit.tapParams,sponsorUnit.tapTitle);
				break;
			}
		}
	}

	public void wentToBackground()
	{
			gc.appWentToBackground();
	}

	/**
	 * Registration happens only after Init has set currentActivity. Setting "_v" to "1" goes
	 * through setValueForLocalStateKey, which also posts a unit reload.
	 */
	protected void onAttachedToWindow()
	{
		if (!isInEditMode())
		{
			Date theDate = new Date();
			long stamp = theDate.getTime();
			_lastTimeOnScreen = stamp;
			if (currentActivity != null)
			{
				RSAdControl.globalRSAdControl().registerActiveHostView(RSAdHostView.this);
				RSAdControl.globalRSAdControl().setCurrentActivity(currentActivity);
				gc.applicationIsBackgrounded(false);
				setValueForLocalStateKey(currentActivity, "1", "_v");
				
			}
		}
	}

	/**
	 * Stores "_v" as "0", and reports an exit stat when a unit was showing. Background marking,
	 * deregistration and cleanup run only when this view is gc's active host.
	 */
	protected void onDetachedFromWindow()
	{
		if (_sponsorView != null)
		{
			this.setValueForLocalStateKey(currentActivity, "0", "_v");
			if (isShowingSponsorUnit)
			{
				didExitViewWithUnit(_sponsorView.sponsorUnit);
			}
		}
		if (gc.activeHostView == this)
		{
			gc.applicationIsBackgrounded(true);
			// This deregisters the active host only when it is this one.
			gc.deregisterActiveHostView(gc.activeHostView);
			gc.cleanup();
		}
	}

	/**
	 * Clears the background flag on gc; onWindowFocusChanged posts it with a delay.
	 */
	private Runnable checkIfBackgrounded = new Runnable(){
		public void run(){
			gc.applicationIsBackgrounded(false);
		}
	};
	/**
	 * Losing focus marks the app as backgrounded and schedules checkIfBackgrounded to clear that
	 * mark after 10000 ms. Regaining focus clears the mark at once and posts removal of the
	 * pending callback.
	 */
	public void onWindowFocusChanged(boolean hasFocus)
	{
	    super.onWindowFocusChanged(hasFocus);
	    if (!hasFocus) {
	        gc.applicationIsBackgrounded(true);
	        postDelayed(checkIfBackgrounded,10000);
	    } else {
	        gc.applicationIsBackgrounded(false);
	        if (!isInEditMode()){
	        post(
		        	new Runnable(){
		        		public void run(){
		        			removeCallbacks(checkIfBackgrounded);
		        		}
		           });
	        }
	    }
	
	}
	/**
	 * Reads the default display's rotation: 1 stays 1, 2 and 3 both become 2, and 0 passes through
	 * unchanged.
	 */
	private int getAdjustedOrientation(int destinationOrientation)
	{
        Display getOrient = ((WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int orientation = getOrient.getOrientation();
        if (orientation == 1) {
             orientation = 1;
        } else if (orientation == 3 || orientation == 2) {
             orientation = 2;
        }
        return orientation;
	}

}
