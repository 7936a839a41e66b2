/*
 * Holds the ad platform's process-wide state and decides which ad unit a host view should show. A
 * configuration, either JSON from the ad server or the copy cached in shared preferences, is
 * parsed by setSponsorListArray into RSAdUnit objects. These are kept in readyUnits and in one set
 * per unit type, and their assets are read from a local database cache or downloaded. Each unit
 * that becomes usable is offered to the registered active host view. Host views ask
 * getUnitForScreenMatchingTypeMask for a unit, which walks priorities from high to low and picks
 * among units of each requested type in random weighted order, filtered by display caps,
 * orientation, timing and global or local state. Display, state and duration events go to SQLite
 * helpers and are posted to the same server URL; setCurrentActivity must run before anything that
 * touches the database helpers or the stored context.
 */
package com.elrevio.AdPlatform;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.elrevio.AdPlatformNetwork.URLConnectionWrapper;
import com.elrevio.AdPlatformNetwork.URLConnectionWrapperListener;
import com.elrevio.AdPlatformNetwork.URLHTMLAssetConnectionWrapperListener;
import com.elrevio.AdPlatformNetwork.URLImageAssetConnectionWrapperListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the "master control" of the ad platform.  Its primary job is to serve as the
 * delegate for requests from instances of RSAdHostView, and configure them appropriately for their
 * locations on the screen.  "Ad Units" are pushed to the view as appropriate for its position at the
 * time, and chosen randomly from among a pool of available options.  This class contains the data structures
 * necessary for carrying that out, as well as basic initialization and mechanism setup.
 * 
 */
public class RSAdControl {
	/**
	 * Stat action codes sent as the "a" field by reportStat; only RSAdStatDisplay also updates
	 * display counts and the last full-screen time.
	 */
	public static final int RSAdStatDisplay = 1;
	public static final int RSAdStatEndDIsplay = 2;
	public static final int RSAdStatEndDisplayClosed = 6;
	public static final int RSAdStatEndDisplayTapped = 5;
	public static final int RSAdStatEndVisible = 4;
	public static final int RSAdStatVisible = 3;
	/**
	 * Shared instance created lazily by globalRSAdControl; several methods reach state through it
	 * rather than through this, so the code expects a single instance in use.
	 */
	static public RSAdControl _globalSponsorControl;
	/**
	 * Base endpoint for configuration, asset, stats and duration requests; each call appends its
	 * own query string.
	 */
	private static String RS_ADHOST_URL = "https://partners.ads.adhost.example/AdHost.php";
	private static String RS_ADHOST_VERSION = "2.0";
	private static String RS_ADHOST_VERSION_BUILD_NUMBER = "RS_ADHOST_VERSION_BUILD_NUMBER_0_19_c";
	/**
	 * When true, setPartnerId logs the build tag and randomWeightedObjects logs each candidate
	 * unit with its include lists.
	 */
	private boolean adminDebuggable = false;

	public void setAdminDubuggable(boolean adminDebuggableBool) {
		adminDebuggable = adminDebuggableBool;
	}

	public boolean getAdminDebuggable(){
		return adminDebuggable;
	}
	
	/**
	 * Compared with DisplayMetrics density constants in loadAsset to pick the displayScale sent
	 * with asset requests; the default of 1 matches none of them, so loadAsset falls back to a
	 * scale of 2.
	 */
	public int displayDensity = 1; 								//the density of the display
	private Date useDate = new Date();						//don't change this much 
	/**
	 * Session start in whole seconds since the epoch; reset on return from background and used as
	 * the session id in stats, state events and requests.
	 */
	private long sessionStart = useDate.getTime()/1000; 	//when the session started
	/**
	 * Set by applicationIsBackgrounded; appWentToBackground posts the session duration only while
	 * it is true.
	 */
	private boolean applicationBackgrounded = false;			//whether it last went away
	/**
	 * When false, unit lookup returns null and adHostWithOrientationAndWantsUnit refuses every
	 * unit.
	 */
	boolean sponsorEnabled = true;							//whether ads can be shown
	/**
	 * Filled only by setSponsorListData and emptied by setSponsorListArray.
	 */
	public HashSet<RSAdUnit> pendingUnits = new HashSet<RSAdUnit>();		//list of units with pending data
	public HashSet<RSAdUnit> fullUnits = new HashSet<RSAdUnit>();			//full units in memory
	public HashSet<RSAdUnit> fillUnits = new HashSet<RSAdUnit>();			//fill units in memory
	public HashSet<RSAdUnit> topBanners = new HashSet<RSAdUnit>();		//top banners in memory
	public HashSet<RSAdUnit> bottomBanners = new HashSet<RSAdUnit>();		//bottom banners in memory
	public HashSet<RSAdUnit> inlineTops = new HashSet<RSAdUnit>();		//inline tops in memory
	public HashSet<RSAdUnit> inlineBottoms = new HashSet<RSAdUnit>();		//inline bottoms in memory
	/**
	 * Every unit parsed from JSON configurations; it is the pool for randomWeightedObjects and for
	 * matching asset responses. setSponsorListArray empties the per-type sets but not this one.
	 */
	public HashSet<RSAdUnit> readyUnits = new HashSet<RSAdUnit>();		//valid units with data
	/**
	 * Asset id to downloaded HTML string or Drawable, filled by the two asset response handlers.
	 */
	public HashMap<Integer,Object> assetCache = new HashMap<Integer,Object>();	//asset cache
	private RSStatsHandler statsHandler = new RSStatsHandler();			//stats handler
	private Random generator = new Random();									//for weighted probabilities
	public boolean loading		= false;									//whether it's currently loading
	/**
	 * Ad network ids, replaced by configurationResponse when the global state holds the keys
	 * "AdMobId" or "MillennialId".
	 */
	public String millennialId = "YOUR_MILLENNIAL_ID";
	public String adMobId = "YOUR_ADMOB_ID";
	/**
	 * The one host view that newly ready units are pushed to and that state changes ask to
	 * re-rotate; set and cleared by registerActiveHostView and deregisterActiveHostView.
	 */
	RSAdHostView activeHostView;	//delegate, if singular
	/**
	 * Seconds since the epoch of the last display stat for a type 16 (full) unit; compared against
	 * displayFullOffset to space full-screen units apart.
	 */
	long lastFullUnitTime = 0;
	
	/**
	 * All three helpers are created in setCurrentActivity; each use opens the helper, does one
	 * operation and closes it again.
	 */
	public RSAdStateDbAdapter sqlHelper;								//sql helper for state events
	public RSAdUnitAssetCacheDbAdapter assetCacheHelper;				//sql helper for asset cache
	public RSAdUnitStatsDbAdapter unitStatsSqlHelper;					//sql helper for unit display counts

	public RSAdCountDownTimer timer;
	
	private boolean debugLoggingEnabled = false;				//whether to fill the log with traffic info

