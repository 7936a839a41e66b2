/*
 * Shows one sponsor unit inside a RelativeLayout and picks how to render it from the unit's type
 * and provider: a full-screen creative, a com.google.ads or MMAdView banner, an HTML WebView with
 * an injected JavaScript bridge, or a house ad built from an image or from title and subtitle
 * text. setSponsorUnit is the entry point. It clears old children, builds the new views, starts a
 * countdown and reports start or failure to RSAdControl's active host view. The public methods
 * named after JS SDK commands are called from the page through the "JavascriptInterface" object;
 * most post their work to the UI thread and forward it to RSAdControl (stats, global state) or to
 * the host view. State is shared through the RSAdControl singleton (activeHostView, the shared
 * timer, displayDensity) and through the fields sponsorUnit and desiredLayoutParams.
 */
package com.elrevio.AdPlatform;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.millennialmedia.android.MMAdView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Implements both ad network listener interfaces so the banners built in setSponsorUnit report
 * load success and failure straight back to this view.
 */
public class RSAdView
extends RelativeLayout
implements AdListener, MMAdView.MMAdListener {

    public String testString;
    public int unitType;
    /**
     * Default banner height, set to 55 in Init and passed as the height string to setUnitWidth and
     * to the page's setUnitSize call.
     */
    private int desiredHeight;
    private int desiredWidth;
    /**
     * Built by setUnitWidth and read by the host through desiredParams(); setSponsorUnit resets it
     * to 0x0 before AdMob and web units, and it is null until one of these runs.
     */
    public RelativeLayout.LayoutParams desiredLayoutParams;
    public RSAdUnit sponsorUnit;
    /**
     * Countdown used only for full-screen units; it is separate from RSAdControl's shared timer,
     * which bannerViewDidLoadAd manages.
     */
    private RSAdCountDownTimer timer;
    private ScheduledExecutorService scheduler;
    private boolean isDisplayingAdUnit = false;
    /**
     * These initializers call getContext() and getResources(), which work because Java runs field
     * initializers only after the constructor's super(context) call has returned.
     */
    public ImageButton closeButton = new ImageButton(
            getContext());
    /**
     * One WebView per RSAdView, reused for every web unit; removeAllViews in setSponsorUnit
     * detaches it before it is added again.
     */
    private WebView webView = new WebView(getContext());
    private ImageView adImageView = new ImageView(getContext());
    private RSAdHostView hostView;
    boolean currentSponsorCancelRequested = false;
    /**
     * Used for the display density that sizes the close buttons and for the density test in
     * setUnitWidth.
     */
    private Resources r = getResources();

    /**
     * Created only for unit type 16; the full-screen countdown's onTick writes the remaining
     * seconds into it.
     */
    private RSFullScreenSponsor fullScreenSponsor;

    /**
     * The stored host becomes a fallback: setUnitWidth and the image tap handler register it with
     * RSAdControl when no active host view is set.
     */
    public void setHostView(RSAdHostView newHostView) {
        hostView = newHostView;
    };

    public void test()
    {


    }

    /**
     * Bridge call from page script. JavaScript interface methods run on a WebView thread, so the
     * work is posted to the UI thread. adUnit must be a decimal integer string, otherwise
     * Integer.valueOf throws inside the posted Runnable.
     */
    public void recordImpressionForAdUnit(final String adUnit)
    {
        this.post(new Runnable() {
            @Override
            public void run() {
                // Stat code 1 is reported against the unit id parsed from the page's argument, not
                // against sponsorUnit.unitId.
                RSAdControl.globalRSAdControl().reportStat(1, Integer.valueOf(adUnit));
                if (RSAdControl.globalRSAdControl().getDebugLoggingEnabled())
                {
                    Log.d("Acme Ad Platform: Ran JS SDK method: ", String.format("Command: %s, args: %s (%s)", "recordImpression", "adUnit", adUnit));
                }
            }
        });
    }

    public void recordClickForAdUnit(final String adUnit)
    {
        this.post(new Runnable() {
            @Override
            public void run() {
                // Same path as recordImpressionForAdUnit, with stat code 5.
                RSAdControl.globalRSAdControl().reportStat(5, Integer.valueOf(adUnit));
                if (RSAdControl.globalRSAdControl().getDebugLoggingEnabled())
                {
                    Log.d("Acme Ad Platform: Ran JS SDK method: ", String.format("Command: %s, args: %s (%s)", "recordClick", "adUnit", adUnit));
                }
            }
        });
    }

    /**
     * The action string becomes the stat code. The literal "undefined" (any case) maps to 0, so
     * ("12", "undefined") reports (0, 12) and ("12", "7") reports (7, 12); any other non-number
     * throws NumberFormatException on the UI thread.
     */
    public void recordActionForAdUnit(final String adUnit, final String action)
    {
        this.post(new Runnable() {
            @Override
            public void run() {
                RSAdControl.globalRSAdControl().reportStat(Integer.valueOf(action.equalsIgnoreCase("undefined") ? "0" : action), Integer.valueOf(adUnit));
                if (RSAdControl.globalRSAdControl().getDebugLoggingEnabled())
                {
                    Log.d("Acme Ad Platform: Ran JS SDK method: ", String.format("Command: %s, args: %s (%s), %s (%s)", "recordAction", "adUnit", adUnit, "action", action));
                }
            }
        });
    }

    /**
     * Reschedules the end of the current unit. theTime is in seconds, so 15 posts displayTime to
     * run after 15000 ms. removeCallbacks first keeps at most one pending displayTime, so a second
     * call replaces the first deadline and does not add another.
     */
    public void setPendingDisplayTime(final long theTime)
    {
        removeCallbacks(displayTime);
        RSAdView.this.postDelayed(displayTime, theTime * 1000);
        if (RSAdControl.globalRSAdControl().getDebugLoggingEnabled())
        {
            Log.d("Acme Ad Platform: Ran JS SDK method: ", String.format("Command: %s, args: %s (%s)", "pendingDisplayTime", "theTime", theTime));
        }
    }

    public void lockFor(long time)
    {
        // Delegates to the current unit, so a unit must have been set before the page calls
        // lockFor.
        this.sponsorUnit.lockFor(time);
    }

    /**
     * code is parsed as a stat code and reported against the current unit's id. The host then gets
     * only didFinishDisplayingUnit; no end reason is sent on this path.
     */
    public void dismissUnitWithCode(final String code)
    {

        this.post(new Runnable() {
            @Override
            public void run() {

                RSAdControl.globalRSAdControl().reportStat(Integer.valueOf(code), RSAdView.this.sponsorUnit.unitId);
                RSAdControl.globalRSAdControl().activeHostView.didFinishDisplayingUnit(RSAdView.this.sponsorUnit);
                if (RSAdControl.globalRSAdControl().getDebugLoggingEnabled())
                {
                    Log.d("Acme Ad Platform: Ran JS SDK method: ", String.format("Command: %s, args: %s (%s)", "dismissUnit", "code", code));
                }
            }

        });


    }

    /**
     * Despite the name, sets both dimensions. Width and height must be integer strings and are
     * used unchanged as layout sizes, so ("320", "55", "false") gives LayoutParams(320, 55). The
     * host's sponsorViewDidAdjustSize runs later on the UI thread and reads the new params through
     * desiredParams(). Native code calls this for AdMob and house ads, and page script reaches it
     * through setUnitSize.
     */
    public void setUnitWidth(String width, String height, String animated)
    {
        final Integer w = Integer.parseInt(width);
        Integer h = (int)Math.floor(Integer.parseInt(height));
        Log.d("testing html5 height stuff Desired ad height: ", height.toString());

        if(((int) r.getDisplayMetrics().density) == 2){
            desiredLayoutParams = new RelativeLayout.LayoutParams(w, h);
        } else{

            // The height stays in dp: RSAdHostView.sponsorViewDidAdjustSize converts it to pixels.
            desiredLayoutParams = new RelativeLayout.LayoutParams(w, h);
        }


        // The Runnable needs this view, not the anonymous class, to hand to the host.
        final RSAdView sponsorView = this;
        this.post(new Runnable() {

            @Override
            public void run() {

                // With no active host, the hostView stored by setHostView is registered first so
                // the size change still has a receiver.
                if (RSAdControl.globalRSAdControl().activeHostView != null)
                {
                    RSAdControl.globalRSAdControl().activeHostView.sponsorViewDidAdjustSize(sponsorView);
                }
                else
                {
                    RSAdControl.globalRSAdControl().registerActiveHostView(hostView);
                    RSAdControl.globalRSAdControl().activeHostView.sponsorViewDidAdjustSize(sponsorView);
                }


            }
        });
    }

    /**
     * Values go to page script as strings; the width is in pixels and is 0 until the view has been
     * laid out.
     */
    public String getCurrentWidth()
    {
        if (RSAdControl.globalRSAdControl().getDebugLoggingEnabled())
        {
            Log.d("Acme Ad Platform: Ran JS SDK method: ", String.format("Command: %s", "getCurrentWidth"));
        }
        return String.valueOf(this.getWidth());
    }

    public String getCurrentHeight()
    {

        if (RSAdControl.globalRSAdControl().getDebugLoggingEnabled())
        {
            Log.d("Acme Ad Platform: Ran JS SDK method: ", String.format("Command: %s", "getCurrentHeight"));
        }
        return String.valueOf(this.getHeight());
    }

    public String getDisplayDensity()
    {

        if (RSAdControl.globalRSAdControl().getDebugLoggingEnabled())
        {
            Log.d("Acme Ad Platform: Ran JS SDK method: ", String.format("Command: %s", "getDisplayDensity"));
        }
        // Reads the density kept by RSAdControl, not this view's Resources.
        return String.valueOf(RSAdControl.globalRSAdControl().displayDensity);
    }

    public String getUnitPosition()
    {

        if (RSAdControl.globalRSAdControl().getDebugLoggingEnabled())
        {
            Log.d("Acme Ad Platform: Ran JS SDK method: ", String.format("Command: %s", "getUnitPosition"));
        }
        // Returns the raw unitType, whereas the injected unitPosition field collapses it to 1, 2
        // or 3.
        return String.valueOf(sponsorUnit.unitType);
    }

    public void setUnitPosition(int horizontal, int vertical)
    {
    }

    public String getAvailableWidth()
    {

        if (RSAdControl.globalRSAdControl().getDebugLoggingEnabled())
        {
            Log.d("Acme Ad Platform: Ran JS SDK method: ", String.format("Command: %s", "getAvailableWidth"));
        }
        // The available width is the active host view's current pixel width, so an active host
        // must be set.
        return Integer.toString(RSAdControl.globalRSAdControl().activeHostView.getWidth());
    }

    public String getAvailableHeight()
    {
        return RSAdControl.globalRSAdControl().getApplicationHeight();

    }

    /**
     * Opens the URL in the host's internal browser under the fixed title "Web", then ends the unit
     * with the tapped reason and finishes it. dismiss is only written to the debug log.
     */
    public void openInternalWebURL(final String url, final String dismiss)
    {
        this.post(new Runnable() {
            @Override
            public void run() {

                if (RSAdControl.globalRSAdControl().getDebugLoggingEnabled())
                {
                    Log.d("Acme Ad Platform: Ran JS SDK method: ", String.format("Command: %s, args: %s (%s), %s (%s)", "openInternalUrl", "url", url, "dismiss", dismiss));
                }
                RSAdControl.globalRSAdControl().activeHostView.displayInternalURLWithTitle(url, "Web");
                isDisplayingAdUnit = false;
                RSAdControl.globalRSAdControl().activeHostView.didEndDisplayingUnitWithReason(RSAdView.this.sponsorUnit, RSAdPlatform.RSAdDismissReasonTapped);
                RSAdControl.globalRSAdControl().activeHostView.didFinishDisplayingUnit(RSAdView.this.sponsorUnit);
            }
        });

    }

    /**
     * Same sequence as openInternalWebURL, but with the title supplied by the page.
     */
    public void openInternalWebURLWithTitle(final String url, final String title, final String dismiss)
    {
        this.post(new Runnable() {
            @Override
            public void run() {
                if (RSAdControl.globalRSAdControl().getDebugLoggingEnabled())
                {
                    Log.d("Acme Ad Platform: Ran JS SDK method: ", String.format("Command: %s, args: %s (%s), %s (%s), %s (%s)", "openInternalUrlWithTitle", "url", url, "title", title, "dismiss", dismiss));
                }
                RSAdControl.globalRSAdControl().activeHostView.displayInternalURLWithTitle(url, title);
                isDisplayingAdUnit = false;
                RSAdControl.globalRSAdControl().activeHostView.didEndDisplayingUnitWithReason(RSAdView.this.sponsorUnit, RSAdPlatform.RSAdDismissReasonTapped);
                RSAdControl.globalRSAdControl().activeHostView.didFinishDisplayingUnit(RSAdView.this.sponsorUnit);
            }
        });

    }

    /**
     * Unlike the internal variants, the end reason comes from the page: dismiss "5" passes reason
     * 5 to didEndDisplayingUnitWithReason, and a non-number throws on the UI thread.
     */
    public void openExternalWebURL(final String url, final String dismiss)
    {

        this.post(new Runnable() {
            @Override
            public void run() {
                if (RSAdControl.globalRSAdControl().getDebugLoggingEnabled())
                {
                    Log.d("Acme Ad Platform: Ran JS SDK method: ", String.format("Command: %s, args: %s (%s), %s (%s)", "openExternalUrl", "url", url, "dismiss", dismiss));
                }
                RSAdControl.globalRSAdControl().activeHostView.displayExternalURL(url);
                isDisplayingAdUnit = false;
                RSAdControl.globalRSAdControl().activeHostView.didEndDisplayingUnitWithReason(RSAdView.this.sponsorUnit, Integer.valueOf(dismiss));
                RSAdControl.globalRSAdControl().activeHostView.didFinishDisplayingUnit(RSAdView.this.sponsorUnit);
            }
        });

    }

    /**
     * Only hands the URL to the host; the unit is neither ended nor finished here.
     */
    public void openMediaURL(final String url, final String dismiss)
    {
        this.post(new Runnable() {
            @Override
            public void run() {
                if (RSAdControl.globalRSAdControl().getDebugLoggingEnabled())
                {
                    Log.d("Acme Ad Platform: Ran JS SDK method: ", String.format("Command: %s, args: %s (%s), %s (%s)", "openMediaUrl", "url", url, "dismiss", dismiss));
                }
                RSAdControl.globalRSAdControl().activeHostView.openMediaURL(url);
            }
        });

    }

    public void openCustomAction(String action, String object, String dismiss)
    {
    }


    /**
     * Runs on the calling thread without posting, and passes value before key to
     * setValueForGlobalStateKey.
     */
    public void setGlobalState(String key, String value)
    {
        if (RSAdControl.globalRSAdControl().getDebugLoggingEnabled())
        {
            Log.d("Acme Ad Platform: Ran JS SDK method: ", String.format("Command: %s, args: %s (%s), %s (%s)", "setGlobalState", "key", key, "value", value));
        }
        RSAdControl.globalRSAdControl().setValueForGlobalStateKey(value, key);
    }


    /**
     * Draws nothing for the view itself; children are still drawn through the normal dispatch.
     */
    @Override
    protected void onDraw(Canvas canvas) {
    }

    /**
     * Each attach to a window tells the active host, if any, that this unit entered view.
     */
    @Override
    protected void onAttachedToWindow() {
        if(RSAdControl.globalRSAdControl().activeHostView!= null)
        {
            RSAdControl.globalRSAdControl().activeHostView.didEnterViewWithUnit(sponsorUnit);
        }

    }

    /**
     * Order matters: super must run first for the field initializers, and the host is stored
     * before Init. Init dereferences RSAdControl's activeHostView without a null check, so an
     * active host must already be registered when this view is constructed.
     */
    public RSAdView(RSAdHostView parentView, Context context)
    {
        super(context);
        onFinishInflate();
        setHostView(parentView);
        Init(context);
    }


    /**
     * sponsorUnit is still null when this runs from the constructor, so the host receives
     * didEnterViewWithUnit(null).
     */
    public void Init(Context context) {
        desiredHeight = 55;
        cancelBannerViewTimer();
        RSAdControl.globalRSAdControl().activeHostView.didEnterViewWithUnit(this.sponsorUnit);
    }

    public void cancelTimers() {
        // scheduler is shut down only if it was set; shutdownNow interrupts running tasks and
        // drops queued ones.
        if (this.scheduler != null) this.scheduler.shutdownNow();
    }

    private void clearProviderUnits()
    {
    }


    public LayoutParams desiredParams()
    {
        return desiredLayoutParams;
    }

    public int desiredHeight() {
        return desiredHeight;
    }


    public int desiredWidth() {
        return desiredWidth;
    }

    /**
     * Reads sponsorUnit when it runs, not when it is posted, so it ends whatever unit is current
     * at that moment.
     */
    private Runnable displayTime = new Runnable() {
        @Override
        public void run() {
            sponsorUnitDisplayTimeEnded(sponsorUnit);
        }

    };

    /**
     * Replaces the unit only when the new one is non-null and different; passing null rebuilds the
     * views for the existing unit. When both are null nothing is built, the child count stays 0
     * and the host gets adHostDidFailToShowAd.
     */
    public void setSponsorUnit(RSAdUnit newSponsorUnit)
    {
        if (newSponsorUnit != null && this.sponsorUnit != newSponsorUnit)
        {
            this.sponsorUnit = newSponsorUnit;
        }

        if (newSponsorUnit != null || this.sponsorUnit != null)
        {
            // Clears the previous creative, close button and any reused WebView before new views
            // are added.
            removeAllViews();
            double displayDuration = this.sponsorUnit.displayDuration;

            // This type check is separate from the provider chain below, so a type-16 unit still
            // falls through to the provider branches. Its first asset must be a Drawable because
            // of the cast.
            if (this.sponsorUnit.unitType == 16)
            {
                fullScreenSponsor = new RSFullScreenSponsor(RSAdControl.globalRSAdControl().activeHostView.getContext());
                fullScreenSponsor.setSponsorCreative(this.sponsorUnit, (Drawable) this.sponsorUnit.assets.get(this.sponsorUnit.assetIds[0]));
                this.addView(fullScreenSponsor);
                fullScreenSponsor.setIsDisplaying(true);

                // The full-screen countdown starts before didReceiveFullscreenAd, which may also
                // start the shared timer when displayDuration is positive.
                didLoadFullScreen();
                didReceiveFullscreenAd();
            }

            if (this.sponsorUnit.provider != 4 && this.sponsorUnit.provider == 5)
            {
            }

            // The banner is sized to 320 x desiredHeight before it is created. AdView needs the
            // host's Activity, and loading finishes asynchronously in onReceiveAd or
            // onFailedToReceiveAd.
            if (this.sponsorUnit.provider == RSAdPlatform.RSAdProviderAdMob)
            {
                this.desiredLayoutParams = new LayoutParams(0,0);
                setUnitWidth("320", Integer.toString(desiredHeight), "false");

                Activity theActivity = RSAdControl.globalRSAdControl().activeHostView.currentActivity;
                AdView adMobView = new AdView(theActivity, AdSize.BANNER, RSAdControl.globalRSAdControl().adMobId);
                adMobView.setLayoutParams(new LayoutParams(-1, -1));
                this.addView(adMobView);

                AdRequest request = new AdRequest();
                adMobView.setAdListener(this);
                adMobView.loadAd(request);
            }
            else if (this.sponsorUnit.provider == RSAdPlatform.RSAdProviderMM)
            {
                Activity theActivity = RSAdControl.globalRSAdControl().activeHostView.currentActivity;
                // The Activity and the id come from RSAdControl, and displayDuration is truncated
                // to an int for the fourth argument. The result arrives through MMAdReturned or
                // MMAdFailed.
                MMAdView mmAdView = new MMAdView(theActivity, RSAdControl.globalRSAdControl().millennialId, "MMBannerAdTop", (int)this.sponsorUnit.displayDuration);
                mmAdView.setId(1897808289);
                mmAdView.setLayoutParams(new LayoutParams(-1, -1));
                mmAdView.setListener(this);
                this.addView(mmAdView);
            }

            else if (this.sponsorUnit.provider == RSAdPlatform.RSAdProviderWeb || this.sponsorUnit.provider == RSAdPlatform.RSAdProviderEmbeddedWeb)
            {
                this.desiredLayoutParams = new LayoutParams(0,0);

                WebSettings webSettings = webView.getSettings();
                webSettings.setJavaScriptEnabled(true);
                webSettings.setLoadsImagesAutomatically(true);
                // Registers the active host's _sponsorView, which need not be this view, under the
                // name the injected prototype methods call. Renaming either side, or any bridged
                // Java method, breaks the matching page call.
                webView.addJavascriptInterface(RSAdControl.globalRSAdControl().activeHostView._sponsorView, "JavascriptInterface");
                webView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

                Calendar c = Calendar.getInstance();
                // Calendar.MILLISECOND is only the millisecond-within-second field (0 to 999), and
                // that value is injected as unitDisplayTime.
                int theTime = c.get(Calendar.MILLISECOND);
                // Placeholders fill in this order: host width, host height, this view's width (0
                // before layout), 50 times the density (100 at density 2), density, the literal
                // "android_id", position (type 1 gives 1, type 2 gives 2, any other 3), duration,
                // the time field and "Android".
                String jsInject = String.format("<script>"
                                + "var activeAdPlatform; function RemedyAdPlatform() { activeAdPlatform = this;"
                                + "this.availableWidth = %s;this.availableHeight = %s;" + "this.currentWidth = %s; "
                                + "this.currentHeight =%s; " + "this.onTap = null; this.onTimeout = null; this.onClose = null; " + "this.onDismiss = null; this.onSizeChanged = null; "
                                + "this.displayDensity = %s; " + "this.udid = '%s'; " + "this.unitPosition = %s;"
                                + "this.unitDisplayDuration = %s;" + "this.unitDisplayTime = %s; "
                                + "this.attributes = new Object();" + "this.UNKNOWN = 0xFFEEFFEE; this.age = 0xFFEEFFEE; this.birthdate = 0xFFEEFFEE; "
                                + "this.gender = 0xFFEEFFEE; this.deviceType = '%s'; " + "this.GENDER_MALE = 1; this.GENDER_FEMALE = 2; "
                                + "this.DEVICE_IPHONE = 1; this.DEVICE_IPOD = 2; this.DEVICE_IPAD = 3; " + "this.DEVICE_ANDROID = 4; this.DEVICE_OTHER = 5; this.DEVICE_UNKNOWN = 0xFFEEFFEE;"
                                + "this.DISMISS_TAPPED = 5; this.DISMISS_TIMEOUT = 2; this.DISMISS_CLOSED = 6;" + "this.ANCHOR_TOP = 1;" + "this.ANCHOR_BOTTOM = 2; this.ANCHOR_SCREEN = 3;"
                                + "}\n" + "</script>",
                                Integer.toString(RSAdControl.globalRSAdControl().activeHostView.getWidth()),
                                Integer.toString(RSAdControl.globalRSAdControl().activeHostView.getHeight()),
                                Integer.toString(this.getWidth()),
                                Integer.valueOf(50 * RSAdControl.globalRSAdControl().displayDensity),
                                Integer.valueOf(RSAdControl.globalRSAdControl().displayDensity), "android_id",
                                Integer.toString((this.sponsorUnit.unitType == 1) ? 1
                                        : (this.sponsorUnit.unitType == 2) ? 2 : 3), Double.toString(this.sponsorUnit.displayDuration),
                                Integer.toString(theTime), "Android");

                // Each prototype method either forwards to a Java bridge method of this class or
                // returns a field set by the constructor; setUnitSize maps to setUnitWidth.
                final ArrayList<String> otherFunctions = new ArrayList<String>();
                otherFunctions.add("<script>");
                otherFunctions.add("RemedyAdPlatform.prototype.test = function() {JavascriptInterface.test};");
                otherFunctions.add("RemedyAdPlatform.prototype.recordImpression = function(a) {JavascriptInterface.recordImpressionForAdUnit(a)};");
                otherFunctions.add("RemedyAdPlatform.prototype.recordClick = function(a) {JavascriptInterface.recordClickForAdUnit(a)};");
                otherFunctions.add("RemedyAdPlatform.prototype.recordAction = function(a, b) {JavascriptInterface.recordActionForAdUnit(a,b)};");
                otherFunctions.add("RemedyAdPlatform.prototype.dismissUnit = function(a) {JavascriptInterface.dismissUnitWithCode(a)};");
                otherFunctions.add("RemedyAdPlatform.prototype.getUdid = function() { return this.udid };");
                otherFunctions.add("RemedyAdPlatform.prototype.getAge = function() { return this.age };");
                otherFunctions.add("RemedyAdPlatform.prototype.getBirthdate = function() { return this.birthdate };");
                otherFunctions.add("RemedyAdPlatform.prototype.getGender = function() { return this.gender };");
                otherFunctions.add("RemedyAdPlatform.prototype.getDeviceType = function() { return this.deviceType };");
                otherFunctions.add("RemedyAdPlatform.prototype.getAttribute = function(a) { return this.attributes[a] };");
                otherFunctions.add("RemedyAdPlatform.prototype.getAvailableWidth = function() { return JavascriptInterface.getAvailableWidth()};");
                otherFunctions.add("RemedyAdPlatform.prototype.getAvailableHeight = function() { return JavascriptInterface.getAvailableHeight() };");
                otherFunctions.add("RemedyAdPlatform.prototype.getCurrentWidth = function() { return JavascriptInterface.getCurrentWidth() };");
                otherFunctions.add("RemedyAdPlatform.prototype.getCurrentHeight = function() { return JavascriptInterface.getCurrentHeight()};");
                otherFunctions.add("RemedyAdPlatform.prototype.getDisplayDensity = function() { return JavascriptInterface.getDisplayDensity() };");
                otherFunctions.add("RemedyAdPlatform.prototype.getUnitPosition = function() { return JavascriptInterface.getUnitPosition() };");
                otherFunctions.add("RemedyAdPlatform.prototype.setUnitPosition = function(a, b) {JavascriptInterface.setUnitPosition(a,b)};");
                otherFunctions.add("RemedyAdPlatform.prototype.setUnitSize = function(a, b, c) {JavascriptInterface.setUnitWidth(a,b,c)};");
                otherFunctions.add("RemedyAdPlatform.prototype.elapsedDisplayTime = function() { return (new Date().getTime() - this.unitDisplayTime)/60; };");
                otherFunctions.add("RemedyAdPlatform.prototype.pendingDisplayTime = function() { return (this.unitDisplayDuration - (new Date().getTime() - this.unitDisplayTime))/60};");
                otherFunctions.add("RemedyAdPlatform.prototype.setPendingDisplayTime = function(a) {JavascriptInterface.setPendingDisplayTime(a)};");
                otherFunctions.add("RemedyAdPlatform.prototype.openInternalWebURL = function(a,b) { JavascriptInterface.openInternalWebURL(a,b) };");
                otherFunctions.add("RemedyAdPlatform.prototype.openInternalWebURLWithTitle = function(a,b,c) { JavascriptInterface.openInternalWebURLWithTitle(a,b,c) };");
                otherFunctions.add("RemedyAdPlatform.prototype.openExternalWebURL = function(a,b) { JavascriptInterface.openExternalWebURL(a,b)};");
                otherFunctions.add("RemedyAdPlatform.prototype.openMediaURL = function(a,b) { JavascriptInterface.openMediaURL(a,b)};");
                otherFunctions.add("RemedyAdPlatform.prototype.openCustomAction = function(a,b,c) { JavascriptInterface.openCustomAction(a,b,c)};");
                otherFunctions.add("RemedyAdPlatform.prototype.setGlobalState = function(a,b) {JavascriptInterface.setGlobalState(a,b)};");
                otherFunctions.add("RemedyAdPlatform.prototype.lockFor = function(a) {JavascriptInterface.lockFor(a)};");
                otherFunctions.add("</script>");

                // Appended after the constructor script so the prototype methods exist before any
                // unit HTML runs.
                for (int i = 0; i < otherFunctions.size(); i++) {
                    jsInject += otherFunctions.get(i);
                }

                // Provider 5 builds the page from the unit's HTML asset instead of loading a URL.
                if (this.sponsorUnit.provider == 5)
                {
                    String unitHTML = "";
                    // An asset is taken only when exactly one asset id exists; the loop runs once
                    // and reads index 0.
                    if (this.sponsorUnit.assets != null && this.sponsorUnit.assetIds.length == 1)
                    {
                        for (int i = 0; i < 1; i++)
                        {
                            unitHTML = (String)this.sponsorUnit.assets.get(this.sponsorUnit.assetIds[i]);
                        }
                    }
                    // Fall back to the tap parameters when no HTML asset was found
                    if ( unitHTML == null || unitHTML.length() == 0 ) {
                        unitHTML = this.sponsorUnit.tapParams;
                    }


                    // If neither the asset nor tapParams yields a string, no WebView is added and
                    // the tail reports a failed ad.
                    if (unitHTML != null)
                    {
                        String styleSheet = "<style>body{margin:0;}</style>";
                        // Order: viewport meta, bridge scripts, the margin reset, then the unit
                        // HTML, so the unit's own script can use the injected constructor.
                        String preJS = String.format("<meta name='viewport' content='width=device-width; initial-scale=1.0; maximum-scale=2.0;'>%s%s %s", jsInject, styleSheet, unitHTML);

                        webView.setWebChromeClient(new ChromeClient());
                        // The page is loaded from a string with about:blank as its base URL, so it
                        // has no origin of its own for relative links.
                        webView.loadDataWithBaseURL("about:blank", preJS, "text/html", "utf-8", null);


                        this.addView(webView);

                        // The close button is a square of (int)density times 30 pixels, with the
                        // density truncated first: 1.5 gives 30, 2.0 gives 60, 3.0 gives 90. It
                        // sits at the top-left, and unclipped children let it reach past this
                        // view's bounds.
                        if(this.sponsorUnit.displayClose  == 1)
                        {
                            Button closeButton = new Button(
                                    this.getContext());
                            closeButton.setBackgroundResource(RSAdControl.getResourceIdByName(this.getContext().getPackageName().toString(), "drawable", "sponsorx"));
                            LayoutParams closeButtonLP = new LayoutParams((int) r.getDisplayMetrics().density * 30, (int) r.getDisplayMetrics().density * 30);
                            closeButtonLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                            closeButtonLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            this.setClipChildren(false);
                            closeButton.setLayoutParams(closeButtonLP);
                            this.addView(closeButton);
                            closeButton.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View v) {

                                    // Ends with the closed reason, then finishes. The shared timer
                                    // is not cancelled here.
                                    RSAdControl.globalRSAdControl().activeHostView.didEndDisplayingUnitWithReason(RSAdView.this.sponsorUnit, RSAdPlatform.RSAdDismissReasonClosed);
                                    RSAdControl.globalRSAdControl().activeHostView.didFinishDisplayingUnit(RSAdView.this.sponsorUnit);
                                }
                            });
                        }



                        webView.setWebViewClient(new WebViewClient()
                        {
                            @Override
                            public void onPageFinished(WebView view, String url)
                            {
                                // After the page loads, this creates the page's platform object
                                // and calls setUnitSize(320, desiredHeight, true), which
                                // round-trips to setUnitWidth("320", "55", "true") through the
                                // bridge.
                                webView.loadUrl("javascript:var adPlatform = new RemedyAdPlatform(); adPlatform.setUnitSize(320, "+ Integer.toString(desiredHeight) +", true);");
                            }
                        }
                        );



                        // Lays out the host, marks the unit as displaying and starts the shared
                        // countdown.
                        didReceiveHTMLAd();
                    }



                }
                else if (this.sponsorUnit.tapParams != null)//RSAdProviderWeb
                {
                    // Loads the bridge script, then navigates to tapParams as a URL. No close
                    // button is made, and no countdown starts on this path.
                    webView.loadData(jsInject, "text/html","utf-8");
                    webView.loadUrl(this.sponsorUnit.tapParams);
                    this.addView(webView);

                }
            }

            else if (this.sponsorUnit.provider == RSAdPlatform.RSAdProviderWO)

            {
                if (this.sponsorUnit.text_titleText == null)
                {

                    // Added before the close button; RelativeLayout draws later children on top,
                    // so the button stays visible over the image.
                    this.addView(adImageView);

                    if(this.sponsorUnit.displayClose  == 1)
                    {
                        Button closeButton = new Button(
                                this.getContext());
                        closeButton.setBackgroundResource(RSAdControl.getResourceIdByName(this.getContext().getPackageName().toString(), "drawable", "sponsorx"));
                        LayoutParams closeButtonLP = new LayoutParams((int) r.getDisplayMetrics().density * 30, (int) r.getDisplayMetrics().density * 30);
                        closeButtonLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        closeButtonLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        this.setClipChildren(false);
                        closeButton.setLayoutParams(closeButtonLP);
                        this.addView(closeButton);
                        closeButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {

                                RSAdControl.globalRSAdControl().activeHostView.didEndDisplayingUnitWithReason(RSAdView.this.sponsorUnit, RSAdPlatform.RSAdDismissReasonClosed);
                                RSAdControl.globalRSAdControl().activeHostView.didFinishDisplayingUnit(RSAdView.this.sponsorUnit);
                            }
                        });

                    }


                    this.setUnitWidth("320", Integer.toString(desiredHeight), "false");
                    // The first asset must be a Drawable; FIT_XY stretches it to fill the view
                    // without keeping its aspect ratio.
                    Drawable image = (Drawable) this.sponsorUnit.assets.get(this.sponsorUnit.assetIds[0]);
                    adImageView.setImageDrawable(image);
                    adImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                    adImageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                    this.didReceiveHouseAd();


                    // A tap reports the tap, ends with the tapped reason, finishes, and cancels
                    // the shared timer so the timeout cannot also end the unit. A missing active
                    // host is replaced by the stored one first.
                    adImageView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            if(RSAdControl.globalRSAdControl().activeHostView== null)
                            {
                                RSAdControl.globalRSAdControl().registerActiveHostView(hostView);
                            }

                            RSAdControl.globalRSAdControl().activeHostView.sponsorViewReceivedTapForUnit(RSAdView.this.sponsorUnit);
                            RSAdControl.globalRSAdControl().activeHostView.didEndDisplayingUnitWithReason(RSAdView.this.sponsorUnit, RSAdPlatform.RSAdDismissReasonTapped);
                            RSAdControl.globalRSAdControl().activeHostView.didFinishDisplayingUnit(RSAdView.this.sponsorUnit);
                            if (RSAdControl.globalRSAdControl().timer != null) {
                                RSAdControl.globalRSAdControl().timer.cancel();
                            }
                        }
                    });
                }

                else
                {

                    String titleText = this.sponsorUnit.text_titleText;
                    String subTitleText = this.sponsorUnit.text_subTitleText;
                    double titleFontSize = this.sponsorUnit.text_titleFontSize;
                    double subTitleFontSize = this.sponsorUnit.text_subTitleFontSize;


                    // Title label
                    TextView text = new TextView(
                            this.getContext());

                    // The background drawable is looked up by name in the app's package at
                    // runtime, so the resource must exist under that name.
                    this.setBackgroundResource(RSAdControl.getResourceIdByName(this.getContext().getPackageName().toString(), "drawable", "sponsordefault"));
                    this.setUnitWidth("320", Integer.toString(desiredHeight), "false");

                    LayoutParams titleLayoutParams = new LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    titleLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    text.setLayoutParams(titleLayoutParams);
                    text.setPadding(10, 0, 10, 0);
                    // Id 1 is the anchor for the subtitle's BELOW rule, and the subtitle takes id
                    // 2.
                    text.setId(1);

                    text.setGravity(Gravity.CENTER_HORIZONTAL);

                    text.setText(titleText);



                    // The color value itself is not parsed; any title color gives black text with a white shadow
                    if (this.sponsorUnit.text_titleColor != null) {
                        // Shadow offsets and radius are raw values of 1.
                        text.setTextColor(Color.BLACK);
                        text.setShadowLayer(1, 1, 1, Color.WHITE);
                    }



                    // TextView.setTextSize(float) takes scaled pixels, so the unit's font size is
                    // treated as sp.
                    text.setTextSize((float) titleFontSize);
                    text.setTypeface(Typeface.DEFAULT_BOLD);

                    TextView subText = new TextView(
                            this.getContext());
                    subText.setPadding(10, 0, 10, 0);
                    subText.setId(2);
                    LayoutParams subTitleLayoutParams = new LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
                    subTitleLayoutParams.addRule(RelativeLayout.BELOW, 1);

                    subText.setLayoutParams(subTitleLayoutParams);

                    // The subtitle's styling also depends on the title color field.
                    if (this.sponsorUnit.text_titleColor != null) {
                        subText.setTextColor(Color.BLACK);
                        subText.setShadowLayer(1, 1, 1, Color.WHITE);
                    }

                    // The subtitle is drawn 3 sp smaller than its configured size, so 14 becomes
                    // 11.
                    subText.setTextSize((float) (subTitleFontSize - 3));
                    subText.setText(subTitleText);
                    subText.setGravity(Gravity.CENTER_HORIZONTAL);






                    // This button is added before the labels, so where they overlap the labels
                    // draw above it.
                    if(this.sponsorUnit.displayClose  == 1)
                    {
                        Button closeButton = new Button(
                                this.getContext());
                        closeButton.setBackgroundResource(RSAdControl.getResourceIdByName(this.getContext().getPackageName().toString(), "drawable", "sponsorx"));
                        LayoutParams closeButtonLP = new LayoutParams((int) r.getDisplayMetrics().density * 30, (int) r.getDisplayMetrics().density * 30);
                        closeButtonLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                        closeButtonLP.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        this.setClipChildren(false);
                        closeButton.setLayoutParams(closeButtonLP);
                        this.addView(closeButton);
                        closeButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {

                                RSAdControl.globalRSAdControl().activeHostView.didEndDisplayingUnitWithReason(RSAdView.this.sponsorUnit, RSAdPlatform.RSAdDismissReasonClosed);
                                RSAdControl.globalRSAdControl().activeHostView.didFinishDisplayingUnit(RSAdView.this.sponsorUnit);
                            }
                        });

                    }

                    this.addView(text);
                    this.addView(subText);

                    didReceiveHouseAd();

                    // The whole view is the tap target, and the sequence matches the image ad's:
                    // tap, end with the tapped reason, finish, cancel the shared timer.
                    this.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            RSAdControl.globalRSAdControl().activeHostView.sponsorViewReceivedTapForUnit(RSAdView.this.sponsorUnit);
                            RSAdControl.globalRSAdControl().activeHostView.didEndDisplayingUnitWithReason(RSAdView.this.sponsorUnit, RSAdPlatform.RSAdDismissReasonTapped);
                            RSAdControl.globalRSAdControl().activeHostView.didFinishDisplayingUnit(RSAdView.this.sponsorUnit);
                            if (RSAdControl.globalRSAdControl().timer != null) {
                                RSAdControl.globalRSAdControl().timer.cancel();
                            }
                        }
                    });

                }
            }


        }

        // Success is judged by child count alone. Ad network views count immediately, before their
        // load completes, and an empty view makes the host report a failed ad.
        if(this.getChildCount() != 0){
            RSAdControl.globalRSAdControl().activeHostView.didEnterViewWithUnit(this.sponsorUnit);
            RSAdControl.globalRSAdControl().activeHostView.didStartDisplayingUnit(this.sponsorUnit);
        } else {
            RSAdControl.globalRSAdControl().activeHostView.adHostDidFailToShowAd();
        }

    }

    private void didLoadFullScreen()
    {
        // The (int) cast applies before multiplying, so a duration of 2.5 gives 2000 ms. Ticks
        // come every second, and each tick shows whole seconds left (7400 ms shows 7).
        timer = new RSAdCountDownTimer((int)this.sponsorUnit.displayDuration * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
                fullScreenSponsor.refreshCountdownText((int)millisUntilFinished / 1000);
            }

            // onFinish ends the unit only when displayDuration is zero or less; positive durations
            // are ended by the shared timer that didReceiveFullscreenAd starts.
            public void onFinish() {
                if (sponsorUnit.displayDuration <= 0) {
                    sponsorUnitDisplayTimeEnded(sponsorUnit);
                }
            }
        };
        timer.start();
    }

    private void _beginCountdown()
    {
        // RSAdControl.timer must be non-null here; bannerViewDidLoadAd assigns it just before
        // calling.
        RSAdControl.globalRSAdControl().timer.start();
    }

    /**
     * Nothing starts for durations of zero or less. Any previous shared timer is cancelled and
     * dropped first, so at most one runs across all views, and its finish ends this view's current
     * unit.
     */
    private void bannerViewDidLoadAd() {
        if (this.sponsorUnit.displayDuration > 0.000000) {
            if (RSAdControl.globalRSAdControl().timer != null) {
                RSAdControl.globalRSAdControl().timer.cancel();
                RSAdControl.globalRSAdControl().timer = null;
            }
            RSAdControl.globalRSAdControl().timer = new RSAdCountDownTimer(
                    (int) this.sponsorUnit.displayDuration * 1000, 1000) {
                public void onFinish() {
                    sponsorUnitDisplayTimeEnded(sponsorUnit);
                }
            };
            _beginCountdown();
        }

    }

    /**
     * Only sets the flag when a shared timer exists; the timer itself is not cancelled here.
     */
    public void cancelBannerViewTimer() {
        if (RSAdControl.globalRSAdControl().timer != null)
        {
            this.currentSponsorCancelRequested = true;
        }
    }


    private void webSponsorUnitDisplayTimeEnded(RSAdUnit endedUnit)
    {
        // Compares by identity, so an equal but distinct unit object is ignored.
        if (endedUnit == this.sponsorUnit)
        {

            if (RSAdControl.globalRSAdControl().activeHostView != null)
            {

                RSAdControl.globalRSAdControl().activeHostView.didEndDisplayingUnitWithReason(endedUnit, RSAdPlatform.RSAdDismissReasonTimeout);
                RSAdControl.globalRSAdControl().activeHostView.didFinishDisplayingUnit(endedUnit);

            }

        }
    }

    /**
     * Web units first run the page's global onTimeout and onDismiss with DISMISS_TIMEOUT. Every
     * unit then gets the timeout end reason and a finish, provided an active host exists and
     * endedUnit is the current unit.
     */
    private void sponsorUnitDisplayTimeEnded(RSAdUnit endedUnit)
    {
        if (endedUnit ==  this.sponsorUnit)
        {
            if (this.sponsorUnit.provider == RSAdPlatform.RSAdProviderEmbeddedWeb || this.sponsorUnit.provider == RSAdPlatform.RSAdProviderWeb)
            {
                if (webView != null)
                {
                    webView.loadUrl("javascript:(onTimeout())");
                    webView.loadUrl("javascript:(onDismiss(activeAdPlatform.DISMISS_TIMEOUT))");

                }

                webSponsorUnitDisplayTimeEnded(endedUnit);
            }

            else
            {

                if (RSAdControl.globalRSAdControl().activeHostView != null)
                {

                    RSAdControl.globalRSAdControl().activeHostView.didEndDisplayingUnitWithReason(endedUnit, RSAdPlatform.RSAdDismissReasonTimeout);
                    RSAdControl.globalRSAdControl().activeHostView.didFinishDisplayingUnit(endedUnit);

                }
            }
        }
    }


    /**
     * Ends the given unit, which may differ from sponsorUnit, with the closed reason, finishes it
     * and cancels the shared timer. Nothing happens without an active host.
     */
    public void alertHostviewOfFullDismiss(RSAdUnit sponsor)
    {
        if (RSAdControl.globalRSAdControl().activeHostView != null)
        {
            RSAdControl.globalRSAdControl().activeHostView.didEndDisplayingUnitWithReason(sponsor, RSAdPlatform.RSAdDismissReasonClosed);
            RSAdControl.globalRSAdControl().activeHostView.didFinishDisplayingUnit(sponsor);
            if (RSAdControl.globalRSAdControl().timer != null) {
                RSAdControl.globalRSAdControl().timer.cancel();
            }
        }

    }

    public void setIsDisplayingSponsorUnit(boolean displaying)
    {
        isDisplayingAdUnit = displaying;
    }

    private void didReceiveHTMLAd()
    {
        // The host's layout is run before the countdown starts; the full-screen and house-ad
        // variants below follow the same order.
        RSAdControl.globalRSAdControl().activeHostView.layoutSubviews();
        isDisplayingAdUnit = true;
        bannerViewDidLoadAd();

    }

    private void didReceiveFullscreenAd()
    {
        RSAdControl.globalRSAdControl().activeHostView.layoutSubviews();
        isDisplayingAdUnit = true;
        bannerViewDidLoadAd();

    }

    private void didReceiveHouseAd()
    {
        RSAdControl.globalRSAdControl().activeHostView.layoutSubviews();
        isDisplayingAdUnit = true;
        bannerViewDidLoadAd();

    }

    /**
     * Alerts from page script are confirmed at once without a dialog, so alert() returns
     * immediately.
     */
    class ChromeClient extends WebChromeClient {

        @Override
        public boolean onJsAlert(WebView view, String url, String message,
                                 JsResult result) {
            // Confirm JavaScript alerts without showing a dialog
            result.confirm();
            return true;
        }
    }
    //for Admob
    @Override
    public void onDismissScreen(Ad ad)
    {
        // A com.google.ads callback: closing its full-screen page finishes the unit without an end
        // reason.
        RSAdControl.globalRSAdControl().activeHostView.didFinishDisplayingUnit(this.sponsorUnit);
    }
    @Override
    public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode)
    {
        // A failed load re-lays out the host and finishes the unit; no countdown was started for
        // it.
        RSAdControl.globalRSAdControl().activeHostView.layoutSubviews();
        RSAdControl.globalRSAdControl().activeHostView.didFinishDisplayingUnit(this.sponsorUnit);

    }
    @Override
    public void onLeaveApplication(Ad ad)
    {
        // Leaving the app for the ad's target also finishes the unit.
        RSAdControl.globalRSAdControl().activeHostView.didFinishDisplayingUnit(this.sponsorUnit);

    }
    @Override
    public void onPresentScreen(Ad ad)
    {
        //Not used
    }
    @Override
    public void onReceiveAd(Ad ad)
    {
        // For network banners the countdown starts only here, once the network reports an ad.
        isDisplayingAdUnit = true;
        bannerViewDidLoadAd();
    }

    @Override
    public void MMAdClickedToNewBrowser(MMAdView arg0) {
        //Not used
    }

    @Override
    public void MMAdClickedToOverlay(MMAdView arg0) {
        //Not used
    }

    @Override
    public void MMAdFailed(MMAdView arg0) {
        // Same handling as the com.google.ads failure: re-layout, then finish.
        RSAdControl.globalRSAdControl().activeHostView.layoutSubviews();
        RSAdControl.globalRSAdControl().activeHostView.didFinishDisplayingUnit(this.sponsorUnit);

    }

    @Override
    public void MMAdOverlayLaunched(MMAdView arg0) {
        //not used
    }

    @Override
    public void MMAdRequestIsCaching(MMAdView arg0) {
        //not used

    }

    @Override
    public void MMAdReturned(MMAdView arg0) {
        // Same as onReceiveAd, with a host re-layout first.
        RSAdControl.globalRSAdControl().activeHostView.layoutSubviews();
        isDisplayingAdUnit = true;
        bannerViewDidLoadAd();
    }



}