	private String partnerId;								//the registered first party's partner ID
	/**
	 * Key/value state that units' requirements are matched against; sent with configuration
	 * requests and changed through setValueForGlobalStateKey, which also records each change.
	 */
	public HashMap<String, String> globalState = new HashMap<String, String>();									//current global state
	/**
	 * Application context from setCurrentActivity; used for the display width and for creating
	 * connections.
	 */
	private Context  currentContext;							//the current view's context
	private boolean isInitialized = false;
	private int applicationHeight;
	/**
	 * Read by appDidReturnFromBackground to skip a configuration load; it is not set in this
	 * class.
	 */
	public boolean pendingReload;
	private String udid;
	/**
	 * Shared by configuration and asset requests, which start only while it is null; their
	 * listeners reset it.
	 */
	private URLConnectionWrapper connection;
	/**
	 * Shared by duration, stats and state posts; a post is skipped while another holds it, and
	 * each listener resets it on reply.
	 */
	private URLConnectionWrapper statsConnection;
	/**
	 * Epoch milliseconds before which adHostWithOrientationAndWantsUnit refuses every unit; set by
	 * setApplicabilityTimestampAfterAdDismissal.
	 */
	public long nextApplicableTime;
	public boolean isPostingStatsData = false;
	
	public RSAdControl() {
		super();
		// Seeds the weighted picker with the current time so unit order differs between runs.
		generator.setSeed(new Date().getTime());
	}
	/**
	 * The global singleton.
	 */
	static public RSAdControl globalRSAdControl() {
		if(_globalSponsorControl == null) {
			_globalSponsorControl = new RSAdControl();
			// Only the singleton gets this stat class; instances made with the constructor keep
			// whatever the handler starts with.
			_globalSponsorControl.statsHandler.statClass="jsonSponsor";
		}
		return _globalSponsorControl;
	}
	/**
	 * Called when you want to log App Mode, flagging if the app is to be backgrounded.
	 * 
	 * @param backgrounded The backgrounded state of the app.  
	 */
	public void applicationIsBackgrounded(boolean backgrounded) {
		if(backgrounded) {
			applicationBackgrounded = true;
		} else {
			applicationBackgrounded = false;
		}
	}
	
	/**
	 * Called when you want to log information going over the wire.  
	 * 
	 * @param debug The value of debugging.
	 */
	public void setDebugLoggingEnabled(boolean debug) {
		debugLoggingEnabled = debug;
	}
	/**
	 * The value of debug logging.
	 */
	public boolean getDebugLoggingEnabled() {
		return debugLoggingEnabled;
	}
	
	public void setInitialized(boolean bool){
		isInitialized = bool;
	}
	public boolean getInitialized(){
		return isInitialized;
	}
	
	/**
	 * Width in pixels of the default display, read through the stored application context;
	 * loadConfiguration uses it to choose the interface idiom, so setCurrentActivity must have run
	 * first.
	 */
	private int getDeviceWidth() {
		WindowManager wm = (WindowManager) currentContext.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		int w = width;
		return w;
	}

	
	/**
	 * Picks the partner id and loads configuration. If a different id was stored with the cached
	 * config, the asset cache and cached config are dropped first, so assets and units of the old
	 * partner are not reused. Comparison ignores case: stored "abc" and new "ABC" count as equal,
	 * so the stored "abc" is kept. Needs setCurrentActivity first, because assetCacheHelper is
	 * used.
	 */
	public void setPartnerId(String newPartnerId, Context context) {
		if(adminDebuggable == true){
			Log.d("AcmeAds Ad Platform: initializized RSAdControl with build ID of", RS_ADHOST_VERSION_BUILD_NUMBER);
		}
		
		SharedPreferences cachedConfig = context.getSharedPreferences("RSAdCachedConfig", Context.MODE_PRIVATE);
		if(cachedConfig.contains("storedPartnerId")) {
			String pid = cachedConfig.getString("storedPartnerId", "");
			if(!pid.equalsIgnoreCase(newPartnerId)) {
				partnerId = null;
				partnerId = newPartnerId;
				assetCacheHelper.clearAllAssets(); //clear our asset cache
				setCachedConfig(null, context); //clear old config
				loadConfiguration(context);
			} else {
				partnerId = pid;
				loadConfiguration(context);
			}
		} else {
			partnerId = newPartnerId;
			loadConfiguration(context);
		}
		
		if(!newPartnerId.equalsIgnoreCase(partnerId)) {
			partnerId = null;
			partnerId = newPartnerId;
			setCachedConfig(null, context); //clear old config
			loadConfiguration(context);
		}
	}
	
	/**
	 * The current view's context.  Used for mechanisms.  
	 * 
	 * @param activity The new activity.
	 */
	public void setCurrentActivity(Activity activity) {
		// Database helpers are built on the activity, but only the application context is kept as
		// currentContext. Passing null clears the context and leaves the existing helpers in
		// place.
		if(activity == null) {
			currentContext = null;
		} else {
			currentContext = null;
			unitStatsSqlHelper = new RSAdUnitStatsDbAdapter(activity);
			sqlHelper = new RSAdStateDbAdapter(activity);
			assetCacheHelper = new RSAdUnitAssetCacheDbAdapter(activity);
			currentContext = activity.getApplicationContext();
		}
	}
	
	
	/**
	 * Starts a new session clock, then loads configuration unless a reload is pending;
	 * loadConfiguration itself does nothing once initialized.
	 */
	public void appDidReturnFromBackground(Context context) {
		Date now = new Date();
		sessionStart = now.getTime()/1000;
		if(!pendingReload) {
			loadConfiguration(context);
		}
	}
	
	/**
	 * Posts the session length in seconds: a session started at 1000 s and backgrounded at 1600 s
	 * sends duration=600.0 with sessionId=1000. Nothing is sent unless
	 * applicationIsBackgrounded(true) was called first, or while another stats post holds
	 * statsConnection.
	 */
	public void appWentToBackground() {
		Date now = new Date();
		double duration = (now.getTime()/1000)-sessionStart;
		if(applicationBackgrounded && statsConnection == null) {
			statsConnection = URLConnectionWrapper.initializeInterfaceWithContext(currentContext);
			statsConnection.asyncPOSTWithData(null, new URLConnectionWrapperListener() {
				@Override
				public void receivedResponse(
						JSONObject myJSONObject,	//the server's reply
						String callbackContext,		//the command context in return
						Exception error				//errors
						) {
					statsConnection = null;
				}
			}, String.format(RS_ADHOST_URL+
							"?partnerId=%s&did=%s&action=post_Duration&duration=%s&sessionId=%s",
							partnerId, udid, Double.toString(duration), 
							Long.toString(sessionStart)));
		}
	}
	
	/**
	 * Stores the whole configuration JSON together with the partner id it belongs to, which
	 * setPartnerId compares on the next call; a null response removes the stored configuration.
	 * commit writes synchronously before returning.
	 */
	private void setCachedConfig(JSONObject response, Context context) {
		SharedPreferences cachedConfig = context.getSharedPreferences("RSAdCachedConfig", Context.MODE_PRIVATE);
		SharedPreferences.Editor configEditor = cachedConfig.edit(); 
		if(response != null) {
			configEditor.putString("rsAdConfig", response.toString());
			configEditor.putString("storedPartnerId", partnerId);
		} else {
			configEditor.remove("rsAdConfig");
			configEditor.remove("partnerId");
		}
		configEditor.commit();
	}
	
	/**
	 * Returns an empty JSONObject when nothing is stored or the text fails to parse, so callers
	 * test length() instead of null.
	 */
	private JSONObject getCachedConfig(Context context) {
		SharedPreferences cachedConfig = context.getSharedPreferences("RSAdCachedConfig", Context.MODE_PRIVATE);
		String cachedJSONConfig = cachedConfig.getString("rsAdConfig", "");
		JSONObject object = new JSONObject();
		try {
			object = new JSONObject(cachedJSONConfig.replace((char)0x22, (char)0x22));
		} catch (JSONException e) {
			
		}
		return object;
	}
	
	/**
	 * Maps a type code to the live per-type set (1 top banner, 2 bottom banner, 4 inline top, 8
	 * inline bottom, 16 full, 32 fill), so adding to the result changes that set. An unknown code
	 * gets a fresh empty set, and anything added to it is not kept.
	 */
	private HashSet<RSAdUnit> setOfUnitType(int unitType) {
		HashSet<RSAdUnit> addSet = new HashSet<RSAdUnit>();
		switch (unitType) {
		case 16:
			addSet = fullUnits;
			break;
		case 32:
			addSet = fillUnits;
			break;
		case 1:
			addSet = topBanners;
			break;
		case 2:
			addSet = bottomBanners;
			break;
		case 4:
			addSet = inlineTops;
			break; 
		case 8:
			addSet = inlineBottoms;
			break;
		}
		return addSet;
	}
	
	/**
	 * Tries priority 2, then 1, then 0, keeping the first non-null unit. typeMask is an OR of the
	 * type codes; for example 1|2 = 3 asks for top or bottom banners.
	 */
	public RSAdUnit getUnitForScreenMatchingTypeMask(RSAdHostView screen, int typeMask, int currentOrientation, RSAdUnit currentUnit) {
		RSAdUnit theUnit = null;
		if(sponsorEnabled) {
			//try each priority level, starting from 2 and going down to 0
			for(int i=2;i>=0;i--) {
				if(theUnit == null) {
					RSAdUnit unit = getUnitForScreenForScreenMatchingTypeMaskAndPriority(
							screen, typeMask, currentOrientation, currentUnit, i);
					theUnit = unit;
				}
			}
		}
		return theUnit;
	}
	
	/**
	 * Search order is the current unit's orientation peer, then full, fill, top banner, bottom
	 * banner, inline top and inline bottom units of this priority in random weighted order, and
	 * finally the current unit again. The current unit is skipped in the typed searches, so a
	 * rotation brings a different unit whenever one is eligible.
	 */
	private RSAdUnit getUnitForScreenForScreenMatchingTypeMaskAndPriority(RSAdHostView screen, int typeMask, int currentOrientation, RSAdUnit currentUnit, int priority) {
		//first see if there are any units for the current "peer"
		RSAdUnit theUnit = null;
		if((!sponsorEnabled)) {
			return theUnit;
		}
		// The peer check runs only when the current unit's type is in the mask, its orientation is
		// fixed (not 2) and differs from the screen's, and it names a peer; the peer is returned
		// without regard to priority.
		if((currentUnit != null) && ((currentUnit.unitType & typeMask) != 0x0)) {
			HashSet<RSAdUnit> typeUnits = setOfUnitType(currentUnit.unitType);
			if((currentUnit.orientation != currentOrientation) && 
					(currentUnit.orientation != 2) && 
					(currentUnit.orientationPeerId != 0)) {
				for(RSAdUnit testUnit : typeUnits) {
					if(testUnit.unitId == currentUnit.orientationPeerId) {
						if(adHostWithOrientationAndWantsUnit(screen, currentOrientation, testUnit)) {
							return testUnit;
						}
					}
				}
			}
		}
		// Each typed block draws a fresh weighted order, so repeated calls can return different
		// units that are equally eligible.
		if(((typeMask&16) != 0x0)) {
			ArrayList<RSAdUnit> fullUnitsList = randomWeightedObjects(16);
			
			for(RSAdUnit fullUnit : fullUnitsList) {
				if(fullUnit != currentUnit) {
					if (fullUnit.priority == priority) {
						if(adHostWithOrientationAndWantsUnit(screen, currentOrientation,fullUnit)) {
							return fullUnit;
						}
					}
				}
			}
		}
		if(((typeMask&32) != 0x0)) {
			ArrayList<RSAdUnit> fillUnitsList = randomWeightedObjects(32);
			for(RSAdUnit fillUnit : fillUnitsList) {
				if(fillUnit != currentUnit) {
					if (fillUnit.priority == priority) {
						if(adHostWithOrientationAndWantsUnit(screen, currentOrientation,fillUnit)) {
							return fillUnit;
						}
					}
				}
			}
		}
		if((typeMask & 1) != 0x0) {
			ArrayList<RSAdUnit> topBannersList = randomWeightedObjects(1);
			
			for(RSAdUnit topbanner : topBannersList) {
				if(topbanner != currentUnit) {
					if(topbanner.priority == priority) {
						if(adHostWithOrientationAndWantsUnit(screen, currentOrientation, topbanner)) {
							return topbanner;
						}
					}
				}
			}
		}
		if((typeMask & 2) != 0x0) {
			ArrayList<RSAdUnit> bottomBannersList = randomWeightedObjects(2);
			
			for(RSAdUnit bottombanner : bottomBannersList) {
				if(bottombanner != currentUnit) {
					if(bottombanner.priority == priority) {
						if(adHostWithOrientationAndWantsUnit(screen, currentOrientation, bottombanner)) {
							return bottombanner;
						}
					}
				}
			}
		}
		if((typeMask & 4) != 0x0) {
			ArrayList<RSAdUnit> topInlinesList = randomWeightedObjects(4);
			
			for(RSAdUnit topInline : topInlinesList) {
				if(topInline != currentUnit) {
					if (topInline.priority == priority) {
						if(adHostWithOrientationAndWantsUnit(screen, currentOrientation, topInline)) {
							return topInline;
						}
					}
				}
			}
		}
		if((typeMask & 8) != 0x0) {
			ArrayList<RSAdUnit> inlineBottomsList = randomWeightedObjects(8);
			
			for(RSAdUnit bottomInline : inlineBottomsList) {
				if(bottomInline != currentUnit) {
					if(bottomInline.priority == priority) {
						if(adHostWithOrientationAndWantsUnit(screen, currentOrientation, bottomInline)) {
								return bottomInline;
						}
					}
				}
			}
		}
		//reload the current unit if appropriate
		if(currentUnit != null) {
			// The current unit is reused only at its own priority, only for types other than 16
			// and 32, and only when it has no lifetime cap.
			if(priority == currentUnit.priority) {
				if((currentUnit.unitType != 32) && (currentUnit.unitType != 16)) {
					if(currentUnit.maxDisplayCount == 0) {
						if(adHostWithOrientationAndWantsUnit(screen, currentOrientation, currentUnit)) {
							return currentUnit;
						}
					}
				}
			}
		}
		return theUnit;
	}
	
	/**
	 * Linear search of the per-type sets in the order top, bottom, full, fill, inline top, inline
	 * bottom; returns null when no set holds the id, e.g. for a unit held only in readyUnits or
	 * pendingUnits.
	 */
	private RSAdUnit getAdUnitById(int unitId) {
		for(RSAdUnit topbanner : topBanners) {
			if(topbanner.unitId == unitId) {
				return topbanner;
			}
		}
		
		for(RSAdUnit bottombanner : bottomBanners) {
			if(bottombanner.unitId == unitId) {
				return bottombanner;
			}
		}
		
		for(RSAdUnit fullUnit : fullUnits) {
			if(fullUnit.unitId == unitId) {
				return fullUnit;
			}
		}
		
		for(RSAdUnit fillUnit : fillUnits) {
			if(fillUnit.unitId == unitId) {
				return fillUnit;
			}
		}
		
		for(RSAdUnit topInline : inlineTops) {
			if(topInline.unitId == unitId) {
				return topInline;
			}
		}
		
		for(RSAdUnit bottomInline : inlineBottoms) {
			if(bottomInline.unitId == unitId) {
				return bottomInline;
			}
		}
		
		return null;
	}
	
	/**
	 * Builds a stat from the session id, the milliseconds since session start at one-second
	 * resolution, the unit id and the action code. Example: session start 1000 s and now 1012.7 s
	 * give ets = (1012 - 1000) * 1000 = 12000.
	 */
	public void reportStat(Integer sponsorStat, Integer adUnit) {
		Date useDate = new Date();
		long stamp = useDate.getTime()/1000;
		long sessionId = sessionStart;
		stamp = (stamp - sessionId)*1000;
		long realStamp = stamp;
		JSONObject statData = new JSONObject();
		try {
			statData.put("sid",sessionId);
			statData.put("ets",realStamp);
			statData.put("uid",adUnit);
			statData.put("a",sponsorStat);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if(statsHandler != null) {
			statsHandler.postStat(statData);
		}
		// Only display events count toward caps. Counts are kept only for units with a lifetime or
		// session cap, and a full-screen display also restarts the spacing clock.
		if(sponsorStat.intValue() == RSAdStatDisplay) {
			if(adUnit != null) {
				RSAdUnit unit = getAdUnitById(adUnit);
				if((unit != null) && (((unit.maxDisplayCount != 0) || (unit.maxSessionDisplayCount != 0)))) {
					incrementDisplayCountForUnit(unit);
				}
				if((unit != null) && (unit.unitType == 16)) {
					lastFullUnitTime = (useDate.getTime()/1000);
				}
			}
		}
	}
	
	/**
	 * Raises the lifetime and session counts in memory and writes the unit through
	 * setDBDisplayCountForUnit. The orientation peer in the same type set is counted too, so a
	 * unit and its other-orientation version share one cap.
	 */
	public void incrementDisplayCountForUnit(RSAdUnit unit) {
		unit.totalDisplayCount++;
		unit.sessionDisplayCount++;
		unitStatsSqlHelper.open();
		if(unit.orientationPeerId != 0) {
			HashSet<RSAdUnit> typeUnits = setOfUnitType(unit.unitType);
			for(RSAdUnit testUnit : typeUnits) {
				if(testUnit.unitId == unit.orientationPeerId) {
					testUnit.totalDisplayCount++;
					testUnit.sessionDisplayCount++;
					unitStatsSqlHelper.setDBDisplayCountForUnit(testUnit);
				}
			}	
		}
		unitStatsSqlHelper.setDBDisplayCountForUnit(unit);
		unitStatsSqlHelper.close();
	}
		
	/**
	 * Files the unit into its type set, then offers it straight to the active host view. Full and
	 * fill units are offered only while the view reports it just appeared, and other types at any
	 * time. A view orientation of 0 is passed as 0 and any other value as 1.
	 */
	private void addNewReadyUnit(RSAdUnit newUnit) {
		HashSet<RSAdUnit> addSet = setOfUnitType(newUnit.unitType);
		
		addSet.add(newUnit);
		if((activeHostView!=null)&&(newUnit != null)) {
			if(((newUnit.unitType == 16) || (newUnit.unitType == 32)) &&
					(activeHostView.justAppearedOnScreen() == false)) {
				//one we can't use.
			} else {
				int sponsorOrientation = 1;
				if(activeHostView.orientation == 0) {
					sponsorOrientation = 0;
				}
				if(adHostWithOrientationAndWantsUnit(activeHostView, sponsorOrientation, newUnit)) {
					activeHostView.startShowingSponsorUnit(newUnit, true);
				}
			}
		}
	}
	
	/**
	 * Whether a given ad host view will like to receive the ad unit in question.
	 * 
	 * @param hostView The potential recipient.
	 * @param interfaceOrientation The orientation of that host.
	 * @param sponsorUnit The unit that could be sent.
	 * @return True, if it likes it.
	 */
	public boolean adHostWithOrientationAndWantsUnit(
			RSAdHostView hostView,
			int interfaceOrientation,
			RSAdUnit sponsorUnit
			) {
		//looks at the given unit and determines if the given sponsor
		//host is willing to consider it.
		if((hostView == null)||(sponsorUnit == null))
			return sponsorEnabled;
		// With a null view or unit, the answer is just whether ads are enabled. The checks then
		// run in this order: lifetime cap, session cap, orientation, dismissal delay, full-screen
		// spacing, the unit's time window, and state matching.
		if(!sponsorEnabled)
			return false;
		//first, is it of the right type?
		if (sponsorUnit.maxDisplayCount != 0 && (sponsorUnit.totalDisplayCount >= sponsorUnit.maxDisplayCount)) {
			return false;
		}
		// A cap of 0 means no limit; otherwise the unit is refused once its count reaches the cap,
		// e.g. a session cap of 3 refuses it after the third display.
		if (sponsorUnit.maxSessionDisplayCount != 0 && (sponsorUnit.sessionDisplayCount >= sponsorUnit.maxSessionDisplayCount)) {
			return false;
		}
		// Orientation 2 accepts any screen orientation; any other value must equal
		// interfaceOrientation.
		if((sponsorUnit.orientation != 2) &&
				(sponsorUnit.orientation != interfaceOrientation)) {
			return false;
		}
		
		//millisecond check
		
		Calendar cal = new GregorianCalendar();
		// Milliseconds, to match nextApplicableTime; the later checks divide by 1000 to work in
		// seconds.
		long now = cal.getTimeInMillis();
		if(now < nextApplicableTime)
			return false;
		
		//check fullscreen limits if used
		if ((sponsorUnit.displayFullOffset != 0.0) &&
				((((now/1000)-(sponsorUnit.displayFullOffset )) < lastFullUnitTime))) {
			// Refused while fewer than displayFullOffset seconds have passed since the last
			// full-screen display. With an offset of 300 and a last display at 10000 s, the unit
			// stays out until 10300 s.
			return false;
		}
		
		// appliesToTimestamp receives whole seconds.
		if (!sponsorUnit.appliesToTimestamp(now/1000)) {
			return false;
		}
		//see if local and global state have the properties required.
		
		boolean matches = sponsorUnit.matchesGlobalState(globalState, hostView.localState);
		if (!matches)
			return false;
		return sponsorEnabled;
	}
	
	/**
	 * Load binary sponsor unit data. 
	 * 
	 * @param sponsorListData The binary unit data to be translated.
	 */
	public void setSponsorListData(InputStream sponsorListData) {
		
		// Parses one unit from a binary stream and adds it to pendingUnits, even after a read
		// error, which is only printed. Every pending unit, including ones from earlier calls, is
		// then offered to the host view and has all its assets requested again.
		RSAdUnit newUnit = new RSAdUnit();
		try {
			newUnit.loadFromBytes(sponsorListData);
		} catch (IOException e) {
			e.printStackTrace();
		}
		globalRSAdControl().pendingUnits.add(newUnit);
		for(RSAdUnit curUnit :globalRSAdControl().pendingUnits) {
			globalRSAdControl().addNewReadyUnit(curUnit);
			for(int assetId : curUnit.assetIds) {
				// Asset type 1 is requested for provider 5, and type 0 otherwise.
				this.loadAsset(curUnit, curUnit.provider, assetId, (curUnit.provider == 5)?1:0);
			}
		}
	}
	/**
	 * Load parsed sponsor list data. 
	 * 
	 * @param sponsorList The JSON data to be translated.
	 */
	public void setSponsorListArray(JSONArray sponsorList) {
		// Per-type sets and pendingUnits are emptied so that only units from this configuration
		// are filed into them. A missing "SponsorUnits" array reaches here as null and throws at
		// length().
		fullUnits.clear();
		fillUnits.clear();
		topBanners.clear();
		bottomBanners.clear();
		inlineTops.clear();
		inlineBottoms.clear();
		pendingUnits.clear();
		
		
		for (int i = 0; i < sponsorList.length(); i++) {
			//first create hashtable
			Hashtable<String, Object> values = new Hashtable<String, Object>();
			// Copies each key of the unit object into values, keeping JSONArray values as arrays
			// and turning every other value into its string form.
			for(int j = 0; j < sponsorList.optJSONObject(i).length(); j++){
				JSONArray dictionaryKeys = sponsorList.optJSONObject(i).names();
				
				for(int k = 0; k < dictionaryKeys.length(); k ++){
					if(dictionaryKeys.optString(k) != null){
						String theKey = dictionaryKeys.optString(k);
						if(sponsorList.optJSONObject(i).opt(dictionaryKeys.optString(k)) instanceof JSONArray){
							JSONArray theValue = sponsorList.optJSONObject(i).optJSONArray(dictionaryKeys.optString(k));
							if((theKey != null && theValue != null) || !(theKey instanceof String)){
								values.put(theKey, theValue);
							}
						}
						else{
							String theValue = sponsorList.optJSONObject(i).optString(dictionaryKeys.optString(k));
							if(theKey != null && theValue != null){
								values.put(theKey, theValue);
							}
						}
					}
				}
			}
			
			RSAdUnit newUnit = new RSAdUnit();
			newUnit.loadFromHashtable(values);
			readyUnits.add(newUnit);
			values.clear(); //get rid if this so it doesn't duplicate because of scoping
		}
		
		// For each asset id of each unit: id 0 offers the unit at once. For other ids the database
		// cache is tried by provider; on a hit the asset is attached and the unit offered, and on
		// a miss a download starts.
		for(RSAdUnit curUnit : readyUnits){
			for(int assetId : curUnit.assetIds){
				//first see if key exists, and if so, add asset from table and move on
				if(assetId == 0){
					addNewReadyUnit(curUnit);
				}
				
				//else check, by provider, if asset exists, in which case set it and move along
				Object asset = new Object();
				if(curUnit.provider == RSAdPlatform.RSAdProviderEmbeddedWeb || 
							curUnit.provider == RSAdPlatform.RSAdProviderWeb){
					asset = retrieveHTMLAssetForUnitId(assetId);

				}
				else if(curUnit.provider == RSAdPlatform.RSAdProviderWO){
					asset = retrieveDrawableAssetForUnitId(assetId);
				}
				
				//use asset
				if(asset != null && !(asset instanceof String && asset.toString().equalsIgnoreCase("")) ) {
					
					// An empty string from the HTML lookup counts as no cached row, so it falls
					// through to a download.
					if(asset instanceof Object){
						
						curUnit.assets.put(assetId, asset);
						addNewReadyUnit(curUnit);
					}
					else{
						curUnit.assets.put(assetId, asset);
						addNewReadyUnit(curUnit);
					}
					
				}
				
				//asset does not exist, so we need to call the asset server
				else{

					// Embedded web units ask for asset type 1, all others for type 0; the unit is
					// offered once the response arrives and marks it ready.
					loadAsset(curUnit, curUnit.provider, assetId, 
							(curUnit.provider == RSAdPlatform.RSAdProviderEmbeddedWeb)?1:0);

				}
			}
			
			// Display counts are loaded from the database for units that have a lifetime cap or a
			// session cap.
			if(curUnit.maxDisplayCount != 0 || curUnit.maxSessionDisplayCount != 0) {
				// Only the lifetime count comes from the database; the session count keeps the
				// value the unit already holds.
				updateStatsForUnit(curUnit);
			}
			
		}
		
	}
	public void registerActiveHostView(RSAdHostView newActiveAdHostView) {
		if(activeHostView != newActiveAdHostView) {
			activeHostView = newActiveAdHostView;
		}
	}
	

	public void setUdid(String theUdid){
		udid = theUdid;
	}


	/**
	 * Clears the active view only if it is still this one, so a newer view registered in between
	 * is kept.
	 */
	public void deregisterActiveHostView(RSAdHostView oldActiveAdHostView) {
		if(activeHostView == oldActiveAdHostView) {
			activeHostView = null;
		}
	}
	
	/**
	 * Attaches a downloaded HTML asset to every ready embedded-web unit that lists this asset id,
	 * stores it in the database and memory cache, and offers units that the download listener
	 * marked ready. Units of other providers that share the id are left alone.
	 */
	public void loadAssetResponse(
			String response,		//the HTML asset
			int assetId
			) {
		if (response != null) {
			for(RSAdUnit curUnit : readyUnits) {
				for(int i = 0; i < curUnit.assetIds.length; i++) {
					int key = assetId;
					if(curUnit.assetIds[i] == key) {
						if(curUnit.provider == RSAdPlatform.RSAdProviderEmbeddedWeb) {
							String html = response;
							if (html != null) {
								curUnit.assets.put(key, html);
								//store the asset in the database
								insertHTMLAssetForUnitId(html, key);
								
								retrieveHTMLAssetForUnitId(key);
								assetCache.put(key, html);
								if(curUnit.isReady==true){
									addNewReadyUnit(curUnit);
								}	
							}
						}
					}
				}
			}	
		}
		
	}
	/**
	 * Works like loadAssetResponse for image units. The Drawable is re-encoded as JPEG at quality
	 * 100 before storage, and the cast requires it to be a BitmapDrawable; any other Drawable
	 * throws ClassCastException.
	 */
	public void loadImageAssetResponse(
										Drawable response,		//the image asset
										int assetId
			) {
			for(RSAdUnit curUnit : readyUnits) {
				for(int i = 0; i < curUnit.assetIds.length; i++) {
					int key = assetId;
					if(curUnit.assetIds[i] == key) {
						if(curUnit.provider == RSAdPlatform.RSAdProviderWO) {
							Drawable tempDrawable = response;
							if (tempDrawable != null) {
								curUnit.assets.put(key, tempDrawable);
								//convert and store the asset in the database
								byte[] bitmapBinaryData;
								
								Bitmap tempDrawableBitmap = ((BitmapDrawable) tempDrawable).getBitmap();
								
								ByteArrayOutputStream tempStream = new ByteArrayOutputStream();
								tempDrawableBitmap.compress(Bitmap.CompressFormat.JPEG, 100, tempStream);
								bitmapBinaryData = tempStream.toByteArray();
								insertBinaryAssetForUnitId(bitmapBinaryData, assetId);
								
								assetCache.put(key, tempDrawable);
								if(curUnit.isReady==true){
									addNewReadyUnit(curUnit);
								}		
							}
						}
					}
				}
			}	
	}
	
	/**
	 * Requests one asset with a displayScale of 1 for low-density screens and 2 otherwise, e.g.
	 * DENSITY_HIGH sends displayScale=2.000000. Provider 5 goes to the HTML listener and provider
	 * 0 to the image listener, and other providers send nothing. The listener marks the unit ready
	 * and passes the body to the matching response handler.
	 */
	private void loadAsset(RSAdUnit curUnit, int provider, int assetId, int assetType) {
		float density = 2;
		switch(displayDensity) {
			case DisplayMetrics.DENSITY_HIGH:
				density = 2;
				break;
			case DisplayMetrics.DENSITY_MEDIUM: 
				density = 2;
				break;
			case DisplayMetrics.DENSITY_LOW:
				density = 1;
				break;
		}

		
		if(connection == null) {
		connection = URLConnectionWrapper.initializeInterfaceWithContext(currentContext);
		if(provider == 5 || provider == 5) {
			connection.asyncPostWithAssetData(null, 
					new URLHTMLAssetConnectionWrapperListener() {
				@Override
				public void receivedResponse(
						String response,		//the HTML asset
						String callbackContext,		//the command context in return
						Exception error				//errors
						) {
					if(error == null) {
						curUnit.isReady = true;
						loading = false;
						if (response != null) {
							loadAssetResponse(response.toString(), assetId);
						}
					}
					connection = null;
				}
			}, String.format(RS_ADHOST_URL+
					"?assetId=%s&partnerId=%s&assetType=%d&displayScale=%f", 
					assetId, partnerId, assetType, density));
		} else if(provider == 0){
			connection.asyncPostWithImageAssetData(null, 
					new URLImageAssetConnectionWrapperListener() {
				@Override
				public void receivedResponse(
						Drawable response,		//the Drawable
						String callbackContext,		//the command context in return
						Exception error				//errors
						) {
					if(error == null) {
						curUnit.isReady = true;
						loading = false;
						if (response != null) {
							loadImageAssetResponse(response, assetId);
							
						}
					}
					
					connection = null;
					
				}
			}, String.format(RS_ADHOST_URL+
					"?assetId=%s&partnerId=%s&assetType=%d&displayScale=%f", 
					assetId, partnerId, assetType, density));
		}
		}
		connection = null;
	}
	
	/**
	 * Expects a DisplayMetrics density constant, which loadAsset compares against.
	 */
	public void setDisplayDensityForAssetRetrieval(int theDensity){
		displayDensity = theDensity;
	} 
	
	/**
	 * Unlike setValueForGlobalStateKey, this records no state events; it then asks the active view
	 * to re-run handleSponsorRotation with its current orientation.
	 */
	public void clearGlobalState() {
		globalState.clear();
		if(activeHostView != null) {
			activeHostView.handleSponsorRotation(activeHostView.orientation);
		}
	}
	
	/**
	 * An empty value removes the key, and both removals and updates go into the state-event table.
	 * A null key is ignored. Needs sqlHelper from setCurrentActivity.
	 */
	public void setValueForGlobalStateKey(String value, String key) {
		if (key!=null) {
			if("".equals(value)){
				globalState.remove(key);
				recordStateEvent(null,key,value);
			} else {
				globalState.put(key, value);
				recordStateEvent(null,key,value);
			}
			if(activeHostView != null) {
				activeHostView.handleSponsorRotation(activeHostView.orientation);
			}
		}
	}

	/**
	 * Stores the event with the session id in milliseconds and the offset from session start in
	 * milliseconds. For a session at 1000 s and an event at 1000500 ms, sessionId is 1000000 and
	 * the stamp is 500. The activity's hashCode identifies the host, or 0 when there is none.
	 */
	public void recordStateEvent(Activity activity, String key, String value) {
		Date useDate = new Date();
		long stamp = useDate.getTime();
		long sessionId = 1000*sessionStart;
		stamp = stamp - sessionId;
		long realStamp = stamp;
		Integer activityIdentifier = 0;
		if(activity != null) activityIdentifier = activity.hashCode();
		sqlHelper.open();
		sqlHelper.recordStateEvent(sessionId, realStamp, activityIdentifier, key, value);
		sqlHelper.close();
	}
	
	/**
	 * Copies the stored count for this unit id into totalDisplayCount. If several rows match, the
	 * last one wins; with no row, the count is unchanged.
	 */
	public void updateStatsForUnit(RSAdUnit unit) {
		unitStatsSqlHelper.open();

		Cursor newCursor = unitStatsSqlHelper.updateStatsForUnits(unit);

		if (newCursor.moveToFirst()) {

			// Get the field values
			int uIdColumn = newCursor.getColumnIndexOrThrow("unit_id");
			int uCColumn = newCursor.getColumnIndexOrThrow("unit_count");

			do {
				int uId = newCursor.getInt(uIdColumn);
				int uC = newCursor.getInt(uCColumn);

				if(uId == unit.unitId) {
					unit.totalDisplayCount = uC;
				}

			} while (newCursor.moveToNext());
		}
		newCursor.deactivate();
		unitStatsSqlHelper.close();
	}
	
	/**
	 * Callers pass asset ids here. Returns the last matching html_asset row, or an empty string
	 * when there is none, which setSponsorListArray treats as a miss.
	 */
	public String retrieveHTMLAssetForUnitId(int unitId) {
		String asset = "";

		assetCacheHelper.open();

		Cursor newCursor = assetCacheHelper.getHTMLAssetForUnitId(unitId);

		if (newCursor.moveToFirst()) {
			do {		

				asset = newCursor.getString(
						newCursor.getColumnIndexOrThrow("html_asset"));

			} while (newCursor.moveToNext());

		}
		newCursor.deactivate();
		assetCacheHelper.close();
		return asset;
	}
	
	/**
	 * With rows, decodes the last binary_asset blob, or gives null when that blob is null; with no
	 * rows, the result is whatever Drawable.createFromPath("") yields.
	 */
	public Drawable retrieveDrawableAssetForUnitId(int unitId) {
		byte[] asset;
		Drawable drawable = Drawable.createFromPath("");
		
		assetCacheHelper.open();

		Cursor newCursor = assetCacheHelper.getBinaryAssetForUnitId(unitId);

		if (newCursor.moveToFirst()) {
			do {		

				asset = newCursor.getBlob(newCursor.getColumnIndexOrThrow("binary_asset"));

			} while (newCursor.moveToNext());
			
			if(asset != null){
				drawable = Drawable.createFromStream(new ByteArrayInputStream(asset), "drawable");
			}
			else{
				drawable = null;
			}

		}
		newCursor.deactivate();
		assetCacheHelper.close();
		return drawable;
	}
	
	/**
	 * Called from loadAssetResponse with the asset id as the key; the image handler uses the
	 * binary variant below the same way.
	 */
	public void insertHTMLAssetForUnitId(String htmlAsset, int unitId) {

		assetCacheHelper.open();
		assetCacheHelper.addHTMLAssetForUnitId(htmlAsset, unitId);

		assetCacheHelper.close();
	}
	
	public void insertBinaryAssetForUnitId(byte[] binaryAsset, int unitId) {

		assetCacheHelper.open();
		assetCacheHelper.addBinaryAssetForUnitId(binaryAsset, unitId);

		assetCacheHelper.close();
	}

	/**
	 * Post stats in batch mode.  
	 */
	private void postStateData() {
		// Reads every stored state event into a JSON array, posts it, and after a reply without
		// error passes the number sent to deleteStateEvents. Nothing is posted while
		// statsConnection is busy, and the events then stay stored for a later round.
		sqlHelper.open();

		Cursor newCursor = sqlHelper.fetchAllStateEvents();

		JSONArray statsArray = new JSONArray();


		if (newCursor.moveToFirst()) {

			// Get the field values
			int sessionIdColumn = newCursor.getColumnIndexOrThrow("sessionId");
			int eventTsColumn = newCursor.getColumnIndexOrThrow("eventTs");
			int hostViewColumn = newCursor.getColumnIndexOrThrow("hostView");
			int keyColumn = newCursor.getColumnIndexOrThrow("key");
			int valueColumn = newCursor.getColumnIndexOrThrow("value");

			do {
				long sessionId = newCursor.getLong(sessionIdColumn);
				long eventTs = newCursor.getLong(eventTsColumn);
				long hostView = newCursor.getLong(hostViewColumn);
				String key = newCursor.getString(keyColumn); 
				String value = newCursor.getString(valueColumn); 
			
				JSONObject statsList = new JSONObject();
				try {
					statsList.put("SessionId", sessionId);
					statsList.put("EventTS",eventTs);
					statsList.put("HostView",hostView);
					statsList.put("Key",key);
					statsList.put("Value",value);
					
					statsArray.put(statsList);

				} catch (JSONException e) {
					e.printStackTrace();
				}
			} while (newCursor.moveToNext());
		}

		newCursor.deactivate();
		sqlHelper.close();
		// Counted before the post, so the delete after the reply uses the number actually sent.
		final int sentEvents = statsArray.length();
		
		if(statsConnection == null) {
			statsConnection = URLConnectionWrapper.initializeInterfaceWithContext(currentContext);
			statsConnection.asyncPOSTWithArray(statsArray, new URLConnectionWrapperListener() {
				@Override
				public void receivedResponse(
						JSONObject myJSONObject,	//the server's reply
						String callbackContext,		//the command context in return
						Exception error				//errors
						) {
					statsConnection = null;
					
					//Delete the stats that were sent
					if(error == null) {
						sqlHelper.open();
						sqlHelper.deleteStateEvents(sentEvents);
						sqlHelper.close();
					}
				}
			}, String.format(RS_ADHOST_URL+"?partnerId=%s&did=%s&action=post_State", partnerId, udid, statsArray));
		}

	}
	
	public void shutdown() {
	}
	
	/**
	 * Notification that we got a configuration response from remote or from the cache.
	 * 
	 * @param myJSONObject The configuration.
	 * @param callbackContext "Cached" if this came from the cache.
	 * @param mainContext The context used for the cached configuration.
	 */
	public void configurationResponse (
			JSONObject myJSONObject,	//the configuration
			String callbackContext,		//the command context in return
			Context mainContext	
			) {

		// The configuration is cached before use; a null object also reaches setCachedConfig,
		// which then removes the stored one.
		setCachedConfig(myJSONObject, mainContext);

		if(myJSONObject instanceof JSONObject) {
			if(getDebugLoggingEnabled()) {
				// == compares references; the "Cached" literal passed by loadConfiguration is the
				// same interned string, so cached loads are logged as such.
				if(callbackContext == "Cached") {
					Log.d("AcmeAdsAdPlatform: Loaded configuration from cache", myJSONObject.toString());
				} else {
					Log.d("AcmeAdsAdPlatform: Received command response string: ", myJSONObject.toString());
				}
			}
			
			JSONArray sponsorList = myJSONObject.optJSONArray("SponsorUnits");
			
			this.setSponsorListArray(sponsorList);
		
			JSONArray stateMap;
			// Global state entries are applied first, then the defaults. Both go through
			// setValueForGlobalStateKey, so a default with the same key overwrites the earlier
			// value, and each entry is recorded and re-rotates the active view.
			if(myJSONObject.opt("GlobalState") != null){	//if state is different then set	
				stateMap = ((JSONArray)myJSONObject.opt("GlobalState"));				

				for(int i = 0; i < stateMap.length(); i ++){
					JSONArray dictionaryKeys = stateMap.optJSONObject(i).names();
					for(int j = 0; j < dictionaryKeys.length(); j ++){
						if(dictionaryKeys.optString(j) != null){
							String key = dictionaryKeys.optString(j);
							String value = stateMap.optJSONObject(i).optString(dictionaryKeys.optString(j));
							setValueForGlobalStateKey(value, key);
						}
					}
				}
			}

			if(myJSONObject.opt("GlobalStateDefault") != null){	//if state is different then set	
				stateMap = ((JSONArray)myJSONObject.opt("GlobalStateDefault"));

				for(int i = 0; i < stateMap.length(); i ++){
					JSONArray dictionaryKeys = stateMap.optJSONObject(i).names();
					for(int j = 0; j < dictionaryKeys.length(); j ++){
						if(dictionaryKeys.optString(j) != null){
							String key = dictionaryKeys.optString(j);
							String value = stateMap.optJSONObject(i).optString(dictionaryKeys.optString(j));
							setValueForGlobalStateKey(value, key);
						}
					}
				}
			}
			
			// The ad ids are read from the global state after this configuration's
			// state lists are applied.
			if(globalRSAdControl().globalState.containsKey("AdMobId")) {
				adMobId = globalRSAdControl().globalState.get("AdMobId");
			}
			if(globalRSAdControl().globalState.containsKey("MillennialId")) {
				millennialId = globalRSAdControl().globalState.get("MillennialId");
			}
		}
	}
	
	/**
	 * New call for binary data.
	 * 
	 * @param response The binary response from remote.
	 * @param callbackContext The command context.
	 */
	public void binaryConfigurationResponse(
			InputStream response,		//The unit binary
			String callbackContext	

			) {
		this.setSponsorListData(response);
	}
	
	/**
	 * Load near-raw configuration data from the cache or from remote.  This should result in the quick load of all
	 * our units, the creation of appropriate stats, and the rapid setup of the control queue.
	 * 
	 * @param mainContext The context used for preferences and the connection.
	 */
	public void loadConfiguration(final Context mainContext) {
		// Runs only until initialized. A cached configuration with more than one top-level key is
		// applied at once. Otherwise a GetConfig request is posted and its reply applied, and
		// initialization is marked only when the reply has no error.
		Calendar cal = Calendar.getInstance();
		// Integer division drops the minutes: a raw offset of 19800000 ms gives 19800000/1000/3600
		// = 5, so a +5:30 zone reports 5.0.
		double tzoffset = cal.getTimeZone().getRawOffset()/1000/3600; //get the time zone in hours
			
		if(!getInitialized()){
			JSONObject cachedConfig = getCachedConfig(mainContext);
			if(cachedConfig.length() > 1) {
				configurationResponse(cachedConfig, "Cached", mainContext);
				globalRSAdControl().setInitialized(true);
			} else {
				JSONObject configLoad = new JSONObject();
				
				try {
					configLoad.put("Action","GetConfig");
					configLoad.put("PartnerId",partnerId);
					configLoad.put("SessionId",Long.toString(sessionStart));
					configLoad.put("DevId",udid);
					configLoad.put("SystemVersion","Android SDK "+Build.VERSION.SDK_INT);
					configLoad.put("AppVersion",mainContext.getPackageManager().getPackageInfo(mainContext.getPackageName().toString(), 0));
					configLoad.put("AppIdentifier",mainContext.getPackageName());
					configLoad.put("HWVersion",Build.DEVICE+"("+Build.MODEL+")");
					configLoad.put("TZOffset",tzoffset);
					// Widths under 1024 px send idiom 100 and wider ones send 200; for example, a
					// display 1080 px wide reports 200.
					if(getDeviceWidth() < 1024) {
						configLoad.put("InterfaceIdiom","100");
					} else {
						configLoad.put("InterfaceIdiom","200");
					}
					configLoad.put("AdMobAvailable",1);
					configLoad.put("MMAvailable",1);
					configLoad.put("RSAdVersion",RS_ADHOST_VERSION);
					if(globalState != null)
						configLoad.put("GlobalState",globalState);
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				
				// Only one configuration request runs at a time, and loading stays true until a
				// reply without error arrives.
				if (connection == null) {
					connection = URLConnectionWrapper
							.initializeInterfaceWithContext(mainContext);
					connection.asyncPOSTWithData(configLoad,
							new URLConnectionWrapperListener() {
								@Override
								public void receivedResponse(JSONObject response, // the JSON
																					// object
										String callbackContext, // the command
																// context in return
										Exception error // errors
								) {
									// On error the controller stays uninitialized, so the next
									// loadConfiguration call tries again.
									if (error == null) {
										_globalSponsorControl.loading = false;
										
										connection = null;
										
										configurationResponse(response, callbackContext, mainContext);
										_globalSponsorControl.setInitialized(true);
									}
									
									connection = null;
									
									
								}
							}, String.format(RS_ADHOST_URL+"?partnerId=%s&sessionId=%d",
									partnerId, (int)sessionStart));
					loading = true;
				}
			
			}
		}
	}
	public void setApplicationHeight(int h) {
		Log.d("AcmeAds: ", "contentView height is " + Integer.toString(h));
		applicationHeight = h;
	}
	
	public String getApplicationHeight(){
		return Integer.toString(applicationHeight);
	}
	
	/**
	 * Finds a resource id by reflection on the app's generated R class. Each nested class name is
	 * split at $, the part after it is compared with className (e.g. "drawable"), and the static
	 * field name is read. Returns 0 when the class or field is missing; the exception is only
	 * printed.
	 */
	public static int getResourceIdByName(String packageName, String className, String name) {
		Class r = null;
		int id = 0;
		try {
			r = Class.forName(packageName + ".R");

			Class[] classes = r.getClasses();
			Class desireClass = null;

			for (int i = 0; i < classes.length; ++i) {
				
				String tempClass;
				String tempSubIndexClass = classes[i].getName();

				String[] nameParts = tempSubIndexClass.split("\\$");
				
				tempClass = nameParts[1];
				

				if (tempClass.equals(className)) {
					desireClass = classes[i];
					break;
				}
			}

			if (desireClass != null)
				id = desireClass.getField(name).getInt(desireClass);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		}

		return id;
	}

	/**
	 * Posts a batch of stats under action post_<statsClass>. On any reply, with or without error,
	 * it then posts the stored state events and tells RSStatsHandler that posting finished.
	 * Returns true even when a busy statsConnection means nothing was sent; isPostingStatsData is
	 * not cleared in this class.
	 */
	public boolean postStatsData(JSONArray jsonArray, String statsClass) {
		isPostingStatsData = true;
		
		if(statsConnection == null) {
			statsConnection = URLConnectionWrapper.initializeInterfaceWithContext(currentContext);
			statsConnection.asyncPOSTWithArray(jsonArray, new URLConnectionWrapperListener() {
				@Override
				public void receivedResponse(
						JSONObject myJSONObject,	//the server's reply
						String callbackContext,		//the command context in return
						Exception error				//errors
						) {
					statsConnection = null;

					postStateData();
					RSStatsHandler.finishedPostingStats();
				}
			}, String.format(RS_ADHOST_URL+"?partnerId=%s&did=%s&action=post_%s", partnerId, udid, statsClass));
		}
		return true;
	}
	
	/**
	 * Returns every ready unit of the given type in random order, with heavier units more likely
	 * to come first. Each round draws pick in [0, remaining weight), walks the remaining units
	 * from the end summing weights, and takes the first whose running sum reaches pick. With the
	 * list A=1 then B=3: pick 2.5 takes B at sum 3, and pick 3.5 takes A at sum 4. With zero total
	 * weight, units come out from the end of the list.
	 */
	private ArrayList<RSAdUnit> randomWeightedObjects(int unitType) {
		ArrayList<RSAdUnit> sourceObjects = new ArrayList<RSAdUnit>();
		ArrayList<RSAdUnit> objects = new ArrayList<RSAdUnit>();
		double totalWeight = 0.0;
	
		int i =0;
		for(RSAdUnit unit : readyUnits) {
			if(unit.unitType == unitType) {
				sourceObjects.add(unit);

				if(adminDebuggable == true){
	            	Log.d("@#$% - AdPlatform Debug: randomWeightedObjects", "Random Unit - id: "+ unit.unitId +", includeLists: " + unit.inclusiveValueLists.toString());
	            }
				
				totalWeight += unit.weight;
				i++;
			}
		}
		//pick units one at a time, weighted by their remaining share of the total weight
		for(; i> 0; i--) {
			double value = 0.0;
			double pick = generator.nextDouble() * totalWeight;
			for(int r = sourceObjects.size()-1;r>=0;r--) {
				RSAdUnit candidate = sourceObjects.get(r);
							value += candidate.weight;
							if(value >= pick) {
								objects.add(candidate);
								sourceObjects.remove(r);
								totalWeight -= candidate.weight;
								break;
							}
			}
		}
		return objects;
	}
	
	/**
	 * Blocks all units for the given milliseconds from now; 30000 after a dismissal keeps
	 * adHostWithOrientationAndWantsUnit refusing for 30 s.
	 */
	public void setApplicabilityTimestampAfterAdDismissal( long additionalTimeInMillis ){
		Calendar cal = new GregorianCalendar();
		long currentTime = cal.getTimeInMillis();
	
		nextApplicableTime = currentTime + additionalTimeInMillis;
	}
	
	/**
	 * Drops both connection references, so the next request can start a new one, along with the
	 * stored context.
	 */
	public void cleanup() {
		connection = null;
		statsConnection = null;
		currentContext = null;
	}

}
