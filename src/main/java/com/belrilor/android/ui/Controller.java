package com.belrilor.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AsyncPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.belrilor.android.history.LastViewedScreenHistoryManager;
import com.belrilor.android.install.AccountActivity;
import com.belrilor.android.install.FreeResourcesActivity;
import com.belrilor.android.install.NewResourcesActivity;
import com.belrilor.android.install.UpdateManager;
import com.belrilor.android.install.UpdateResourcesActivity;
import com.belrilor.android.ui.branding.AndroidElementFactory;
import com.belrilor.android.ui.branding.LegalPolicyPopupDialog;
import com.belrilor.android.ui.branding.PanelController;
import com.belrilor.android.ui.home.ImageListItem;
import com.belrilor.mdp.art.ArtInArtReference;
import com.belrilor.mdp.art.ColorScheme;
import com.belrilor.mdp.art.DataSource;
import com.belrilor.mdp.art.Index;
import com.belrilor.mdp.art.LinkMatch;
import com.belrilor.mdp.art.Notification;
import com.belrilor.mdp.art.NotificationManager;
import com.belrilor.mdp.art.Reference;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TitleManager;
import com.belrilor.mdp.art.Toc;
import com.belrilor.mdp.art.TocEntry;
import com.belrilor.mdp.art.Topic;
import com.belrilor.mdp.art.Version;
import com.belrilor.mdp.history.BackstackManager;
import com.belrilor.mdp.history.BookmarkManager;
import com.belrilor.mdp.history.HistoryEntry;
import com.belrilor.mdp.history.HistoryManager;
import com.belrilor.mdp.install.DownloadGroup;
import com.belrilor.mdp.install.DownloadInfo;
import com.belrilor.mdp.install.DownloadItem;
import com.belrilor.mdp.install.FreeUpdateClient;
import com.belrilor.mdp.install.MDetailRedirectRequest;
import com.belrilor.mdp.install.MDetailRequestListener;
import com.belrilor.mdp.install.MedAlertUpdateClient;
import com.belrilor.mdp.install.ProductCheck;
import com.belrilor.mdp.install.ProductUpdateClient;
import com.belrilor.mdp.medalerts.MedAlertItem;
import com.belrilor.mdp.medalerts.NativeMedAlertManager;
import com.belrilor.mdp.security.ProductInfo;
import com.belrilor.mdp.security.SerialNumber;
import com.belrilor.mdp.ui.AbstractController;
import com.belrilor.mdp.ui.AbstractDrmManager;
import com.belrilor.mdp.ui.AttachmentDetails;
import com.belrilor.mdp.ui.branding.ColorContext;
import com.belrilor.mdp.ui.branding.PanelElement;
import com.belrilor.mdp.util.ApplicationState;
import com.belrilor.mdp.util.SharedTimer;
import com.belrilor.mdp.util.TypeConversions;
import com.elrevio.AdPlatform.RSAdControl;
import com.elrevio.AdPlatform.RSAdHostView;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/*    **********************************************************    */
public final class Controller extends AbstractController implements
    ExtraKeys
{

  // Intent extra field names...
  public static String        KEY_BRANDING              = "/Controller/Branding";
  public static String        KEY_BRANDING_TITLE        = "/Controller/BrandingTitle";
  public static String        KEY_BRANDING_TOPICURL     = "/Controller/BrandingTopicUrl";
  public static String        KEY_REMEDY_PARTNERID      = "/Controller/PartnerId";
  public static String        VIEW_NAME                 = "ViewName";
  public static String        VIEW_TYPE                 = "ViewType";
  public static String        DOCUMENT_ID               = "DocumentId";

  // Remedy View Names...
  public static String        TOOLS_SCREEN_VIEW_NAME               = "Tools";
  public static String        MEDALERT_SCREEN_VIEW_NAME            = "MedAlert";
  public static String        NEW_RESOURCE_SCREEN_VIEW_NAME        = "NewResource";
  public static String        UPDATE_SCREEN_VIEW_NAME              = "Updates";
  public static String        UNIVERSE_SCREEN_VIEW_NAME            = "Store";
  public static String        FEEDBACK_SCREEN_VIEW_NAME            = "Feedback";
  public static String        UPDATE_RESOURCE_SCREEN_VIEW_NAME     = "UpdateResource";
  public static String        FREE_RESOURCE_SCREEN_VIEW_NAME       = "FreeResource";
  public static String        ACCOUNT_SCREEN_VIEW_NAME             = "Account";
  public static String        ABOUT_SCREEN_VIEW_NAME               = "About";
  public static String        BOOKMARK_SCREEN_VIEW_NAME            = "Bookmarks";
  public static String        HISTORY_SCREEN_VIEW_NAME             = "History";
  public static String        HOME_SCREEN_VIEW_NAME                = "Home";
  public static String        TOPIC_SCREEN_VIEW_NAME               = "";
  public static String        TOC_SCREEN_VIEW_NAME = "";
  public static String        FORM_SCREEN_VIEW_NAME = "";
  public static String        SMART_SEARCH_SCREEN_VIEW_NAME = "";
  public static String        RELEASE_NOTES_SCREEN_VIEW_NAME       = "ReleaseNotes";
  public static String TAB_UNIVERSE_SCREEN_VIEW_NAME       = "TabUniverse";
  
  // Remedy View Type...
  public static String        INDEX_VIEW_TYPE               = "Index";
  public static String        CHECK_INDEX_VIEW_TYPE         = "CheckBoxIndex";
  public static String        MAP_INDEX_VIEW_TYPE           = "InteractionAnalyzer";
  public static String        TOC_VIEW_TYPE                 = "TOC";
  public static String        SMART_SEARCH_VIEW_TYPE        = "SmartSearch";
  public static String        TOPIC_SCREEN_VIEW_TYPE        = "Topic";
  /**
   * Form and topic screens share the view type value "Topic", so comparing view types alone cannot
   * tell the two apart.
   */
  public static String        FORM_SCREEN_VIEW_TYPE         = "Topic";
  public static String        MAP_DRUG_VIEW_TYPE            = "InteractionPillView";
  public static String        MAP_DRUG_SUMMARY_VIEW_TYPE    = "InteractionPillViewSummary";
  public static String        MAP_RESULT_VIEW_TYPE          = "InteractionResult";
  public static String        CHECKBOX_RESULT_VIEW_TYPE     = "CheckBoxResult";

  

  // Preference key prefixes...
  public static final String  PREFIX_DELETED          = "/TitleScreen/Deleted/";
  public static final String  PREFIX_UNINSTALL_DOC    = "/Controller/Uninstall/";
  /**
   * Key segment under PREFIX_PRODVARS: every non-empty global string stored below
   * PREFIX_PRODVARS/GLOBAL_VARS/ is copied into the ad control's global state by
   * setRemedyAdsGlobalValue.
   */
  private static final String GLOBAL_VARS             = "K000";

  // Preference keys...
  public static final String  KEY_NOURLCONF = "noExternalUrlConfirmation";
  /**
   * Per-title int read by getInitialIndexPosition and copied into the launch bundle as "ordinal"
   * when present.
   */
  public static final String  KEY_LASTPOSITION        = "lastPosition";
  /**
   * Per-title ordinal of the last index shown; showToc and showTocLevel store -1, which
   * getInitialIndexPosition maps back to the TOC slot (the index count).
   */
  public static final String  KEY_LASTINDEX           = "lastIndex";
  /**
   * Per-title section ordinal that getInitialSectionOrdinal passes to Reference.getSection; 0 is
   * used when absent.
   */
  public static final String  KEY_LASTSECTION         = "lastSection";
  /**
   * Holds the wallpaper's resource name, not its numeric id; getWallPaperResId resolves it with
   * Resources.getIdentifier.
   */
  public static final String  KEY_WALLPAPER           = "wallpaper";
  public static final String  KEY_FAVORITES           = "favourites";
  /**
   * Last date, formatted yyyy/MM/dd, on which showIndex checked for a daily topic, so the daily
   * topic is offered at most once per calendar day.
   */
  public static final String  KEY_TODAY               = "today";
  /**
   * Seeded to 2 by loadOptions when missing.
   */
  public static final String  KEY_PRECISION           = "calcPrecision";
  public static final String  KEY_UNIT                = "calcUnit";
  /**
   * Set to "done" once the licence has been accepted; setSyscapeEulaDisplayed(false) removes it
   * again.
   */
  public static final String  KEY_EULA = "eula";
  /**
   * initialize seeds this to true on first run only, so a stored false survives restarts.
   */
  public static final String  KEY_USERINFO            = "userInfo";
  /**
   * Seeded to 16 by loadOptions when missing.
   */
  public static final String  KEY_FONTSIZE            = "fontSize";
  public static String        KEY_HELPINTRODONE       = "/Help/IntroDone";
  public static String        KEY_VOUCHERPRODUCTDOWNLOAD = "/Controller/VoucherDownload";
  public static final String  KEY_FAVORITES_INIT_DONE = "favouritesInitDone";
  /**
   * loadOptions seeds this key by repeating the same literal text, so both places must change
   * together.
   */
  public static final String  KEY_SCALE_IMAGES_TO_FIT = "/Controller/ScaleImagesToFit";
  public static final String  KEY_SHOW_MEDALERT_PREVIEW = "showMedAlertPreview";
  /**
   * Decided once by handleAppRatingDialogCriteria: false when the user was already registered,
   * true otherwise.
   */
  public static final String KEY_APP_DISPLAY_RATING_DIALOG = "displayratingdialog";
  /**
   * Millisecond timestamp from which the 14-day wait before the rating dialog is measured.
   */
  public static final String KEY_FIRST_APP_LAUNCHED_TIME_BEFORE_RATING_DIALOG = "appLaunchedTimeBeforeRating";
  /**
   * Counts registered launches toward the rating dialog; the dialog needs at least 5.
   */
  public static final String KEY_APP_USED_COUNT = "appUsedCount";
	/**
	 * Millisecond timestamp compared by canDisplayUpdateReaderDialog, which requires more than two
	 * days since this value; a missing key is seeded as 0.
	 */
	public static final String KEY_LAST_UPDATE_READER_DIALOG_INTERVAL = "updatereaderdialoginterval";
  
  /**
   * Fallback used whenever the stored wallpaper name is blank or does not resolve to a positive
   * resource id.
   */
  public static final int     DEFAULT_WALLPAPER       = R.drawable.wallpaper_belrilor;

  public static final String  TOPICVIEW_SHOW_ACTION_ICONS                         = "showActionIcons";
  /**
   * getAllAppsViewPreference returns 0 by default and turns any negative stored value into 1.
   */
  public static final String KEY_ALL_APPS_VIEW_PREF = "allAppsViewPref";


  // CardioSource resource and its home panel
  public static final String  CARDIOSOURCE_DOC_ID                                 = "K3WADATA";
  public static final String  CARDIOSOURCE_HOME_PANEL_URL                         = "panel/homepanel.htm";

  // Request code for the sound recorder activity
  private static final int    ACTIVITY_RECORD_SOUND = 1;

  // Enables/disables debug logging...
 private static final boolean DBG =
   false;
  /**
   * Every debug switch below copies DBG, so changing DBG toggles them all; as compile-time
   * constants, code guarded by them is dropped when false.
   */
  public static final boolean CONTROLLER_DBG =
    DBG;
  public static final boolean TOPIC_DBG =
    DBG;
  public static final boolean HOME_DBG =
    DBG;
  public static final boolean FAV_DBG =
    DBG;
  public static final boolean LAUNCHER_DBG =
    DBG;
  public static final boolean BROWSERVIEW_DBG =
    DBG;
  public static final boolean INDEX_DBG =
    DBG;
  public static final boolean SEARCH_DBG =
    DBG;
  public static final boolean SETTINGS_DBG =
    DBG;
  public static final boolean WEBCONNECTOR_DBG =
    DBG;

  public static final String LOG_TAG = "Controller";
  /**
   * The single shared instance, created lazily by installRuntime or getController; the constructor
   * is private so no other instance can be made.
   */
  private static Controller   controller;
  /**
   * Set only by installRuntime when given an application; loadOptions, the wallpaper methods and
   * isInternetConnectionAvailable dereference it, so installRuntime must run with a non-null
   * application before initialize.
   */
  private Context             artApplicationContext; 
  /**
   * Prepares this class to be called.
   */
  public static void installRuntime(ArtApplication artApplication)
  {
    // Only the first call creates the instance; later calls, even with another application, leave
    // the stored context unchanged.
    if (controller == null)
    {
      controller = new Controller();
      if ( artApplication != null )
        controller.artApplicationContext = artApplication.getApplicationContext();
    }
  }

  /**
   * If this runs before installRuntime, the instance is created without an application context,
   * and a later installRuntime call will not attach one because controller is already set.
   */
  public static Controller getController()
  {
    if (controller == null)
      controller = new Controller();

    return controller;
  }
  /**
   * Becomes true only when dismissSplash actually finishes the splash activity; reset to false
   * while it is still waiting for one.
   */
  private boolean             isSplashDone;
  private TitleManager        titleManager;
  private DrmManager          drmManager;
  private NotificationManager notificationManager;
  /**
   * Registered by setSplashActivity; dismissSplash polls until this is non-null before finishing
   * it.
   */
  private Activity            splashActivity;
  private TitleActivityGroup  titleActivity;
  private HomeActivity        homeActivity;
  /**
   * First choice in getActiveActivity, ahead of the title group and the home activity.
   */
  private Activity            activeActivity;
  /**
   * Title currently open; whenever it is replaced, the previous one is handed to
   * titleManager.releaseTitle first, except in setHomeActivity, which just drops it.
   */
  private Title               activeTitle;
  private ApplicationStateImpl applicationState;
  private AsyncPlayer         asyncPlayer;
  private TopicPopupActivity  topicPopupActivity;
  /**
   * Stored by showReference just before a popup topic is shown, so the popup can create history
   * entries through the caller's producer.
   */
  private HistoryProducer     popupHistoryProducer;
  private BackstackManager    backstackManager;
  private HistoryManager      historyManager;
  private VoucherManager voucherManager;
  private boolean isVoucher = false;
  private boolean isVoucherSplash = false;
  private BookmarkManager     bookmarkManager;
  /**
   * Decode options shared by the wallpaper and splash decoders and created by whichever runs
   * first; its mCancel flag decides whether a decoded bitmap is kept.
   */
  private BitmapFactory.Options mOptions;
  private Bitmap mWallpaperBitmap;
  private Bitmap mSplashBitmap;

  private NativeMedAlertManager medAlertManager;
  private MedAlertItem currentMedAlertItem;
  private  boolean isInitialized = false;
  /**
   * Document ids that checkReaderMode treats as free even when DRM-protected; filled once by
   * populateFreeResources.
   */
  private Vector<String> freeResources;

  /**
   * Set when the user agrees to re-download a title reported as corrupted in showTitle.
   */
  private String currentDocID;
  private UpdateManager updateManager;
  /**
   * Constructor
   */
  private Controller()
  {
  }
  /**
   * Initializes the controller. This method allocates a
   * <code>TitleManager</code>, an <code>ApplicationState</code>, a
   * <code>HistoryManager</code>, and a <code>BookmarkManager</code>
   */
  private ContentResolver    contentResolver;
  /**
   * Maps a lowercase extension, including its leading dot, to a MIME type; filled by initialize,
   * and mapToMime returns null before that.
   */
  private Map<String,String> mimeMapping;
  
  /**
   * synchronized makes concurrent first calls run the setup once; the lock is reentrant, so lazy
   * getters that call initialize from inside this method re-enter it, and the null checks keep
   * already created managers from being replaced.
   */
  public synchronized void initialize()
  {
    if (!isInitialized )
    {
      if (applicationState == null)
      {
        applicationState = new ApplicationStateImpl();
        // State is loaded before anything else because loadOptions and the key checks below read
        // it and only fill keys that are missing.
        applicationState.load();
      }
        
      if (updateManager == null)
        updateManager = new UpdateManager(this);
      
      if (titleManager == null)
      {
        titleManager = TitleManager.getInstance();
      }
      if (drmManager == null)
        drmManager = new DrmManager(this);
  
      if (backstackManager == null)
        backstackManager = new BackstackManager(this);
  
      if (historyManager == null)
        historyManager = new HistoryManager(this);
  
      if (bookmarkManager == null)
        bookmarkManager = new BookmarkManager(this);
      
      if ( medAlertManager == null)
        medAlertManager = NativeMedAlertManager.getInstance((Controller)this);
      
      if (lastViewedScreenHistoryManager == null)
        lastViewedScreenHistoryManager = new LastViewedScreenHistoryManager( controller );
 
      // History and bookmarks load here, and the backstack does not; setPersonalityPanelElement
      // below saves and clears all three, then reloads history, backstack and bookmarks.
      historyManager.load();
      bookmarkManager.load();
  
      notificationManager = titleManager.getNotificationManager();
  
      // Controller needs to ensure the bookmark/history/backstack
      // managers get cleared if a package is unregistered
      titleManager.addPackageListener(bookmarkManager);
      titleManager.addPackageListener(historyManager);
      titleManager.addPackageListener(backstackManager);
      titleManager.addPackageListener(medAlertManager);
            
      // Must come after all managers exist, because the overridden setPersonalityPanelElement
      // saves, clears and reloads the history, bookmark and backstack managers.
      setPersonalityPanelElement(titleManager
                                 .getHomePanelElement(new AndroidElementFactory(
                                                                                PanelController
                                                                                .getPanelController())));
      updateManager.initializeClients();
      // Fills defaults only for keys that are missing, so values the user changed survive restarts
      // and reInitialize.
      loadOptions();
  
      // Keys include the leading dot because mapToMime looks up the substring from the last '.';
      // the lookup is case sensitive, so ".MP4" finds no type while ".mp4" gives video/mp4.
      mimeMapping = new HashMap<String,String>();
      mimeMapping.put(".3gp","video/3gpp");
      mimeMapping.put(".3gpp","video/3gpp");
      mimeMapping.put(".mp4","video/mp4");
      
      mimeMapping.put(".3g2","video/3gpp2");
      mimeMapping.put(".3gp2","video/3gpp2");
      mimeMapping.put(".asf","video/x-ms-asf");
      mimeMapping.put(".asx","video/x-ms-asf");
      
      mimeMapping.put(".avi","video/avi");
      mimeMapping.put(".dv","video/x-dv");
      mimeMapping.put(".m1v","video/mpeg");
      mimeMapping.put(".m2v","video/mpeg");
      
      mimeMapping.put(".mod","video/mpeg");
      mimeMapping.put(".mp2","video/mpeg");
      mimeMapping.put(".mp2v","video/mpeg");
      mimeMapping.put(".mpv2","video/mpeg");
      
      mimeMapping.put(".mpa","video/mpeg");
      mimeMapping.put(".mpe","video/mpeg");
      mimeMapping.put(".mpeg","video/mpeg");
      mimeMapping.put(".mpg","video/mpeg");
      
      mimeMapping.put(".m4v","video/x-m4v");
      mimeMapping.put(".mov","video/quicktime");
      mimeMapping.put(".movie","video/quicktime");
      mimeMapping.put(".mqv","video/quicktime");
      
      mimeMapping.put(".qt","video/quicktime");
      mimeMapping.put(".wm","video/x-ms-wm");
      mimeMapping.put(".wmv","video/x-ms-wmv");
      mimeMapping.put(".wmx","video/x-ms-wmx");
      
      mimeMapping.put(".wvx","video/x-ms-wvx");
      mimeMapping.put(".mp3","audio/mpeg");
      mimeMapping.put(".wav","audio/x-wav");
      mimeMapping.put(".pdf","application/pdf");
      
      populateFreeResources();
      // addClickedNodeEntry, getClickedNodeEntry and showTitle use this table, so they all require
      // initialize to have run.
      clickedNodesEntries = new Hashtable<String, String>();
      
      if ( !applicationState.containsGlobalKey(KEY_USERINFO) )
        applicationState.setGlobalBoolean(KEY_USERINFO, true );   
      
    }
    // Set after the block, so a run that throws partway leaves the flag false and the next call
    // retries the parts whose fields are still null.
    isInitialized = true;
  }
  
  /**
   * Rebuilds account-dependent state: it reloads the wallpaper and default options, ends and
   * clears the current update manager, clears email-me and notification queues, and then swaps in
   * a new UpdateManager. It is called from the ProductCheck worker thread in onAccountChanged,
   * which is why the med-alert widget refresh is posted to the UI thread.
   */
  @Override
  public void reInitialize()
  {
    initializeWallPaper();
    loadOptions();
    updateManager.endUpdate();
    updateManager.clearUpdates();
    titleManager.getEmailMeManager().clear();
    titleManager.getNotificationManager().clear();
    // The old manager was ended and cleared first, so no pending update carries over; HomeActivity
    // receives the new instance below.
    updateManager = new UpdateManager(this);
    
    Activity activity = getActiveActivity();
    // Both the posted refresh and setUpdateManager need the home activity; without an active
    // activity only the manager swap happens.
    if (activity != null && controller.getHomeActivity() != null )
    {
      activity.runOnUiThread( new Runnable() {   
        public void run() {
        getHomeActivity().getMedAlertWidgetView().reInitMedAlertView();
        getHomeActivity().getMedAlertWidgetView().displayUserValidationMessages();
        }
      });
    }
    if ( getHomeActivity() != null )
      getHomeActivity().setUpdateManager(updateManager);
    // Clears the fresh manager as well, so it starts with no queued updates.
    updateManager.clearUpdates();
   
  }
  
  /**
   * Fills the free list only on the first call; entries are only tested with contains, so their
   * order does not matter.
   */
  private void populateFreeResources()
  {    
    if ( freeResources == null )
    {
      freeResources = new Vector<String>();    
    // Tune Up Resources
    freeResources.add( "K2VFDATA" );    
    // Pocket MediQuick
    freeResources.add( "K2KQDATA" );
    // OB/GYN Ambulatory Clinical Procedures
    freeResources.add( "K3TUDATA" );
    // Current Concepts in Clinical Nutrition
    freeResources.add( "K3UODATA" );
    // Office-Based Clinical Procedures
    freeResources.add( "K3UPDATA" );
    // Pocket Status Asthmaticus
    freeResources.add( "K3UQDATA" );    
    // Current Practice Guidelines in Primary Care
    freeResources.add( "K3V2DATA" );
    // Clinical Manual of the Heart
    freeResources.add( "KCUSDATA" );    
    // MedicalKnowledge SelfTest - Cardiology
    freeResources.add( "KCUTDATA" );
    // MedicalKnowledge SelfTest - Endocrinology
    freeResources.add( "K3SDDATA" );    
    }
          
  }
  /*    **********************************************************    */ 
  public Context getArtApplicationContext()
  {
    return artApplicationContext;
  }
  /*    **********************************************************    */
  private void loadOptions()
  { 
    // Seeds defaults only for missing keys: update checks every 1 and 7 days and med alerts every
    // 4 hours as the key names state, plus server addresses and keys taken from string resources,
    // which requires artApplicationContext.
    if (!applicationState.containsGlobalKey( ProductUpdateClient.KEY_UPDATEDAYS ) )
      applicationState.setGlobalInt( ProductUpdateClient.KEY_UPDATEDAYS, 1 );
    
    if (!applicationState.containsGlobalKey( FreeUpdateClient.KEY_FREEUPDATEDAYS ) )
      applicationState.setGlobalInt( FreeUpdateClient.KEY_FREEUPDATEDAYS, 7 );
    
    
    if (!applicationState.containsGlobalKey( MedAlertUpdateClient.KEY_MEDALERTHOURS ) )
      applicationState.setGlobalInt( MedAlertUpdateClient.KEY_MEDALERTHOURS, 4 );

    if (!applicationState.containsGlobalKey( KEY_WEBSERVER ) )
    {
      applicationState.setGlobalString( KEY_WEBSERVER, artApplicationContext.getResources().getString(R.string.WEBServer) );
    }
    
    if (!applicationState.containsGlobalKey( KEY_ACCOUNT_SERVER ) )
    {
      applicationState.setGlobalString( KEY_ACCOUNT_SERVER, 
          artApplicationContext.getResources().getString(R.string.accountServer) );
    }
    
    if (!applicationState.containsGlobalKey( KEY_STAT_SERVER ) )
    {
      applicationState.setGlobalString( KEY_STAT_SERVER, artApplicationContext.getResources().getString(R.string.StatServer) );
    }
    
    if (!applicationState.containsGlobalKey( KEY_FONTSIZE ) )
      applicationState.setGlobalInt( KEY_FONTSIZE, 16 );
    
    if (!applicationState.containsGlobalKey( KEY_PRECISION ) )
      applicationState.setGlobalInt( KEY_PRECISION, 2 );
    
    if (!applicationState.containsGlobalKey( KEY_OTA_SERVER ) )
    {
      applicationState.setGlobalString( KEY_OTA_SERVER, artApplicationContext.getResources().getString(R.string.OTAServer) );
    }

    if (!applicationState.containsGlobalKey( KEY_READER ) )
      applicationState.setGlobalString( KEY_READER, artApplicationContext.getResources().getString(R.string.ReaderKey) );
    
    if (!applicationState.containsGlobalKey( KEY_EMAILPREFIX ) )
      applicationState.setGlobalString( KEY_EMAILPREFIX, artApplicationContext.getResources().getString(R.string.EmailPrefix) );
    
    // Set default values for Remedy Advertising Global State...
    if (!applicationState.containsGlobalKey( KEY_REMEDY_PARTNERID ) )
      applicationState.setGlobalString( KEY_REMEDY_PARTNERID, AD_PARTNER_ID );
    
    // Set default value for scaling images to fit the device...
     if (!applicationState.containsGlobalKey( "/Controller/ScaleImagesToFit" ) )
       applicationState.setGlobalBoolean( "/Controller/ScaleImagesToFit", true );    

  }
  /*    **********************************************************    */
  protected void initializeDuringSplash()
  {
    // Runs initialize and then schedules splash removal; dismissSplash keeps the splash visible
    // for at least 750 ms after setSplashActivity recorded its start.
    initialize();
    dismissSplash();
  }
  /**
   * Persists each store that exists; the null checks let this run safely before initialize has
   * created them.
   */
  public void saveState()
  {
    if (applicationState != null )
      applicationState.save();
    
    if ( historyManager != null )
      historyManager.save();
    
    if ( bookmarkManager != null )
      bookmarkManager.save();
    
    if ( notificationManager != null )
      notificationManager.save();
  }
  
  public void saveLastViewedScreenHistoryEntry( HistoryEntry entry )
  {
    // Both must be non-null; the entry is written to storage at once rather than waiting for
    // saveState.
    if ( lastViewedScreenHistoryManager != null && entry != null )
    {
      lastViewedScreenHistoryManager.setLastViewedHistoryEntry( entry );
      lastViewedScreenHistoryManager.save();
    }
  }
  
  /**
   * Time at which setSplashActivity registered the splash, used for the 750 ms minimum display.
   */
  private long splashStartTime;
  /**
   * Remove's the splash screen. This is a no-op if the splash screen has
   * already been dismissed.
   */
  protected void dismissSplash()
  {
    // Polls every 100 ms on the timer until a splash activity is registered, then waits out the
    // rest of its minimum time; each retry runs on the timer's thread, not the UI thread.
    if (splashActivity == null)
    {
      isSplashDone = false;
      timer.schedule(new TimerTask()
      {
        public void run()
        {
          dismissSplash();
        }
      }, 100);
    }
    else
    {
      // Example: splash registered at t=1000 and called at t=1300 gives a delay of 450 ms and a
      // reschedule; any call at t>=1750 finishes the splash.
      long delay = (splashStartTime + 750) - System.currentTimeMillis();
      if (delay > 0)
      {
        timer.schedule(new TimerTask()
        {
          public void run()
          {
            dismissSplash();
          }
        }, delay);
      }
      else
      {
        // The reference is dropped so later calls take the waiting branch instead of finishing the
        // same activity twice.
        splashActivity.finish();
        splashActivity = null;
        isSplashDone = true;
      }
    }
  }

  /*    **********************************************************    */
  public boolean hasSplashDisplayed()
  {
    return isSplashDone;
  }
  
  /*    **********************************************************    */
  public void setSplashDisplayed( boolean isDone ) 
  {
    isSplashDone = isDone;
  }
  /*    **********************************************************    */
  public void setHomeActivity(HomeActivity homeActivity)
  {
    // Returning home drops activeTitle without releasing it through the title manager, so the next
    // launch of any title runs the full activation in setActiveTitle, including branding messages.
    this.homeActivity = homeActivity;
    activeTitle = null;
    saveState();
  }
  /*    **********************************************************    */
  public HomeActivity getHomeActivity()
  {
    return homeActivity;
  }
  /*    **********************************************************    */
  public void setSplashActivity(Activity activity)
  {
    // The start time is recorded only for a real splash, so passing null leaves the previous time
    // in place.
    splashActivity = activity;
    if (activity != null)
      splashStartTime = System.currentTimeMillis();
  }
  /*    **********************************************************    */
  public void setTitleActivity(TitleActivityGroup activity)
  {
    titleActivity = activity;
  }
  /*    **********************************************************    */
  public TitleActivityGroup getTitleActivity()
  {
    return titleActivity;
  }
  /*    **********************************************************    */
  public void setActiveActivity(Activity activity)
  {
    // Every change of the active activity also runs the one-time reader-update dialog check.
    activeActivity = activity;
    
    handleUpdateReaderDialogDisplay();
  }
  /*    **********************************************************    */
  public Activity getActiveActivity()
  {
    // Returns the most specific screen available: explicit active activity, then the title group,
    // then home; null when none is registered.
    if ( activeActivity != null )
      return activeActivity;
    else if ( titleActivity != null )
      return titleActivity;
    else if (  homeActivity != null )
      return homeActivity;
    else
    {
      return null;
    }
  }
  public void setVoucherManager(VoucherManager voucherManager)
  {
    this.voucherManager = voucherManager;
  }
  public VoucherManager getVoucherManager()
  {
    return voucherManager;
  }
  
  public void setPopupHistoryProducer( HistoryProducer historyProducer )
  {
    popupHistoryProducer = historyProducer;
  }
  
  public HistoryProducer getPopupHistoryProducer()
  {
    return popupHistoryProducer;
  }
  /*    **********************************************************    */
  public UpdateManager getUpdateManager()
  {
    return updateManager;
  }
  /*    **********************************************************    */
  public boolean startUpdate()
  {
    // Returns false when no update manager exists yet instead of throwing.
    return updateManager != null?updateManager.startUpdate() : false;
  }
  /*    **********************************************************    */
  public void endUpdate()
  {
    if (updateManager != null)
      updateManager.endUpdate();
  }
  /*    **********************************************************    */   
  public boolean inProductUpdate()
  {
    // Dereferences updateManager directly, so this requires initialize to have run.
    return updateManager .isUpdating() ;
  }
  
  /**
   * Set by setActiveTitle through setBrandingEntryExitMessages; when either is non-null, every
   * show method displays the message instead of navigating and finishes the switch from the
   * dialog's button.
   */
  private String brandingEnterMessage;
  private String brandingLeaveMessage ;
  
  private void setBrandingEntryExitMessages( Title activatedTitle )
  {
   // Either id may be null (no target or no current title); the title manager decides both
   // messages from the pair.
   String activatedDocId = null;
   if ( activatedTitle != null )
     activatedDocId = activatedTitle.getDocumentId();
   
   String leavingDocId = null;
   Title lastActiveTitle = getActiveTitle();
   if ( lastActiveTitle != null )
     leavingDocId = lastActiveTitle.getDocumentId();
   
   TitleManager tm = getTitleManager();
   brandingEnterMessage = tm.getEnteringMessage( activatedDocId, leavingDocId );
   brandingLeaveMessage = tm.getLeavingMessage(activatedDocId, leavingDocId);
  }
  
  public void setBrandingExitMessage( Title activeTitleToReplaceBrandingTitle )
  {
    // Computes the leaving message for going from the given title to no title; with a null
    // argument the field keeps its earlier value, which releaseActiveTitle clears beforehand.
    TitleManager tm = getTitleManager();
    if ( activeTitleToReplaceBrandingTitle != null )
      brandingLeaveMessage = tm.getLeavingMessage(null, activeTitleToReplaceBrandingTitle.getDocumentId());    
  }
  
  
  public void showInformationDialog( String message )
  {
    // Null messages are ignored rather than shown as an empty dialog.
    if ( message != null )
      alert( message, null );
  }
  
  private boolean setActiveTitle(Title activatedTitle)
  {
    // Normal activation, with branding messages checked.
    return setActiveTitle(activatedTitle, false);
  }
  
  
  private boolean setActiveTitle(Title activatedTitle, boolean isFromVoucher)
  {
    // Returns true when the title is already active or was activated, and also when a branding
    // message was found, in which case activeTitle is not switched yet. Returns false for a null
    // title, a pending mandatory update (a prompt is shown), a DRM refusal or a reader older than
    // the title requires.
    boolean ok = false;
    DataSource ds = DataSource.getInstance();
    // Cleared on every call so messages left from an earlier activation never gate the caller's
    // navigation.
    brandingEnterMessage = null;
    brandingLeaveMessage = null;
    isTitleExceptLaunch = false;
    
    if (activatedTitle == null)
    {
      ok = false;
    }
    else if (activeTitle == activatedTitle)
    {
      ok = true;
    }
    else if( getApplicationState().getBooleanValue( activatedTitle.getDocumentId(), KEY_MANDATORYUPDATE_PENDING ) )
    {
      handleMandatoryUpdate(activatedTitle, null, false);
    }
    else if (drmManager == null || !drmManager.canOpenTitle(activatedTitle))
    {
      ok = false;
    }
    else
    {
      // The title's ReaderVersion attribute must not exceed the running reader's version; for
      // example a title requiring 3.2 on reader 3.1 gets this alert and returns false.
      Version minVersion = new Version(activatedTitle
                                       .getConfigurationAttribute("ReaderVersion"));
      if (minVersion.greaterThan(ds.getReaderVersion()))
      {
        alert("To view '" + activatedTitle.getDisplayName()
              + "' you must update your reader to version " + minVersion
              + " or higher", null);
        ok = false;
      }
      else
      {
        // Pops the previous title's scheme only when it had a non-empty one, and never below one
        // scheme, so the base scheme always stays on the stack.
        if ( activeTitle != null )
        {
          ColorScheme tempColorScheme = activeTitle.getColorScheme();
          if(tempColorScheme!=null && ! tempColorScheme.isEmpty())
          {
            ColorContext cc = ColorContext.getInstance();
            // Always keep the base color scheme on the stack
           if (cc.getColorSchemeCount() > 1 ) cc.popColorScheme();
          }
          
        }
        
        ColorScheme tempActivatedColorScheme = activatedTitle.getColorScheme();
        if(tempActivatedColorScheme!=null && ! tempActivatedColorScheme.isEmpty())
        {
          ColorContext cc = ColorContext.getInstance();
          // The new title's scheme is pushed even when a branding message then defers the switch,
          // so colors change before activeTitle does.
          cc.pushColorScheme(tempActivatedColorScheme);
        }
        
        // The voucher path skips branding messages, so the title is switched immediately.
        if ( !isFromVoucher )
        {
          setBrandingEntryExitMessages( activatedTitle );
        
          // Returns true with activeTitle unchanged; callers see the branding fields set and defer
          // the actual switch to the dialog's action.
          if ( brandingEnterMessage != null || brandingLeaveMessage != null )
            return true;
        }

        if (titleManager != null)
        {
          // The previous title, possibly null, is released before the reference is replaced.
          titleManager.releaseTitle(activeTitle);
        }
        activeTitle = activatedTitle;
        ok = true;
        
        // Attribute 34 holds the splash sequence topic url
        String splashSeqTopicUrl = activatedTitle.getAttribute( 34 );
        // Only titles whose splash sequence url is non-blank keep isLaunchFromHome set; blank or
        // whitespace-only values clear it.
        if ( splashSeqTopicUrl == null || splashSeqTopicUrl.trim().length() <= 0 )
          isLaunchFromHome = false;   
      }
    }
    return ok;
  }
  
  /**
   * True when the title's legalPolicy attribute is "exceptlaunch"; reset by every setActiveTitle
   * call and carried to topic screens through the "legalPolicy" bundle and intent extra.
   */
  private boolean isTitleExceptLaunch = false;
  
  public void showLegalTopicDialog(Title activatedTitle)
  {
    // The dialog appears only for a non-blank "legalTopic" attribute and cannot be cancelled with
    // back.
    String tocDecode = null;
    tocDecode = activatedTitle.getAttribute( "legalTopic", "" );

    if( tocDecode!=null && tocDecode.trim().length()>0 )
    {
      // The local variable shadows the field of the same name; the field is set only through
      // setLegalPolicyPopupDialog.
      LegalPolicyPopupDialog legalPolicyPopupDialog= new LegalPolicyPopupDialog( getActiveActivity(), activatedTitle.getDocumentId(), tocDecode );
      legalPolicyPopupDialog.setCancelable(false);
      legalPolicyPopupDialog.show();
    }
  } 
  /*    **********************************************************    */
  public void alert(final String message, final Runnable action)
  {
    // Builds the dialog on the caller's thread; any exception, such as a null active activity, is
    // only logged.
    try
    {
      alert(getActiveActivity(), message, action);
    }
    catch (Exception e)
    {
      Log.w("Controller.alert(): ", e);
    }
  }
  
  /**
   * Posts the dialog to the active activity's UI thread with no action; the show methods use it
   * for the leaving message when both branding messages appear.
   */
  @Override
  public void alert(final String message)
  {
    try
    {
      final Activity activity = getActiveActivity();
      if (activity != null)
      {
        activity.runOnUiThread(new Runnable() {
          public void run()
          {
           alert( activity, message, null );
          }
        });
      }
    }
    catch (Exception e)
    {
      Log.w("Controller.alert(): ", e);
    }
  }
  
  /*    **********************************************************    */
  private LegalPolicyPopupDialog legalPolicyPopupDialog = null;
  /**
   * The button is labelled "OK"; message() already shows the dialog it returns.
   */
  public void alert(Context context, String message, Runnable action)
  {
    message(context, message, "OK", action).show();
  }  
  /*    **********************************************************    */
  public void notice(String message)
  {
    // Failures such as having no active activity are logged rather than thrown.
    try
    {
      Toast.makeText(getActiveActivity(), message, 3000).show();
    }
    catch( Exception e )
    {
    	Log.w("Controller.notice(): ", e);
    }
  }
  /**
   * Unlike notice(String), exceptions here reach the caller.
   */
  public void notice( Context context, String message )
  {
  	Toast.makeText( context, message, 3000 ).show();
  }
  /*    **********************************************************    */
  public void notice(String message, int imageResId)
  {
    // Builds a custom toast from the list_item layout with the given icon and vibrates for 250 ms;
    // nothing is shown without an active activity.
    final Activity activity = getActiveActivity();
    if (activity != null)
    {
      View view = activity.getLayoutInflater().inflate(
                                                       R.layout.list_item, null);
      
      view.setBackgroundResource(android.R.drawable.toast_frame);
      view.setPadding(30, 15, 30, 25);
      try
      {
        // The vibrator comes from homeActivity; a null home activity or a refused vibration ends
        // in the catch, and the toast is still shown.
        Vibrator vibrator = (Vibrator) homeActivity.getSystemService(
        Context.VIBRATOR_SERVICE);
        if ( vibrator != null )
          vibrator.vibrate(250);
      }
      catch (Exception e)
      {
        Log.w("Controller.notice(String, int): ", e);
      }

      TextView text = (TextView)view.findViewById(R.id.list_item_text);
      text.setText(message);
      text.setTextColor(0xffffffff);
      
      ImageButton image = (ImageButton)view.findViewById(R.id.list_item_image );
      image.setImageResource(imageResId);
      
      Toast toast = new Toast(activity);
      toast.setView(view);
      toast.setDuration(3000);
      toast.setGravity(Gravity.CENTER, 0, 0);
      toast.show();
    }
  }
  /*    **********************************************************    */
  public Dialog message(Context context, final String message,
                        String label, final Runnable action)
  {
    // Builds a single-button dialog, tracks whether it carries a branding message, registers it
    // with HomeActivity when it does, swallows the search and menu keys, shows it and returns it.
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setMessage(message);
    if (action == null)
    {
      // With no action the button only closes the dialog, and the dialog stays cancelable.
      builder.setNeutralButton(label, (DialogInterface.OnClickListener)null);
    }
    else
    {
      // Any legal policy popup is dismissed before the deferred action runs, so the navigation it
      // triggers is not hidden under that popup.
      builder.setNeutralButton(label, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog,
                            int which)
        {
          if (legalPolicyPopupDialog != null)
          {
            if (legalPolicyPopupDialog.isShowing()) legalPolicyPopupDialog.dismiss();
            legalPolicyPopupDialog = null;
          }
          
          action.run();
        }
      });
      
      // Dialogs that carry an action cannot be cancelled with back, so the deferred navigation
      // cannot be skipped that way.
      builder.setCancelable(false);
    }
    final AlertDialog dialog = builder.create();
    // The owner is the activity active when the dialog was built; the dismiss listener uses it to
    // decide what to close.
    dialog.setOwnerActivity(getActiveActivity());
    
    dialog.setOnDismissListener( new DialogInterface.OnDismissListener() { 

      public void onDismiss( DialogInterface dialogInterface )
      {        
        // isBrandingMessage is a shared field set by the most recently built branding dialog, not
        // a property of this particular dialog.
        if( isBrandingMessage ) 
        {
          final Activity activity = dialog.getOwnerActivity(); 
          if ( activity != null )
          {
            // Only action-carrying dialogs clear the flag; the leaving-message alert has no
            // action, so the flag stays set until the entering dialog is dismissed.
            if ( action != null ) 
            {
              if ( activity instanceof AbstractBookmarkHistoryActivity )
              {
                AbstractBookmarkHistoryActivity bookmarkHistoryActivity = (AbstractBookmarkHistoryActivity) activity;
                bookmarkHistoryActivity.close();
              }
              else if ( activity instanceof HomeActivity ) 
              {
                HomeActivity home = (HomeActivity) activity;
                home.setBrandingMessageDialog( null );
              }
              isBrandingMessage = false;
            }
          }
          else
            isBrandingMessage = false;
        }
      }
    });

    // A dialog counts as branding only when its text equals the current enter or leave message
    // exactly.
    if ( brandingEnterMessage != null && message != null ) {

      if ( ( brandingEnterMessage.equals( message ) ) )
        isBrandingMessage = true;
    }
    if ( brandingLeaveMessage != null && message != null ) {
      if ( ( brandingLeaveMessage.equals( message ) ) )
        isBrandingMessage = true;
    }
    // Search and menu presses are consumed so they cannot act on the screen behind the dialog; all
    // other keys keep their default handling.
    dialog.setOnKeyListener( new DialogInterface.OnKeyListener() { 
        public boolean onKey( DialogInterface dialog, int keyCode, KeyEvent event ) 
        {
          if ( keyCode == KeyEvent.KEYCODE_SEARCH )
            return true ;
          else if ( keyCode == KeyEvent.KEYCODE_MENU )
            return true ;
          else
          return false ;
        }
      });
     // HomeActivity keeps a reference to the branding dialog until the dismiss listener hands it
     // null.
     if ( isBrandingMessage ) {
        Activity activity = dialog.getOwnerActivity();       
        if ( activity instanceof HomeActivity ) {
          HomeActivity home = (HomeActivity) activity;
          home.setBrandingMessageDialog( dialog );
        }
      }
    
    dialog.show();
    
    return dialog;
    
  }

  /**
   * Set by message() when a branding text is shown and cleared when an action-carrying branding
   * dialog is dismissed.
   */
  private boolean isBrandingMessage;  
  /**
   * @return the isBrandingMessage
   */
  public boolean isBrandingMessage()
  {
    return isBrandingMessage;
  }

  /*    **********************************************************    */
  public void yesno(final String message, final Runnable yesAction,
                    final Runnable noAction)
  {
    // Uses the active activity as the dialog's context.
    yesno(getActiveActivity(), message, yesAction, noAction);
  }
  
  /*    **********************************************************    */
  public void yesno(Context context, final String message,
          final Runnable yesAction, final Runnable noAction)
  {
    // Fixed "Yes" and "No" labels.
    ask(context, message, "Yes", yesAction, "No", noAction);
  }
  
  /*    **********************************************************    */
  public Dialog ask(Context context, final String message,
                    final String yesLabel, final Runnable yesAction,
                    final String noLabel, final Runnable noAction)
  {
    // Non-cancelable two-button dialog; a null action makes its button just close the dialog.
    // Unlike message(), no owner activity is set.
    AlertDialog.Builder builder = new AlertDialog.Builder(context);
    builder.setMessage(message);
    builder.setCancelable(false);
    builder.setPositiveButton(yesLabel, new DialogInterface.OnClickListener() 
    {
      public void onClick(DialogInterface dialog,
                          int which)
      {
        if (yesAction != null)
        {
          yesAction.run();
        }
      }
    });
    builder.setNegativeButton(noLabel, new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog,
                          int which)
      {
        if (noAction != null)
        {
          noAction.run();
        }
      }
    });
    AlertDialog dialog = builder.create();
    dialog.show();
    return dialog;
  }
  
  // Opens the url in the external browser without asking first.
  public void openInExternalBrowserWithoutAskDialog(final String localUrl)
  {
    // No confirmation and no "&amp;" unescaping, unlike showExternalUrl; a missing browser is only
    // logged.
    final Activity localActivity = controller.getActiveActivity();
    if (localActivity != null)
    {
      final Intent intent = new Intent(  Intent.ACTION_VIEW, Uri
                                         .parse( localUrl ) );
      intent.addCategory( Intent.CATEGORY_BROWSABLE );
      try
      {
        localActivity.startActivity( intent );
      }
      catch( final ActivityNotFoundException aex )
      {
        Log.w( "Controller", "showExternalUrl():" + aex.getMessage() );
      }
    }
  }

  /*    **********************************************************    */
  public ProgressDialog showBusy(final Activity context, 
                                 final Runnable action)
  {    
    // Default message "Working...".
    return showBusy(context, "Working...", action);
  }
  /*    **********************************************************    */
  public ProgressDialog showBusy( final Activity context, 
                                  final String message, 
                                  final Runnable action)
  {
    // The value 1 equals Thread.MIN_PRIORITY, so the action thread runs at the lowest priority;
    // other callers in this class pass 5, which is Thread.NORM_PRIORITY.
    int URGENT_DISPLAY_PRIORITY = 1;
    return showBusy( context, message, URGENT_DISPLAY_PRIORITY, action );
  }  
  
  /**
   * Shows a non-cancelable spinner, runs the action on a new thread and prints its exceptions,
   * then dismisses the spinner only if its owner is still the current screen. If the user has
   * moved to another activity meanwhile, the spinner is left alone.
   */
  public ProgressDialog showBusy( final Activity context, 
                                  final String message, 
                                  final int priority,
                                  final Runnable action )
  {
    final ProgressDialog progressDialog = new ProgressDialog(context);
    progressDialog.setMessage( message );
    progressDialog.setIndeterminate( true );
    progressDialog.setCancelable( false ); 
    progressDialog.setOwnerActivity(context);
    progressDialog.show();
    Thread activityThread = new Thread( new Runnable() { 

      public void run()
      {
        try
        {
          action.run();
        }
        catch (Exception e)
        {
          System.out.println("Controller.showBusy(Activity, String, int, Runnable): " + e);
        }
        
        final Activity aActivity = getActiveActivity();
        final TitleActivityGroup tActivity = getTitleActivity();
        
        // The owner matches either the title group's current child activity or the active
        // activity.
        if ( ( tActivity != null && tActivity.getLocalActivityManager()
               .getCurrentActivity().equals(
                                            progressDialog.getOwnerActivity() ) )
            || ( aActivity != null && aActivity.equals( progressDialog
                                                        .getOwnerActivity() ) ) )
        {
          progressDialog.dismiss();
        }
      }      
    });
    activityThread.setPriority(priority);
    activityThread.start();
    
    return progressDialog;
  }
  
  /*    **********************************************************    */

  private void showMDetailLink(ArtInArtReference aaRef)
   {
   // Shows a spinner while the redirect request runs; on completion, on the UI thread, error level
   // "1" shows the server message (or a generic one when it is one character or shorter), "0"
   // opens the redirect url, and any other level only dismisses the spinner.
   final ProgressDialog progressDialog = new ProgressDialog(getActiveActivity());
   final MDetailRedirectRequest redirectReq = new MDetailRedirectRequest(controller, aaRef);
   progressDialog.setMessage("Retrieving info...");
   progressDialog.setIndeterminate(true);
   progressDialog.setCancelable(false); 
   progressDialog.show();
   redirectReq.setMDetailRequestListener(new MDetailRequestListener() {

    public void requestCompleted(final String redirectUrl,final String errorLevel,final String errorMessage) 
    {
      final Activity localActivity = getActiveActivity();
      if ( localActivity != null )
      {
        localActivity.runOnUiThread( new Runnable() {

               public void run()
               {
                progressDialog.dismiss();
                 if (errorLevel.equals("1") )
                 {
                    if (errorMessage != null && errorMessage.length() > 1 )
                      controller.alert(errorMessage, null);
                    else
                      controller.alert("Cannot open a connection to the web server",null);

                 }
                 else if (errorLevel.equals("0") )
                 {
                    showExternalUrl(redirectUrl);

                 }
               }
             } );
      }
     }
    });
   redirectReq.start();
   }
  
  /**
   * Each manager getter calls initialize when its field is still null, so first use creates every
   * manager.
   */
  @Override
  public TitleManager getTitleManager()
  {
    if (titleManager == null)
      initialize();
    
    return titleManager;
  }
  /*    **********************************************************    */
  @Override
  public AbstractDrmManager getDrmManager()
  {
    if (drmManager == null)
      initialize();
    
    return drmManager;
  }
  /*    **********************************************************    */
  public BackstackManager getBackstackManager()
  {
    if (backstackManager == null)
      initialize();
    
    return backstackManager;
  }
  /*    **********************************************************    */
  @Override
  public HistoryManager getHistoryManager()
  {
    if (historyManager == null)
      initialize();
    
    return historyManager;
  }
  /*    **********************************************************    */
  @Override
  public BookmarkManager getBookMarkManager()
  {
    if (bookmarkManager == null)
      initialize();
    
    return bookmarkManager;
  }
  
  /**
   * Created by initialize; saveLastViewedScreenHistoryEntry writes through it.
   */
  private LastViewedScreenHistoryManager lastViewedScreenHistoryManager;
  
  public LastViewedScreenHistoryManager getCurrentScreenHistoryManager()
  {
    if (lastViewedScreenHistoryManager == null)
      initialize();
    
    return lastViewedScreenHistoryManager;
  }
  /*    **********************************************************    */
  @Override
  public ApplicationStateImpl getApplicationState()
  {
    if (applicationState == null)
      initialize();
    
    return applicationState;
  }
  
  
  /*    **********************************************************    */
  public Title getActiveTitle()
  {
    return activeTitle;
  }
  /*    **********************************************************    */
  public HistoryEntry createHistoryEntry()
  {
    // Only an active activity implementing HistoryProducer can supply an entry; otherwise null is
    // returned.
    HistoryEntry historyEntry = null;
    Activity activity = controller.getActiveActivity();
    if (activity instanceof HistoryProducer)
      historyEntry = ( (HistoryProducer)activity ).createHistoryEntry();
    return historyEntry;
  }
  
  /*    **********************************************************    */
  public boolean addBackstackEntry(HistoryEntry historyEntry)
  {
    // Null entries are ignored and reported as false; showReference passes null whenever no
    // backstack entry should be recorded.
    boolean ok;
    
    if (historyEntry != null)
    {
      backstackManager.addEntry(historyEntry);
      ok = true;
    }
    else
    {
      ok = false;
    }
    
    return ok;
  }
  
  /*    **********************************************************    */
  public boolean addHistoryEntry(HistoryEntry historyEntry)
  {
    // Same null rule as addBackstackEntry, applied to history.
    boolean ok;
    
    if (historyEntry != null)
    {
      historyManager.addEntry(historyEntry);
      ok = true;
    }
    else
    {
      ok = false;
    }
    
    return ok;
  }
  
  /*    **********************************************************    */
  public void stopAudio()
  {
    // Stops and drops the player; calling again is a no-op.
    if ( asyncPlayer != null )
    {
      asyncPlayer.stop();
      asyncPlayer = null;
    }
  }
  /*    **********************************************************    */
  public void showCME(Activity parent)
  {
  }
  /**
   * Topic url to comma-separated clicked node list, cleared whenever showTitle opens a title;
   * Hashtable throws on null keys or values.
   */
  private Hashtable<String, String> clickedNodesEntries;
  public void addClickedNodeEntry(String topicUrl, String clickedNodesCSV )
  {
    clickedNodesEntries.put( topicUrl, clickedNodesCSV );
  }
  
  public String getClickedNodeEntry(String topicUrl)
  {
    return clickedNodesEntries.get( topicUrl );
  }
  /*    **********************************************************    */
  public boolean showTitle(final Title title)
  {
    // "launch" marks a launch from the title screen, which lets showIndex open a single-entry
    // index's topic directly.
    Bundle bundle = new Bundle();
    bundle.putBoolean("launch", true);
    
    String legalPolicyAttrVal = title.getAttribute( "legalPolicy", null );
    
    // Captured into the bundle now, because the setActiveTitle call inside showTitle(title,
    // bundle) resets the field to false.
    if ( legalPolicyAttrVal != null && legalPolicyAttrVal.equals( "exceptlaunch" ) )
      isTitleExceptLaunch = true;
    
    Title activeTitle = controller.getActiveTitle();
    // legalPolicy is sent only when switching to a different title.
    if ( activeTitle == null || activeTitle != title )
      bundle.putBoolean("legalPolicy", isTitleExceptLaunch);
    
    // The flag is copied into the bundle and then reset, so it applies to this launch only.
    bundle.putBoolean("launchfromhome", isLaunchFromHome);
    
    if ( isLaunchFromHome )
      isLaunchFromHome = false;
    
    return showTitle(title, bundle);
  }

  /**
   * Activates the title and, when no branding message appears, picks the start screen: a position
   * equal to the index count opens the TOC, a position in range opens that index, and anything
   * else (for example -1 when a title has no indexes, no TOC and no stored state) offers to
   * re-download it.
   */
  public boolean showTitle(final Title title, final Bundle bundle)
  {
    boolean ok;
    ok = setActiveTitle(title);
    
    if ( brandingEnterMessage == null && brandingLeaveMessage == null )
    {
      if (ok == true )
      {
        clickedNodesEntries.clear();
        // getInitialIndexPosition reads activeTitle, which is valid here only because
        // setActiveTitle has just set it to this title.
        int initialIndex = getInitialIndexPosition(title, bundle);
        if (initialIndex == title.getIndexCount())
        {
          showToc(title.getToc(), bundle);
        }
        else if (initialIndex >= 0 && initialIndex < title.getIndexCount())
        {
          showIndex(title.getIndex(initialIndex), bundle);
        }
        else
        {
          final Activity activity = getActiveActivity();
          if ( activity == null )
            ok = false;
          else  
          {
          
          // Both answers unregister the title; "Yes" also opens UpdateResourcesActivity with the
          // document id in "extraDownloadDocId".
          ask( activity, 
               "Resource '" + title.getDisplayName() + "' is corrupted. Do you want to download the resource now??", 
               "Yes", 
               new Runnable() {
                 public void run()
                 {
                  unregisterProduct( title.getDocumentId() );                  
                  currentDocID = title.getDocumentId();
                  
                  String[] productList = { currentDocID };
                  Intent intent = new Intent( activity, UpdateResourcesActivity.class );
                  intent.putExtra("extraDownloadDocId",productList) ;
                  activity.startActivity( intent );
                 }
               }, 
               "No", 
               new Runnable() {
                public void run()
                {
                  unregisterProduct( title.getDocumentId() );
                }
               } );
          }
        }
      }
    }
    else 
     {
        // On the rerun, setActiveTitle sees the same instance and returns true without recomputing
        // messages, so navigation proceeds. When both messages exist, only the entering dialog
        // carries this action and the leaving one is shown with none. The same deferral appears in
        // every show method below.
        final Runnable temp = new Runnable() {
            public void run()
               {
                  titleManager.releaseTitle( activeTitle );
                  activeTitle = title;
                  showTitle( title, bundle );
              }
            };
      if ( brandingEnterMessage != null && brandingLeaveMessage != null )
      {
        alert( brandingEnterMessage, temp );
        alert( brandingLeaveMessage );
      }
      else if ( brandingEnterMessage != null )
      {
        alert( brandingEnterMessage, temp );
      }
      else
      {
        alert( brandingLeaveMessage, temp );
      }
    }

    // In the branding case ok is true from setActiveTitle's early return, even though navigation
    // has not happened yet.
    return ok;
  }
  
  
  public boolean showIndex(Index index)
  {
    // A null index, or any index of the title whose document id is "K2UFDATA", returns false
    // without navigating.
    return index != null && !index.getTitle().getDocumentId()
           .equals("K2UFDATA") ? showIndex(index, null) : false;
  }
  /*    **********************************************************    */
  public boolean showIndex(final Index index, final Bundle bundle)
  {
    // After activation, stores the index as last viewed, then may jump to a single entry's topic
    // or to today's daily topic before opening the index screen.
    boolean ok = setActiveTitle(index.getTitle());
    boolean withoutBrandingMessage = false;
    // "nobrandingmessage" skips the branding dialog: the deferred switch runs at once after the
    // flag is removed, so the rerun does not skip again.
    if ( bundle != null )
      withoutBrandingMessage = bundle.getBoolean("nobrandingmessage");
    
    if ( brandingEnterMessage == null && brandingLeaveMessage == null )
    {
    
    if (ok == true)
    {
      applicationState.setIntValue(activeTitle.getDocumentId(),
                                   KEY_LASTINDEX, index.getOrdinal());
      
      /*------- Start: Daily Topic and Splash Showing Feature ----*/
      
      boolean lauchFromTitleTitleScreen = false;
      // Launch from the title screen with exactly one entry opens that entry's topic, and the
      // daily-topic check is skipped in that case even if the reference is null.
      if ( bundle != null && bundle.getBoolean("launch") )
      {
        lauchFromTitleTitleScreen = true;
      }
      if ( lauchFromTitleTitleScreen  && index.getCount()==1)
      {
        Reference reference = index.getEntry(0).getSingleReference();
        if (reference != null )
          return showTopic(reference, bundle);
      }
      // Check for daily topic
      else if ( index.getTitle().hasDailyTopic()  )
      {
         String todayDateString = getTodayDateString();
         String lastDisplayedDate =  applicationState.getGlobalString( KEY_TODAY );
         // KEY_TODAY is updated before the lookup, so a day with no matching entry is not checked
         // again until the date changes.
         if ( ! todayDateString.equals( lastDisplayedDate ) )
         {
          
          applicationState.setGlobalString(KEY_TODAY, todayDateString );
          // The daily topic is the index entry whose key equals today's yyyy/MM/dd string.
          int todayIndex = index.ordinalOf( todayDateString );
          if ( todayIndex >= 0 )
          {
            Reference todayReference = index.getEntry(todayIndex).getSingleReference();
            if ( todayReference != null )
              return showTopic( todayReference, bundle );
          }
        }
       }
      /*------- End: Daily Topic and Splash Showing Feature ----*/
      
      if (titleActivity == null)
      {
        // Without a running title group, one is started from homeActivity with type "index" and
        // the index ordinal; homeActivity must be set.
        Intent intent = new Intent(homeActivity, TitleActivityGroup.class);
        if (bundle != null)
          intent.putExtras(bundle);
        intent.putExtra("type", "index");
        intent.putExtra("position", index.getOrdinal());
        homeActivity.startActivity(intent);
      }
      else
      {
        titleActivity.showIndex(index, bundle);
      }
    }
    }
    else
    {
      final Runnable temp =  new Runnable() {
        
        public void run()
        {
           titleManager.releaseTitle( activeTitle );
           activeTitle = index.getTitle();
           showIndex(index, bundle);
        }
      };
      if ( withoutBrandingMessage )
      {
        // withoutBrandingMessage can only be true when bundle was non-null, so this remove is
        // reached with a bundle.
        bundle.remove( "nobrandingmessage" );
        temp.run();
      }
      else 
      {      
      
      if ( brandingEnterMessage != null && brandingLeaveMessage != null )
      {
        alert( brandingEnterMessage, temp );
        alert( brandingLeaveMessage );
      }
      else if ( brandingEnterMessage != null )
      {
        alert( brandingEnterMessage, temp );
      }
      else
      {
        alert( brandingLeaveMessage, temp );
      }
      
      }
      
      
      
    }
    return ok;
  }
  /*    **********************************************************    */
  public void showMapDrugActivity(final Index index, final int pillIndex, final Bundle bundle)
  {
    if ( index != null )
    {
      // Only the branding messages decide here whether to navigate now or after the dialog; the
      // activation result is not checked.
      controller.setActiveTitle(index.getTitle());
      
    if ( brandingEnterMessage == null && brandingLeaveMessage == null )
    {
    
      if ( titleActivity == null )
      {
        Intent intent =  new Intent(homeActivity, TitleActivityGroup.class);
        if (bundle != null)
          intent.putExtras(bundle);
        intent.putExtra("type", "mapdrug");
        intent.putExtra("position", index.getOrdinal());
        // "offset" carries the pill index for the started title group.
        intent.putExtra("offset", pillIndex);
        homeActivity.startActivity(intent);

      }
      else
      {
        titleActivity.showMapDrugActivity(index, pillIndex, bundle);
      }
    System.out.println("titleActivity:::"+ titleActivity);            
    }
    else
    {
      final Runnable temp =  new Runnable() {
        
        public void run()
        {
           titleManager.releaseTitle( activeTitle );
           activeTitle = index.getTitle();
           showMapDrugActivity(index, pillIndex, bundle);
        }
      };

      if ( brandingEnterMessage != null && brandingLeaveMessage != null )
      {
        alert( brandingEnterMessage, temp );
        alert( brandingLeaveMessage );
      }
      else if ( brandingEnterMessage != null )
      {
        alert( brandingEnterMessage, temp );
      }
      else
      {
        alert( brandingLeaveMessage, temp );
      }
      
    }
    
    }
  }
  /*    **********************************************************    */
  public void showMapResultActivity(final Index index, final int pillIndex, final Bundle bundle)
  {
    if ( index != null )
    {
      // Same flow as showMapDrugActivity, with intent type "mapresult".
      controller.setActiveTitle(index.getTitle());
      
    if ( brandingEnterMessage == null && brandingLeaveMessage == null )
    {
    
      if ( titleActivity == null )
      {
        Intent intent =  new Intent(homeActivity, TitleActivityGroup.class);
        if (bundle != null)
          intent.putExtras(bundle);
        intent.putExtra("type", "mapresult");
        intent.putExtra("position", index.getOrdinal());
        intent.putExtra("offset", pillIndex);
        
        homeActivity.startActivity(intent);
      }
      else
      {
        titleActivity.showResultActivity(index, pillIndex, bundle);
      }
    
    }
    else
    {
      final Runnable temp =  new Runnable() {
        
        public void run()
        {
          titleManager.releaseTitle( activeTitle );
          activeTitle = index.getTitle();
          showMapResultActivity(index, pillIndex, bundle);
        }
      };

      if ( brandingEnterMessage != null && brandingLeaveMessage != null )
      {
        alert( brandingEnterMessage, temp );
        alert( brandingLeaveMessage );
      }
      else if ( brandingEnterMessage != null )
      {
        alert( brandingEnterMessage, temp );
      }
      else
      {
        alert( brandingLeaveMessage, temp );
      }
    }
    }
  }
  /*    **********************************************************    */
  public void showCheckResultActivity(final Index index, final Vector ordinals, final int listIndex, final Bundle bundle)
  {    
    
    if ( index != null )
    {
      // Same flow, with type "checkresult"; the chosen ordinals travel to a new title group as an
      // int array in "checkedordinals".
      controller.setActiveTitle(index.getTitle());
    
      if ( brandingEnterMessage == null && brandingLeaveMessage == null )
      {
        
    
      if ( titleActivity == null )
      {
        Intent intent =  new Intent(homeActivity, TitleActivityGroup.class);
        if (bundle != null)
          intent.putExtras(bundle);
        intent.putExtra("type", "checkresult");
        intent.putExtra("position", index.getOrdinal());
        intent.putExtra("offset", listIndex);
        
        // Intent extras cannot carry a Vector, so the ordinals are converted to an int array
        // first.
        int intArray[] = TypeConversions.vectorToIntArray( ordinals );
        intent.putExtra("checkedordinals", intArray );
        homeActivity.startActivity(intent);
      }
      else
      {
        titleActivity.showCheckResultActivity( index, ordinals, listIndex, bundle );
      }
      
      }
    else
    {
      final Runnable temp =  new Runnable() {
        
        public void run()
        {
          titleManager.releaseTitle( activeTitle );
          activeTitle = index.getTitle();
          showCheckResultActivity(index, ordinals, listIndex, bundle);
        }
      };

      if ( brandingEnterMessage != null && brandingLeaveMessage != null )
      {
        alert( brandingEnterMessage, temp );
        alert( brandingLeaveMessage );
      }
      else if ( brandingEnterMessage != null )
      {
        alert( brandingEnterMessage, temp );
      }
      else
      {
        alert( brandingLeaveMessage, temp );
      }   
    }      
    }
  }

  
  /*    **********************************************************    */
  public boolean showToc(Toc toc)
  {
    // No bundle, so the branding dialog is never skipped.
    return showToc(toc, null);
  }
  /*    **********************************************************    */
  public boolean showToc(final Toc toc, final Bundle bundle)
  {
    // Opens the title's TOC; storing -1 as last index makes getInitialIndexPosition return to the
    // TOC next time.
    boolean ok = setActiveTitle(toc.getTitle());
    
    boolean withoutBrandingMessage = false;
    if ( bundle != null )
      withoutBrandingMessage = bundle.getBoolean("nobrandingmessage");
    

    if ( brandingEnterMessage == null && brandingLeaveMessage == null )
    {
      
    
    if (ok == true)
    {
      applicationState.setIntValue(activeTitle.getDocumentId(), KEY_LASTINDEX, -1);

      if (titleActivity == null)
      {
        Intent intent = new Intent(homeActivity,
                                   TitleActivityGroup.class);
        if (bundle != null)
          intent.putExtras(bundle);
        intent.putExtra("type", "toc");
        homeActivity.startActivity(intent);
      }
      else
      {
        titleActivity.showToc(toc, bundle);
      }
    }
    }
    else
    {
      final Runnable temp =  new Runnable() {
        public void run()
        {
           titleManager.releaseTitle( activeTitle );
           activeTitle = toc.getTitle();
           showToc(toc, bundle);
        }
      };
      if ( withoutBrandingMessage )
      {
        bundle.remove( "nobrandingmessage" );
        temp.run();
      }
      else
      {
      
      if ( brandingEnterMessage != null && brandingLeaveMessage != null )
      {
        alert( brandingEnterMessage, temp );
        alert( brandingLeaveMessage );
      }
      else if ( brandingEnterMessage != null )
      {
        alert( brandingEnterMessage, temp );
      }
      else
      {
        alert( brandingLeaveMessage, temp );
      }
      
      }
      
    }
    return ok;
  }
  
  /*    **********************************************************    */
  public boolean showTocLevel(TocEntry tocEntry)
  {
    return showTocLevel(tocEntry, null);
  }
  /*    **********************************************************    */
  public boolean showTocLevel(final TocEntry tocEntry, final Bundle bundle)
  {
    // Opens the TOC at a nested entry; a new title group receives the entry's position as an int
    // path.
    final Toc toc = tocEntry.getToc();
    boolean ok = setActiveTitle(toc.getTitle());
    boolean withoutBrandingMessage = false;
    if ( bundle != null )
      withoutBrandingMessage = bundle.getBoolean("nobrandingmessage");
    
    if ( brandingEnterMessage == null && brandingLeaveMessage == null )
    {
    
    if (ok == true)
    {
      applicationState.setIntValue(activeTitle.getDocumentId(), KEY_LASTINDEX, -1);

      if (titleActivity == null)
      {
        Intent intent = new Intent(homeActivity,
                                   TitleActivityGroup.class);
        if (bundle != null)
          intent.putExtras(bundle);
        
        TocEntry[] path = tocEntry.getPath();
        // pathArray[0] stays 0 and each later slot holds the child index of path[i] within
        // path[i-1]; for example root, its third child, then that child's first child gives [0, 2,
        // 0].
        int     pathLen = path.length,
                pathArray[] = new int[path.length];
        for (int i = 1;i < pathLen;i++)
        {
          pathArray[i] = path[i-1].getChildIndex(path[i]);
        }        
        intent.putExtra("type", "toc");
        intent.putExtra("path", pathArray);
        homeActivity.startActivity(intent);
      }
      else
      {
        titleActivity.showTocLevel(tocEntry, bundle);
      }
    }
  }
  else
  {
    final Runnable temp =   new Runnable() {
      public void run()
      {
         titleManager.releaseTitle( activeTitle );
         activeTitle = toc.getTitle();
         showTocLevel(tocEntry, bundle);
      }
    };
    
    if ( withoutBrandingMessage )
      {
        bundle.remove( "nobrandingmessage" );
        temp.run();
      }
      else
      {
        
        if ( brandingEnterMessage != null && brandingLeaveMessage != null )
        {
          alert( brandingEnterMessage, temp );
          alert( brandingLeaveMessage );
        }
        else if ( brandingEnterMessage != null )
        {
          alert( brandingEnterMessage, temp );
        }
        else
        {
          alert( brandingLeaveMessage, temp );
        }
        
    }
    
    }
    
    
    return ok;
  }
  /*    **********************************************************    */
  
  public void showReference(Reference reference)
  {
    showReference(reference, null, null);
  }
  
  /*    **********************************************************    */
  public void performOrientationLock(Title activeTitle)
  {
    // A null title counts as "all"; "portrait" and "landscape", compared case-insensitively, lock
    // the screen, and any other value leaves the user's orientation.
    String orientationLockText = null;
    if ( activeTitle != null )
      orientationLockText = activeTitle.getOrientationLock();
    else
      orientationLockText = "all";
    
    int orientationLock = ActivityInfo.SCREEN_ORIENTATION_USER;
    
    if ("portrait".equalsIgnoreCase( orientationLockText ))
    {
      orientationLock = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }
    else if ( "landscape".equalsIgnoreCase( orientationLockText ) )
    {
      orientationLock = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }
    
    Activity activity = getActiveActivity();
    if ( activity != null )
      activity.setRequestedOrientation(orientationLock);
  }
  
  /*    **********************************************************    */
  public void performOrientationLock(Title activeTitle, Activity activity)
  {
    // Same mapping as performOrientationLock(Title), applied to the given activity instead of the
    // active one.
    String orientationLockText = null;
    if ( activeTitle != null )
      orientationLockText = activeTitle.getOrientationLock();
    else
      orientationLockText = "all";
    
    int orientationLock = ActivityInfo.SCREEN_ORIENTATION_USER;
    
    if ("portrait".equalsIgnoreCase( orientationLockText ))
    {
      orientationLock = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }
    else if ( "landscape".equalsIgnoreCase( orientationLockText ) )
    {
      orientationLock = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }
    
    Activity activity1 = activity;
    if ( activity1 != null )
      activity1.setRequestedOrientation(orientationLock);
  }
  
  /*    **********************************************************    */
  public boolean needConfigChanged( Configuration newConfig )
  {
    // Returns true unless the active title locks the orientation and the new configuration already
    // matches the lock. For example, a portrait-locked title returns false for a portrait
    // configuration and true for landscape; an unlocked title always returns true.
    String orientationLockText = null;
    if ( controller.getActiveTitle() != null )
      orientationLockText = controller.getActiveTitle().getOrientationLock();
    else
      orientationLockText = "all";
    
    int orientationLock = -1;
    
    if ("portrait".equalsIgnoreCase( orientationLockText ))
    {
      orientationLock = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }
    else if ( "landscape".equalsIgnoreCase( orientationLockText ) )
    {
      orientationLock = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }
    
    return ( orientationLock == -1 || getMapConfigMode( newConfig )  != orientationLock );
  }
  
  private int getMapConfigMode(Configuration newConfig)
  {
    // Square or undefined orientations keep -1, which never equals a lock, so needConfigChanged
    // reports a change.
    int mapToConfigMode = -1;
    
    switch (newConfig.orientation) {
    case Configuration.ORIENTATION_PORTRAIT:
      mapToConfigMode = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
      break;
    case Configuration.ORIENTATION_LANDSCAPE:
      mapToConfigMode = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    }
    return mapToConfigMode;
  }
  /*    **********************************************************    */
  public void showReference(final Reference reference, final Bundle bundle)
  {
    // No history producer, so no backstack entry is recorded.
    showReference(reference, bundle, null);
  }
  
  public void showReference(final Reference reference, final HistoryProducer producer)
  {
    showReference(reference, null, producer);
  }
  
  /**
   * Dispatches by reference kind: external link, tooltip, embedded action (answers, audio, video,
   * PDF, call, mail, detail link) or topic. A backstack entry is taken from the producer before
   * navigating and dropped when the show call fails; only external links and non-popup topics or
   * forms record one.
   */
  public void showReference(final Reference reference, final Bundle bundle, final HistoryProducer producer)
  {
    HistoryEntry backstackEntry = null;
    final Activity activity = getActiveActivity();
    
    String refreshUrl = reference.getUnresolvedRefreshUrl();
    
    Reference actualReference = reference;
    
   
    
    if( refreshUrl != null )
    {
      // The refresh url is resolved within the original's title, with the original topic url as
      // the second argument.
      actualReference = reference.getTitle().createReference(refreshUrl,reference.getTopicUrl() );
    }
    

    if (actualReference.isExternal())
    {
      if (producer != null)
        backstackEntry = producer.createHistoryEntry();        
      showExternalUrl(actualReference.getUrl());
    }
    else if (actualReference.isTooltip())
    {
      // For a tooltip, the reference url text itself is shown as a toast.
      notice(actualReference.getUrl());
    }
    else if (actualReference.isArtInArt())
    {
      ArtInArtReference aaRef = new ArtInArtReference(actualReference);

      
      if (aaRef.isSingleAnswer())
      {
        // A single-answer reference shows its caption with the "incorrect" icon.
        notice(aaRef.getAnswerCaption(),R.drawable.incorrect);
      }
      else if (aaRef.isTnmReference())
      {
          notice("This functionality is not available on this platform");
      }
      else if (aaRef.isSmartLinkReference())
      {
            KeywordLinkManager linkManager = new KeywordLinkManager(getActiveActivity(), producer,aaRef);
            linkManager.selectTitleGroup(aaRef);          
      }
      else if (aaRef.isAudioReference())
      {
        Uri uri = null;
        boolean isAuidoRecordUri = false;
        Reference audioReference = aaRef.getAudioReference();
        
        try
        {
          if (audioReference == null)
          {
            String strUri = aaRef.getAudioUrl();
            // This exact url (case-insensitive) means "record audio": no uri is built and the
            // sound recorder is started instead.
            if ( strUri != null &&  strUri.equalsIgnoreCase("/RECORD/inquiry/*.*") )
            {
              isAuidoRecordUri = true;
              uri = null;
            }
            else
              uri = Uri.parse( strUri );
          }
          else
          uri = copyContent(audioReference);
        }
        catch (Exception e)
        {
          Log.w("Audio url: " + aaRef.getAudioUrl(), e);
        }
        if ( uri != null )
        {
          // An extension not in mimeMapping gives a null type, which ends in the "cannot be
          // played" alert.
          final String type = mapToMime( uri.toString() );
          if (activity != null && type != null)
          {
          final Intent intent = new Intent( Intent.ACTION_VIEW, uri);
          intent.setDataAndType( uri, type );
          try
          {
              activity.startActivity(intent);
          }
          catch (Exception e1)
          {
              alert("Sorry, this audio cannot be played.", null);
          }
          }
          else
          {
            alert("Sorry, this audio cannot be played.", null);
          }
        }
        else if ( activity != null && isAuidoRecordUri )
        {
          try
          {
            Intent intent =
              new Intent ("android.provider.MediaStore.RECORD_SOUND");
            activity.startActivityForResult(intent, ACTIVITY_RECORD_SOUND);
          }
          catch (ActivityNotFoundException e)
          {
            notice("No application available for audio recording.");
          }
        }
      }
      else if (aaRef.isVideoReference())
      {
        final ArtInArtReference tempRef = aaRef;
        // Copying and launching run on showBusy's worker thread at normal priority, behind a
        // "Working..." spinner.
        showBusy(getActiveActivity(),
            "Working...", 
            5, 
            new Runnable()
            { 
          public void run()
          {
            Reference videoRef = tempRef.getVideoReference();
            Uri uri = null;
            try
            {
            if (videoRef == null)
              uri = Uri.parse(tempRef.getVideoUrl());
            else
              uri = copyContent(videoRef);
            }
            catch (Exception e)
            {
              Log.w("Video url: " + tempRef.getVideoUrl(), e);
            }

            if (activity != null && uri != null)
            {
              final Intent intent = new Intent( Intent.ACTION_VIEW, uri);
              // An unknown extension leaves the type null; the intent is still sent.
              intent.setDataAndType( uri, mapToMime( uri.toString() ) );
                      
              try {
                  activity.startActivity(intent);
              }
              catch (Exception e)
              {
                  alert("Sorry, this video cannot be played.", null);
              }
            }
          }
        });
      }
      else if (aaRef.isKpdfReference())
      {      
        final ArtInArtReference tempRef = aaRef;
        String url = tempRef.getKpdfUrl();
        // Web PDF links open in the browser; any other PDF is copied out and opened with type
        // application/pdf.
        if (url != null && (url.startsWith("http:") || url.startsWith("https:")))
        {
          showExternalUrl(url);
        }
        else
        {
          showBusy(getActiveActivity(), "Working...", 5, new Runnable()
          {
            public void run()
            {
              Reference pdfReference = tempRef.getKpdfReference();                
              Uri uri = null;
              
              try
              {
                uri = copyContent(pdfReference);
              }
              catch (Exception e)
              {
                Log.w("PDF url: " + tempRef.getKpdfUrl(), e);
              }
              if ( activity != null && uri != null )
              {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri,"application/pdf");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                try
                {
                  activity.startActivity(intent);
                }
                catch (Exception e)
                {
                  // Posted to the UI thread because this runs on showBusy's worker thread.
                  getActiveActivity().runOnUiThread( new Runnable() {
                      public void run()
                      {
                          alert("A PDF reader is required to view this content.", null);
                      }
                    });
                }
              }
            }
          });
        }
      }
      
      else if (aaRef.isCallReference())
      {
        String number = aaRef.getPhoneNumber();
        if ( activity != null && number != null)
        {
          // ACTION_DIAL only fills in the number in the dialer; the user still places the call.
          final Intent intent = new Intent( Intent.ACTION_DIAL,
              Uri.parse("tel:" + number ));
          intent.putExtra(Intent.EXTRA_PHONE_NUMBER, number );
          activity.startActivity(intent);
        }
      }
      else if (aaRef.isMailReference())
      {
        String address = aaRef.getEmailAddress();
        if ( address != null )
        {
          String[] toArray = new String[1];
          toArray[0] = address;
          String[] ccArray = null;
          String[] bbArray = null;
          
          // Mail references always use this fixed subject and body; only the address comes from
          // the reference.
          final String subject = "Please send me more information of this drug";
          
          
          final String content = "Please send me more information of this drug via email and also arrange a meeting of marketing executive";
                
          final boolean isHtml = false;
          startShareMediaActivity(toArray, ccArray, bbArray, subject, content, isHtml);
        }
      }
      else if ( aaRef.isMDetailReference())
      {
        showMDetailLink(aaRef);
      }
      
      else if ( ! aaRef.isEmailMeReference() )
      {
        notice("This link cannot be resolved on this platform");
      }
    }
    else if (actualReference.hasTopicUrl()) 
    {
      Topic topic = actualReference.getTopic();
      if (topic == null)
      {
        alert("Cannot retrieve the content for this reference.", null);
        // Returns before addBackstackEntry, so nothing is recorded for a missing topic.
        return;
      }
      
      // Pattern topics open as forms.
      if (topic.isPatternTopic())
      {
        if (producer != null)
          backstackEntry = producer.createHistoryEntry();
        if ( !showForm(actualReference, bundle) )
          backstackEntry = null;
      }
      else if (topic.isPlainTopic())
      {
        if (actualReference.isPopup())
        {
          // Popups record no backstack entry; the producer is kept so the popup can create history
          // itself.
          setPopupHistoryProducer( producer );
          showPopupTopic(actualReference, bundle);
        }
        else
        {
          if (producer != null)
            backstackEntry = producer.createHistoryEntry();
          
          if( !showTopic(actualReference, bundle) ) 
            backstackEntry = null;
        }
      }
      else if (topic.isFlowchartTopic())
      {
        if (actualReference.isPopup())
        {
          setPopupHistoryProducer( producer );
          showPopupTopic(actualReference, bundle);
        }
        else
        {
          if (producer != null)
            backstackEntry = producer.createHistoryEntry();
          
          if( !showTopic(actualReference, bundle) ) 
            backstackEntry = null;
        }
      }
      else
      {
        alert("This content is not available on this platform.", null);
      }
    }
    else
      {
      alert("Cannot resolve this reference.", null);
      }
    
   
    // A null entry (no producer, popup, failed show or non-navigating kind) is ignored.
    addBackstackEntry(backstackEntry);
    
  }

  /*    **********************************************************    */
  private void startShareMediaActivity(String[] toArray, String[] ccArray,
    String[] bbArray, String subject, String content, boolean isHtml)
  {
    // Sends ACTION_SEND through a chooser, typed message/rfc822 for plain text or text/html; null
    // or empty arrays, subject and body are left out of the intent.
    final Activity activity = getActiveActivity();
    if (activity != null)
    {
      Intent intent = new Intent();
      intent.setAction(Intent.ACTION_SEND);
      if (isHtml)
        intent.setType("text/html");
      else
        intent.setType("message/rfc822");
      
      if (toArray != null && toArray.length > 0)
        intent.putExtra(Intent.EXTRA_EMAIL, toArray);
      
      if (ccArray != null && ccArray.length > 0)
        intent.putExtra(Intent.EXTRA_CC, ccArray);
      if (bbArray != null && bbArray.length > 0)
        intent.putExtra(Intent.EXTRA_BCC, bbArray);
      if (subject != null && subject.length() > 0)
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
      if (content != null && content.length() > 0)
      {
        if (isHtml)
          intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(content));
        else
          intent.putExtra(Intent.EXTRA_TEXT, content);          
      }
      

      try
      {
        activity.startActivity(Intent.createChooser(intent,
                                                    "Send email via"));
      }
      catch (android.content.ActivityNotFoundException ex)
      {
        notice("No application available to send email.");
      }
    }
  }
  
  /*    **********************************************************    */
  public void showExternalUrl(String url)
  {
    final Activity localActivity = getActiveActivity();
    if (localActivity != null)
    {
      final String localUrl = url;
      Runnable runnable = new Runnable() {
        
        public void run()
        {
          String replacedUrl = localUrl.replaceAll( "&amp;", "&" );
          Uri uri = Uri.parse( replacedUrl );
          final Intent intent = new Intent(  Intent.ACTION_VIEW, uri);
          intent.addCategory(Intent.CATEGORY_BROWSABLE);
          try
          {
            localActivity.startActivity(intent);
          }
          catch (final ActivityNotFoundException aex)
          {
            Log.w("Controller", "showExternalUrl():" + aex.getMessage());
          }
        }
      };
      
      if ( applicationState.getGlobalBoolean(KEY_NOURLCONF) || url.contains( "market://" ) )
      {
        runnable.run();
      }
      else
        ask(getActiveActivity(), "The link you have chosen will be launched in the default browser", "Continue", runnable, "Cancel", null);
    }
  }
  
  public boolean showPopupTopic(final Reference reference, final Bundle bundle)
  {
    // Shows a topic as a popup: a running title group handles it; otherwise an existing popup
    // activity shows it, or TopicPopupActivity is started from the active activity with url and
    // section ordinal.
    boolean ok = setActiveTitle(reference.getTitle());
    
    if ( brandingEnterMessage == null && brandingLeaveMessage == null )
    {
      
    
    
    if (ok == true)
    {
      if (titleActivity == null)
      {
        if (topicPopupActivity == null)
        {
          Intent intent = new Intent(homeActivity, TopicPopupActivity.class);
          if (bundle != null)
            intent.putExtras(bundle);
          intent.putExtra("url", reference.getUrl());
          intent.putExtra("ordinal", getInitialSectionOrdinal(reference));

          Activity activity = getActiveActivity();
          if ( activity != null )
            activity.startActivity(intent);
        }
        else {
          topicPopupActivity.showReference(reference, bundle);
        }
      }
      else
      {
        titleActivity.showPopupTopic(reference, bundle);
      }  
      }
    }
    else
    {
      
      final Runnable temp =   new Runnable() {
        
        public void run()
        {
           titleManager.releaseTitle( activeTitle );
           activeTitle = reference.getTitle();
           showPopupTopic(reference, bundle);
        }
      };

      if ( brandingEnterMessage != null && brandingLeaveMessage != null )
      {
        alert( brandingEnterMessage, temp );
        alert( brandingLeaveMessage );
      }
      else if ( brandingEnterMessage != null )
      {
        alert( brandingEnterMessage, temp );
      }
      else
      {
        alert( brandingLeaveMessage, temp );
      }

      
    }
    return ok;
  }
  
  /*    **********************************************************    */
  public boolean showTopic(final Reference reference, final Bundle bundle)
  {
    // Opens a topic in the title group, or starts a new group with url, section ordinal, legal
    // policy and notification names.
    boolean ok = setActiveTitle(reference.getTitle());
    boolean withoutBrandingMessage = false;
    
        
    if ( bundle != null )
    {
      // Read after setActiveTitle, which reset the field, so the bundle's legalPolicy value wins.
      isTitleExceptLaunch = bundle.getBoolean("legalPolicy");
      withoutBrandingMessage = bundle.getBoolean("nobrandingmessage");
    }  
    
    if ( brandingEnterMessage == null && brandingLeaveMessage == null )
    {
    
    if (ok == true)
    {
      if (titleActivity == null)
      {
        Intent intent = new Intent(homeActivity, TitleActivityGroup.class);
        if (bundle != null)
          intent.putExtras(bundle);
        intent.putExtra("type", "topic");
        intent.putExtra("url", reference.getUrl());
        intent.putExtra("ordinal", getInitialSectionOrdinal(reference));
        intent.putExtra("legalPolicy", isTitleExceptLaunch);
        Notification[] tempNotification = reference.getTopic().getNotifications();
        
        if ( tempNotification != null )
        {
          String[] tempNotificationArray = new String[tempNotification.length];
          int i = 0;
          for ( Notification notification : tempNotification )
          {
            // Each entry is the notification name followed directly by its publisher document id,
            // with no separator; for example "N1" and "DOC" give "N1DOC".
            tempNotificationArray[i++] = notification.getName()+ notification.getPublisherDocID();
          }
          
          intent.putExtra("notificationentry", tempNotificationArray);
        }
        homeActivity.startActivity(intent);
      }
      else
      {
        titleActivity.showTopic(reference, bundle);
      }
    }
    }
    else
    {
      final Runnable temp =   new Runnable() {
        
        public void run()
        {
           titleManager.releaseTitle( activeTitle );
           activeTitle = reference.getTitle();
           // The rerun always carries legalPolicy, creating a bundle when none was given.
           Bundle tempBundle = bundle;
           if ( tempBundle == null )
             tempBundle = new Bundle();
           tempBundle.putBoolean("legalPolicy", isTitleExceptLaunch);
           showTopic(reference, tempBundle);
        }
      };
      
      if ( withoutBrandingMessage )
      {
        bundle.remove( "nobrandingmessage" );
        temp.run();
      }
      else
      {
    
      if ( brandingEnterMessage != null && brandingLeaveMessage != null )
      {
        alert( brandingEnterMessage, temp );
        alert( brandingLeaveMessage );
      }
      else if ( brandingEnterMessage != null )
      {
        alert( brandingEnterMessage, temp );
      }
      else
      {
        alert( brandingLeaveMessage, temp );
      }
      
      }
      
    }
    return ok;
  }
  
  /*    **********************************************************    */
  public boolean showForm(final Reference reference, final Bundle bundle)
  {
    // Same flow as showTopic with intent type "form", but without the legal policy extra and
    // without the "nobrandingmessage" bypass.
    boolean ok = setActiveTitle(reference.getTitle());
        
    if ( brandingEnterMessage == null && brandingLeaveMessage == null )
    {
    
    if (ok == true)
    {
      if (titleActivity == null)
      {
        Intent intent = new Intent(homeActivity, TitleActivityGroup.class);
        if (bundle != null)
          intent.putExtras(bundle);
        intent.putExtra("type", "form");
        intent.putExtra("url", reference.getUrl());
        intent.putExtra("ordinal", getInitialSectionOrdinal(reference));
        Notification[] tempNotification = reference.getTopic().getNotifications();
        if ( tempNotification != null )
        {
          String[] tempNotificationArray = new String[tempNotification.length];
          int i = 0;
          for ( Notification notification : tempNotification )
          {
            tempNotificationArray[i++] = notification.getName()+ notification.getPublisherDocID();
          }
          
          intent.putExtra("notificationentry", tempNotificationArray);
        }
        homeActivity.startActivity(intent);
      }
      else
      {
        titleActivity.showForm(reference, bundle);
      }
    }
    }
    else
    {
      final Runnable temp =  new Runnable() {
        
        public void run()
        {
           titleManager.releaseTitle( activeTitle );
           activeTitle = reference.getTitle();
           showForm(reference, bundle);
        }
      };
      
      if ( brandingEnterMessage != null && brandingLeaveMessage != null )
      {
        alert( brandingEnterMessage, temp );
        alert( brandingLeaveMessage );
      }
      else if ( brandingEnterMessage != null )
      {
        alert( brandingEnterMessage, temp );
      }
      else
      {
        alert( brandingLeaveMessage, temp );
      }
      
      
    }
    return ok;
  }
  
  /*    **********************************************************    */
  public boolean showSearch()
  {
    // An empty bundle rather than null, so a running title group always receives one.
    return showSearch(new Bundle());
  }
  /*    **********************************************************    */
  public boolean showSearch(Bundle bundle)
  {
    // No title is activated and the result is always true.
    boolean ok = true;
    
    if (titleActivity == null)
    {
      Intent intent = new Intent(homeActivity, TitleActivityGroup.class);
      if (bundle != null)
        intent.putExtras(bundle);
      intent.putExtra("type", "search");
      homeActivity.startActivity(intent);
    }
    else
    {
      titleActivity.showSearch(bundle);
    }
    return ok;
  }
  /*    **********************************************************    */
  public int getInitialIndexPosition(final Title title)
  {
    // The throwaway bundle receives and may lose the "ordinal" hint; only the position is
    // returned.
    Bundle bundle = new Bundle();
    return getInitialIndexPosition( title, bundle );
  }
  /*    **********************************************************    */
  private int getInitialIndexPosition(final Title title, final Bundle bundle)
  {
    // Order of choice: the fixed attribute 0 (a number, an index name or the TOC name), then the
    // stored last index, then the first index, or -1 when there are none; the index count stands
    // for the TOC. The "ordinal" hint is kept only when the fixed attribute yields the result, or
    // when there is no attribute and the stored index is valid.
    int position = 0;;
    
    // The last position is read for activeTitle, not title, so an active title must be set before
    // this runs.
    if (applicationState.containsKey(activeTitle.getDocumentId(), KEY_LASTPOSITION))
    {
        bundle.putInt( "ordinal", applicationState.getIntValue(activeTitle.getDocumentId(), KEY_LASTPOSITION));
    }
        
    // Attribute 0 holds the fixed initial index
    String idxDecode = title.getAttribute( 0 ); 
    
    if (idxDecode != null)
    {
      try
      {
        position = Integer.parseInt(idxDecode);
        // Example with five indexes: "2" returns 2, "-1" with a TOC returns 5, and "9" drops the
        // hint and falls through to the stored last index.
        if (position >= 0 && position < title.getIndexCount())
          return position;
        else if (position == -1 && activeTitle.hasToc())
          return title.getIndexCount();
        else
        	bundle.remove( "ordinal" );
      }
      catch (NumberFormatException e)
      {
        // A non-numeric attribute names either an index or the TOC; for example "Drugs" matching
        // an index's name returns that index's ordinal.
        Index index = title.getIndex(idxDecode);
        if (index != null)
          return index.getOrdinal();
        else if (activeTitle.hasToc() 
                 && activeTitle.getToc().getDisplayName().equals(idxDecode))
          return title.getIndexCount();
        else
        	bundle.remove( "ordinal" );
      }
    }
    
    if (applicationState.containsKey(title.getDocumentId(), KEY_LASTINDEX))
    {
      position = applicationState.getIntValue(title.getDocumentId(), KEY_LASTINDEX);
      if (position >= 0 && position < title.getIndexCount())
        return position;
      else if (position == -1 && activeTitle.hasToc())
        return title.getIndexCount();
    }
    
    bundle.remove( "ordinal" );
    position = title.getIndexCount() > 0?0:-1; 
    return position;
  }
  /*    **********************************************************    */
  public int getInitialSectionOrdinal(final Reference reference)
  {
    // The stored last section for the reference's title (0 when absent) is passed to
    // reference.getSection, and that result is returned.
    int sectionOrdinal = 0;
    if (applicationState.containsKey(reference.getTitle().getDocumentId(), 
                                     KEY_LASTSECTION))
    {
      sectionOrdinal = applicationState.getIntValue(reference.getTitle().getDocumentId(), 
                                                    KEY_LASTSECTION);
    }
    
    return reference.getSection(sectionOrdinal);
  }
  /*    **********************************************************    */
  public String getResource(String absolutePath)
  {
    // Reads a classpath resource as UTF-8 text; a missing resource or any read error returns null.
    String resource = null;
    
    InputStream is = null;
    try
    {
      is = this.getClass().getResourceAsStream(absolutePath);
      InputStreamReader isr = new InputStreamReader(is, "utf-8");
      char[] buffer = new char[8196];
      int bytesRead;
      StringBuffer sb = new StringBuffer();
      
      bytesRead = isr.read(buffer);
      while (bytesRead > 0)
      {
        sb.append(buffer, 0, bytesRead);
        bytesRead = isr.read(buffer);
      }
      resource = sb.toString();
    }
    catch (Exception e)
    {
      resource = null;
    }
    finally
    {
      if (is != null)
        try
        {
          is.close();
        }
        catch (Exception e)
        {
          System.out.println("Controller.getResource(String): "+e);
        }
    }
    return resource;
  }
  
  
  /*    **********************************************************    */
  private String getTodayDateString()
  {
    // Formats today in the default time zone as yyyy/MM/dd, the form compared against KEY_TODAY
    // and daily-topic index keys.
    SimpleDateFormat df = (SimpleDateFormat)SimpleDateFormat
                          .getDateInstance(SimpleDateFormat.SHORT);
    df.applyPattern("yyyy/MM/dd");
    
    String currentDate = df.format(new Date());
    
    return currentDate;
  }
  /*    **********************************************************    */
  public Uri copyContent(Reference streamingRef)
  {
    // Writes a topic's bytes to a file in the STREAMIN directory and returns a uri for it, or null
    // on failure. The directory is emptied first, so only the latest copy exists.
    Uri uri = null;
    DataSource ds = DataSource.getInstance();
    ds.removeDir("STREAMIN");
    
    String ext;
    String fname = streamingRef.getTopicUrl();
    // The extension comes from the topic url and the base name from the display name; for example
    // url "media/clip.mp4" and display name "Intro" give "Intro.mp4", and the retry below uses
    // "Intro2.mp4".
    int pos = fname.lastIndexOf('.');
    if (pos > 0)
      ext = fname.substring(pos);
    else
      ext = "";
    
    OutputStream os = null;
    fname = streamingRef.getDisplayName() + ext;
    
    try
    {
      os = ds.openOutputStream(7, "STREAMIN", fname);
    }
    catch (Exception e)
    {
      System.out.println("Controller.copyContent(Reference): "+e);
    }
    
    if (os == null)
    {
    fname = streamingRef.getDisplayName() + "2" + ext;
    
    try
    {
      os = ds.openOutputStream(7, "STREAMIN", fname);
    }
    catch (Exception e)
    {
      System.out.println("Controller.copyContent(Reference): "+e);
    }
    }
    if (os != null)
    {
      InputStream is = null;
      
      try
      {
        is = streamingRef.getTopic().openInputStream();
        byte[] buffer = new byte[8192];
        int bytesRead = is.read(buffer);
        while (bytesRead > 0) 
        {
          os.write(buffer, 0, bytesRead);
          bytesRead = is.read(buffer);
        }
        
        // The uri is set only after the whole stream is written, so a failed copy returns null.
        uri = Uri.parse(ds.getUrlFor("STREAMIN", fname));
      }
      catch ( Exception e)
      {
        Log.w("Controller.copyContent: ", e);
      }
      finally
      {
        DataSource.close(is);
        DataSource.close(os);
      }
    }
    
    return uri;
  }
  
  public String mapToMime(String mimeUrl)
  {
    String mime = null;
    // Looks up the text from the last '.' to the end, so "a.mp4" maps to video/mp4, while
    // "a.mp4?x=1" or "host.com/file" gives null.
    int period = mimeUrl.lastIndexOf('.');
    if ( period >= 0 && mimeMapping != null )
    {
      mime = mimeMapping.get( mimeUrl.substring(period) );      
    }
    
    return mime;
  }
  
  public void setVoucher( boolean isVoucher )
  {
    // The voucher flags are plain state for other screens; nothing here reads them.
    this.isVoucher = isVoucher;
  }
  
  public boolean getVoucher()
  {
    return isVoucher;
  }
  
  public void setVoucherForSplash( boolean isVoucherSplash )
  {
    this.isVoucherSplash = isVoucherSplash;
  }
  
  public boolean getVoucherForSplash()
  {
    return isVoucherSplash;
  }
  
  public void saveSharedUserId(String userName)
  {
    // Replaces the provider's rows with a single row holding the user name; nothing happens
    // without an active activity.
    Activity activity = getActiveActivity();
    if ( activity != null )
    {
      contentResolver = activity.getContentResolver();
      
      ContentValues values = new ContentValues();
      values.put("username", userName );
      
      String selection = null;
      Uri rowUri = Uri.parse(BelrilorAccountInfoProvider.CONTENT_URI+"");
      contentResolver.delete(rowUri,selection,null);
      contentResolver.insert(BelrilorAccountInfoProvider.CONTENT_URI, values);
    }
  }
  public void assignUnlockCodeToTitles()
  {
    // Only titles that are still locked are passed to the DRM manager.
    Title[] titles = titleManager.getTitles();
    int titlesNum = titles.length;
    
    for ( int i = 0; i < titlesNum; ++i )
    {
      Title title = titles[i];
      if (! title.isUnlocked() )
        drmManager.assignUnlockCodeToTitle(title);
    }
  }
  
  public boolean hasReaderUpdate()
  {
    // Needs initialize, since updateManager is used directly.
    return updateManager.getReaderItem() != null;
  }
  
  public void refreshTabs()
  {
    if ( controller.homeActivity != null )
      controller.homeActivity.refreshTabs();
  }
  
  public void registerNewProduct( String documentId, String version )
  {
    // Thin wrappers that forward package registration and updates to the title manager.
    getTitleManager().registerPackage(documentId, version);
  }
  
  public void startUpdate( String documentId )
  {
    // Despite its name, this only prepares the title manager for an update; it does not start
    // UpdateManager.
    getTitleManager().prepareUpdate( documentId );
  }
  
  public void prepareUpdate( String documentId )
  {
    // Unregisters the title and drops its state and history but, unlike unregisterProduct, keeps
    // its package registered.
    getTitleManager().prepareUpdate( documentId );
    getTitleManager().unregister( documentId );
    applicationState.removeTitle(documentId);
    historyManager.removeAllEntries(documentId);
  }
  
  public void registerUpdate(String origDocumentId, String finalDocumentId,
                             String version)
  {
    getTitleManager().registerUpdate(origDocumentId, finalDocumentId, version);
  }
  
  public void registerUpdate(String documentId, String version)
  {
    getTitleManager().registerUpdate(documentId, version);
  }
  

  /*    **********************************************************    */
  @Override
  public void unregisterProduct( String documentId )
  {
    // Removes the title, its stored state, its history entries and finally its package
    // registration.
    getTitleManager().unregister( documentId );      
    applicationState.removeTitle(documentId);
    historyManager.removeAllEntries(documentId);
    getTitleManager().unregisterPackage(documentId);
  }
  /*    **********************************************************    */
  public void unregisterProduct(String[] productList )
  {  
    // Each id's title, state and history is removed, but only the first id's package is
    // unregistered, so the list must hold at least one id.
    int productListSize = productList.length;
    for ( int i=0; i < productListSize ; i++ )
    {
      getTitleManager().unregister( productList[i] );
      applicationState.removeTitle(productList[i]);
      historyManager.removeAllEntries(productList[i]);       
    }
    getTitleManager().unregisterPackage(productList[0]);
  }
  /*    **********************************************************    */
  public void trackTopic( Topic topic )
  {
    // Events are stamped with the current time.
    titleManager.getTrackingManager().trackTopic(topic, new Date() );
  }
  /*    **********************************************************    */
  public void trackClickToCall( Topic topic, String phoneNumber )
  {
    titleManager.getTrackingManager().trackClickToCall(topic, phoneNumber, new Date() );
  }   
  /*    **********************************************************    */
  public Bitmap getWallPaper()
  {
    // Decoded on first use and cached; initializeWallPaper forces a new decode.
    if( mWallpaperBitmap == null )
    {
      int wallpaperId = getWallPaperResId();
      intializeWallpaper(wallpaperId);
    }
    
    return mWallpaperBitmap;
  }
  
  /*    **********************************************************    */
  public int getWallPaperResId()
  {
    // Resolves the stored wallpaper name to a resource id; when the name is blank or unknown, the
    // default is used and stored, which also decodes it.
    Resources res;
    String wallpaperResName;
    int wallpaperId = -1;
    res = getArtApplicationContext().getResources();
    
    wallpaperResName = getApplicationState().getGlobalString( KEY_WALLPAPER );
    if( wallpaperResName != null && TextUtils.getTrimmedLength( wallpaperResName ) > 0 )
    {
      // With null type and package, the stored string must be a full resource name as produced by
      // getResourceName.
      wallpaperId = res.getIdentifier(wallpaperResName, null, null);
    }
    
    if( wallpaperId <= 0 )
    {
      wallpaperId = DEFAULT_WALLPAPER;
      setWallPaperResId( wallpaperId );
    }
    else
    {
      wallpaperResName = res.getResourceName( wallpaperId );
    }
    return wallpaperId;
  }
  /*    **********************************************************    */  
  public void setWallPaperResId( int resId )
  {
    // Non-positive ids fall back to the default; the name is saved at once and the bitmap is
    // decoded again.
    if( resId <= 0 )
    {
      resId = DEFAULT_WALLPAPER;
    }
    
    ApplicationStateImpl applicationState = getApplicationState();
    if( applicationState != null )
    {
      String resName;
      resName = getArtApplicationContext().getResources().getResourceName(resId);
      // Storing the name rather than the numeric id keeps the preference valid if resource ids
      // change between builds.
      applicationState.setGlobalString( KEY_WALLPAPER, resName ); 
      applicationState.save();
      intializeWallpaper(resId);
      
    }
  }
  /*    **********************************************************    */
  private void intializeWallpaper(final int wallpaperId)
  {
    // Decodes at ARGB_8888 without dithering; the old bitmap is recycled before being replaced, so
    // anyone still holding it must not draw it afterwards.
    if( mOptions == null )
    {
      mOptions = new BitmapFactory.Options();
      mOptions.inDither = false;
      mOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
    }
    try
    {
      final Bitmap temp = BitmapFactory.decodeResource(
          getArtApplicationContext().getResources(),
          wallpaperId, 
          mOptions);

      // A cancelled decode keeps the current wallpaper and recycles the partial result.
      if (!mOptions.mCancel)
      {
        if( mWallpaperBitmap != null )
          mWallpaperBitmap.recycle();        
        mWallpaperBitmap = temp;
      }
      else if (temp != null)
      {
        temp.recycle();
      }
    }
    catch (OutOfMemoryError ex)
    {
      // Out of memory or a decode error leaves no wallpaper; the next getWallPaper call tries
      // again.
      mWallpaperBitmap = null;
    }
    catch(RuntimeException ex)
    {
      mWallpaperBitmap = null;
    }
  }
  
  /**
   * Decoded once and cached; appContext is only used for that first decode.
   */
  public Bitmap getSplashBitmap(Context appContext)
  {
    int splashImageId = R.drawable.splash;
    if( mSplashBitmap == null )
    {
      intializeSplash(splashImageId,appContext);
    }
    return mSplashBitmap;
  }
  /*    **********************************************************    */
  private void intializeSplash(final int splashId, Context context)
  {
    // Shares mOptions and the cancel rule with the wallpaper decoder.
    if( mOptions == null )
    {
      mOptions = new BitmapFactory.Options();
      mOptions.inDither = false;
      mOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
    }
    try
    {
      final Bitmap temp = BitmapFactory.decodeResource(
          context.getResources(),
          splashId, 
          mOptions);

      if (!mOptions.mCancel)
      {
        if( mSplashBitmap != null )
          mSplashBitmap.recycle();        
        mSplashBitmap = temp;
      }
      else if (temp != null)
      {
        temp.recycle();
      }
    }
    catch (OutOfMemoryError ex)
    {
      mSplashBitmap = null;
    }
    catch(RuntimeException ex)
    {
      mSplashBitmap = null;
    }
  }
  
  public int getAllAppsViewPreference()
  {
    // Defaults to 0 and logs read failures; any negative stored value becomes 1.
    int viewMode = 0;
    ApplicationStateImpl appState = getApplicationState();
    if ( appState != null)
    {
      try
      {
        viewMode = appState.getGlobalInt(KEY_ALL_APPS_VIEW_PREF);
      }
      catch (Exception ex)
      {
        Log.w("Controller", ex);
      }
    }
    if(viewMode<0)
      viewMode = 1;
    return viewMode;
  }
  /*    **********************************************************    */  
  public void setAllAppsViewPreference( final int status )
  {
    // The choice is saved at once.
    ApplicationStateImpl appState = getApplicationState();
    if ( appState != null)
    {
        appState.setGlobalInt(KEY_ALL_APPS_VIEW_PREF,status);
        appState.save();
    }
  }
  public boolean isOnline()
  {
    // True while a network is connected or still connecting; false without an active activity.
    // isInternetConnectionAvailable is stricter and uses the application context.
    boolean result = false;
    final Context context = getActiveActivity();
    if ( context != null )
    {
      final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      if ( cm != null )
      {
        final NetworkInfo network = cm.getActiveNetworkInfo();
        if ( network != null )
          result = network.isConnectedOrConnecting();
      }
    }
    return result;
    }
  private void dbgLog( final String msg )
  {
    Log.d( "Controller", msg );
  }
  
  /*    **********************************************************    */
  public Drawable getDrawableIconForTitle( final String docId )
  {
    // null when there is no application context; the icon choice is made by ImageListItem for the
    // document id.
    Drawable icon = null;
    final Context context = getController().getArtApplicationContext();
    if ( context != null )
    {
      final Resources res = context.getResources();
      if ( res != null )
        icon = ImageListItem.determineLauncherIcon( res, docId );
    }
    return icon;
  }
  /*    **********************************************************    */
  public void addToEmailMeList(Topic topic, String data)
  {
    // Both queues belong to the title manager; reInitialize clears the email-me queue.
    titleManager.getEmailMeManager().emailMe(topic,data);
  }
  
  /*    **********************************************************    */
  public void addToEmailAttachmentList(String address, String userComment, String userEmail, Vector<AttachmentDetails> attachmentDetailsVector)
  {
    titleManager.getEmailAttachmentManager().emailAttachment(address, userComment, userEmail, attachmentDetailsVector);
  }
  
    /*    **********************************************************    */
  public void showEmailMe(Context c, Topic topic)
  {
    // Shown at once on the given context.
    Dialog dialog = new EmailMeDialog(c, topic);
    dialog.show();
  }
  public void showNotifications(Context c, Notification ntf, HistoryEntry entry)
  {

    // Shows a dialog for an already chosen notification.
    Dialog dialog = new NotificationDialog(c, ntf, entry );
    dialog.show();
  }
  /*    **********************************************************    */
  public void showNotifications(Context c, Topic topic, HistoryEntry entry)
  {
    NotificationDialog dialog = new NotificationDialog(c, topic, entry );
    // Shown only when the dialog found a notification for the topic.
    if ( dialog.getNotification() != null )
    dialog.show();
  }
  
  public void logNotifications()
  {
    try
    {
      // Save errors are only printed.
      controller.getTitleManager().getNotificationManager().save();
    }
    catch (Exception ex)
    {
      System.out.println("Controller.logNotifications: "+ex);
    }
  }
  
  /*    **********************************************************    */
  @Override
  public NativeMedAlertManager getNativeMedAlertManager()
  {
    // Created in initialize; null before that.
    return medAlertManager;     
  }  
  public void setCurrentMedAlertItem(MedAlertItem currentMedAlertItem)
  {
    this.currentMedAlertItem = currentMedAlertItem;
  }
  
  public MedAlertItem getCurrentMedAlertItem()
  {
    return currentMedAlertItem;
  }
  
  public void showFormularyPlanSelectionDialog(TopicActivity activity, Title title, Reference reference, HistoryEntry entry)
  {
    // The history entry argument is not passed to the dialog.
    FormularyPlanSelectionDialog dialog = new FormularyPlanSelectionDialog(activity, title, reference);
    dialog.show();
  }
  
  public void isSafeToUpdate(Runnable runnable)
  {
    // The update manager decides when the runnable runs.
    updateManager.isSafeToUpdate(runnable);
  }
  /*    **********************************************************    */
  public boolean showPanel(Title title)
  {
    // Activates the title without navigating; any branding messages stay in the fields for the
    // caller to read.
    return setActiveTitle(title);
  }
  
  public boolean showPanelFromVoucher(Title title)
  {
    // Voucher activation skips the branding messages.
    return setActiveTitle(title, true);
  }
  
  public void releaseActiveTitle( boolean lastTitleRemoved )
  {
    // Computes the exit message for the current title; the title is released only when there is no
    // exit message or the last title was removed, otherwise it stays active so the caller can show
    // getBrandingLeaveMessage first.
    brandingLeaveMessage = null;
    ColorContext cc = ColorContext.getInstance();
    if (lastTitleRemoved && cc.getColorSchemeCount() > 1)
      cc.popColorScheme();
    
    setBrandingExitMessage( activeTitle );
    if ( brandingLeaveMessage == null || lastTitleRemoved )
    {
    titleManager.releaseTitle( activeTitle );
    activeTitle = null;
    }    
  }
  
  public void refreshAllTitleState()
  {
    // Clears both messages, pops every scheme except the base one and releases the active title.
    brandingLeaveMessage = null;
    brandingEnterMessage = null;
    ColorContext cc = ColorContext.getInstance();
    while( cc.getColorSchemeCount() > 1 )
    {
      cc.popColorScheme();
    }
    if (titleManager != null)
    {
      titleManager.releaseTitle( activeTitle );
      activeTitle = null;
    }    
  }
  
  @Override
  public PanelElement getPersonalityPanelElement()
  {
    // Only forwards to the base implementation.
    return super.getPersonalityPanelElement();
  }
  
  private void saveHistory()
  {
    // Both saves skip managers that were never created.
    if (historyManager != null)
      historyManager.save();
  }
  
  private void saveBookmark()
  {
    if (bookmarkManager != null)
      bookmarkManager.save();
  }
  
  @Override
  public void setPersonalityPanelElement(final PanelElement personality)
  {
    // Saves the current personality's history and bookmarks, clears all three lists in memory,
    // switches personality, then loads the lists again after the new element is in place; the
    // backstack is cleared without being saved.
    saveHistory();
    saveBookmark();
    backstackManager.removeAllEntries();
    historyManager.removeAllEntries();
    bookmarkManager.removeAllEntries();
    
    super.setPersonalityPanelElement(personality);
    
    historyManager.load();
    backstackManager.load();
    bookmarkManager.load();
  }
  
  public void handleLink( final String[] keywords, final Title title )
  {
    try
    {
      // Matches the keywords within the title's creator group; any failure shows "Unsupported
      // link".
      final LinkManager linkManager = new LinkManager(getActiveActivity(), null, title);
      final LinkMatch[] matches = title.matchingKeywords( keywords );
      linkManager.selectMatch(matches, controller.getTitleManager().getTitleGroupByCreatorId(title.getCreatorId()));
    }
    catch (Exception e)
    {
      alert( "Unsupported link", null );
    }
    
  }
  
  /*    **********************************************************    */
  
  public void initializeUpdateClients()
  {
    // Needs initialize, since updateManager is used directly.
    updateManager.initializeClients();
  }
  
  
  /*    **********************************************************    */  

  public void onAccountChanged( final boolean accountValidated, final String userName, final String password, final String oldUserName, final AccountActivity accountActivity, final VoucherManager voucherManager )
  {
    // Acts only on a validated account. A switch from a non-empty old user to a different one
    // re-applies everything on a worker thread behind a spinner; otherwise an account screen just
    // stores the credentials through setAccountInfo. oldUserName must not be null.
    if ( accountValidated )
    {
      final Activity activity = getActiveActivity();
      if ( ! oldUserName.equals( userName ) && oldUserName.length() > 0 && activity != null )
      {
        activity.runOnUiThread( new Runnable() {
          public void run()
          {
            HomeActivity homeActivity = getHomeActivity();
            if (homeActivity != null)
              homeActivity.setReleaseNotesLaunched(false);
            
            final ProgressDialog progressDialog = ProgressDialog.show( getActiveActivity(), "",
                "Applying account settings...", false );
            final ProductCheck productCheck = new ProductCheck( controller )
            {
              public void run()
              {
                // A failed deregistration only dismisses the spinner and keeps the old account's
                // state.
                if ( deregisterAccount() )
                {
                  // A new account restarts the rating countdown: usage count and first-launch time
                  // are both reset.
                  handleAppRatingDialogCriteria(true, true, false);
                  applicationState.setGlobalString( KEY_EULA, "done" );                 
                  applicationState.setGlobalString( "/RegistrationScreen/User", userName );
                  saveSharedUserId(userName);
                  applicationState.setGlobalString( "/RegistrationScreen/Password", password );
                  applicationState.setGlobalBoolean( "/RegistrationScreen/Valid", true );
                  applicationState.save();
                  // reInitialize posts its UI work itself, which is needed because this runs on
                  // the ProductCheck thread.
                  reInitialize();
                  if ( accountActivity != null )
                    launchResourceActivity( accountActivity );
                  else if ( voucherManager != null )
                  {
                    voucherManager.initialRegistration( voucherManager.getInitialRegistrationBundle() );
                    voucherManager.verifySerialKey();
                    
                  }
                  initializeUpdateClients();
                  updateManager.initializeUpdates();
                  medAlertManager.accountChanged();
                  progressDialog.dismiss();
                  
                  if ( accountActivity != null )
                    accountActivity.finish();
                }
                else
                {
                  progressDialog.dismiss();
                }
              }            
            };
            final Thread productCheckThread = new Thread( productCheck );
            productCheckThread.start();
          }
        } ); 
      }
      else if (accountActivity != null)
      {      
        setAccountInfo(accountActivity,userName,password);
      }
    }
  }
  
  public void setAccountInfo(final AccountActivity accountActivity, final String userName, final String password)
  {
    // Stores the credentials, resets the rating usage count (but not its start time), clears
    // queued updates, saves, then opens the next screen and closes the account screen.
    applicationState.setGlobalString( "/RegistrationScreen/User", userName );
    controller.saveSharedUserId(userName);
    applicationState.setGlobalString( "/RegistrationScreen/Password", password );
    applicationState.setGlobalBoolean( "/RegistrationScreen/Valid", true );
    handleAppRatingDialogCriteria(true, false, false);
    medAlertManager.accountChanged();
    updateManager.clearUpdates();
    applicationState.save();
    launchResourceActivity( accountActivity );
    if ( accountActivity != null )
      accountActivity.finish();
  }
  
  private void launchResourceActivity( AccountActivity accountActivity )
  {
    // The "onSuccess" extra picks the next screen: "UpdateResourcesActivity" opens updates; any
    // other value, including none, opens free resources with the onlyFreeSerialNumber flag passed
    // along.
    if ( accountActivity != null )
    {
      Intent accountActivityIntent = accountActivity.getIntent();
      String onsuccessClassName = accountActivityIntent.getStringExtra("onSuccess");
      if( "FreeResourcesActivity".equals(onsuccessClassName))
      {
        final Intent freeResourcesActivity = new Intent( controller.getActiveActivity(), FreeResourcesActivity.class );
        freeResourcesActivity.putExtra("onlyFreeSerialNumber",accountActivityIntent.getBooleanExtra("onlyFreeSerialNumber", false) );
        accountActivity.startActivity(freeResourcesActivity);
      }
      else if ("UpdateResourcesActivity".equals(onsuccessClassName))
      {
        final Intent updateResourcesActvitiyIntent = new Intent( controller.getActiveActivity(), UpdateResourcesActivity.class );
        accountActivity.startActivity(updateResourcesActvitiyIntent);
      }
      else
      {
        final Intent freeResourcesActivity = new Intent( controller.getActiveActivity(), FreeResourcesActivity.class );
        freeResourcesActivity.putExtra("onlyFreeSerialNumber",accountActivityIntent.getBooleanExtra("onlyFreeSerialNumber", false) );
        accountActivity.startActivity(freeResourcesActivity);
      }
      accountActivity.setResult(Activity.RESULT_OK);
    }
  }
  /*-------------- INITIALIZE WALLPAPER AND SPLASH AND THEMES--------------*/
  public void initializeWallPaper()
  {
    // Forces a new decode by dropping the cached bitmap before calling getWallPaper.
    mWallpaperBitmap = null;
    getWallPaper();
  }
  
  /*    **********************************************************    */
  public void setSyscapeEulaDisplayed(boolean _isDisplayed)
  {
    // true stores "done" under KEY_EULA; false removes the key. Nothing is saved here.
    ApplicationState applicationState = getApplicationState();
    if(_isDisplayed)
	  {
      applicationState.setGlobalString( KEY_EULA, "done" );
	  }
	  else
	  {
	      applicationState.removeGlobalKey( KEY_EULA );
	  } 
  }
  
  public AccountActivity getAccountActivity()
  {
    return accountActivity;
  }
  /**
   * Account screen registered through setAccountActivity.
   */
  private AccountActivity accountActivity;
  /**
   * Pending timer tasks; the rating task is replaced on each scheduling, and the ad-state task
   * prevents duplicate scheduling.
   */
  private TimerTask remedySaveStateTimerTask,androidRatingDialogTimerTask;
  /**
   * On the first call, already registered users are excluded from the rating dialog for good, and
   * unregistered ones are included. While included, each registered launch (except "remind later")
   * raises the count; after at least 5 uses and 14 days from the recorded start, the dialog is
   * shown or scheduled.
   */
  public void handleAppRatingDialogCriteria(boolean _accountChanged, boolean _setFirstLaunchTime, boolean _remindLater)
  {
    if(!applicationState.containsGlobalKey(KEY_APP_DISPLAY_RATING_DIALOG))
    {
      if( applicationState.getGlobalBoolean("/RegistrationScreen/Valid") )
      {
        applicationState.setGlobalBoolean(KEY_APP_DISPLAY_RATING_DIALOG, false);
      }
      else
      {
        applicationState.setGlobalBoolean(KEY_APP_DISPLAY_RATING_DIALOG, true);
      }
    }
    
    // The count restarts at 0 when missing or when the account changed.
    if( !applicationState.containsGlobalKey(KEY_APP_USED_COUNT) || _accountChanged )
    {
      applicationState.setGlobalInt(KEY_APP_USED_COUNT, 0);
    }
    
    if( applicationState.getGlobalBoolean(KEY_APP_DISPLAY_RATING_DIALOG) )
    {
      int appUsedCount = applicationState.getGlobalInt(KEY_APP_USED_COUNT);
      
      if( applicationState.getGlobalBoolean("/RegistrationScreen/Valid") && !_remindLater )
      {
        applicationState.setGlobalInt(KEY_APP_USED_COUNT, ++appUsedCount);
      }
      
      if( !applicationState.containsGlobalKey(KEY_FIRST_APP_LAUNCHED_TIME_BEFORE_RATING_DIALOG) || _setFirstLaunchTime )
      {
        applicationState.setGlobalLong(KEY_FIRST_APP_LAUNCHED_TIME_BEFORE_RATING_DIALOG, System.currentTimeMillis());
      }
      
      applicationState.save();
      
      // Example: a count reaching 5 ten days after the start schedules the dialog for the
      // remaining four days; a clock set before the start shows nothing.
      if( appUsedCount >= 5 )
      {
        long currentTime = System.currentTimeMillis();
        long appStateTime = applicationState.getGlobalLong(KEY_FIRST_APP_LAUNCHED_TIME_BEFORE_RATING_DIALOG);
        
        if( currentTime > appStateTime )
        {
          // 1209600000 ms = 14 days
          if( ( currentTime - appStateTime ) >= 1209600000 )
          {
            displayRatingDialog();
          }
          else scheduleRatingDialogForDisplay(appStateTime + 1209600000 - currentTime);
        }
      }
    }
  }
  
  private void scheduleRatingDialogForDisplay(long _scheduleTime)
  {
    // The previous task is cancelled, so at most one rating dialog is pending.
    if(androidRatingDialogTimerTask != null)
    {
      androidRatingDialogTimerTask.cancel();
      androidRatingDialogTimerTask = null;
    }
    androidRatingDialogTimerTask = new TimerTask() {  
      public void run() 
      {
        displayRatingDialog();
      }
    };
    Timer t = SharedTimer.getTimer();
    t.schedule(androidRatingDialogTimerTask, _scheduleTime);
  }
  
  private void displayRatingDialog()
  {
    // Needs more than one title, or the "K2UFDATA" title with topics, or a single title other than
    // that one; for example, only that title with no topics shows nothing. Also needs a home
    // screen and a network.
    TitleManager tm = TitleManager.getInstance();
    Title[] mTitles = tm.getTitles();
    
    int medTopicCount = 0;
    Title medTitle = tm.getTitle("K2UFDATA");
    if(medTitle != null)
      medTopicCount = medTitle.getTopicCount();
    
    if((mTitles != null) && (mTitles.length > 1 || ((medTitle != null) && (medTopicCount > 0))
        || ((mTitles.length == 1) && (mTitles[0] != null) && !(mTitles[0].getDocumentId().equals("K2UFDATA")))))
    {
      if((getHomeActivity() != null) && isInternetConnectionAvailable())
      {
        // Shown now when home is the active screen; otherwise home is flagged to show it on focus.
        if((getActiveActivity() != null) && getHomeActivity().equals(getActiveActivity()))
        {
          getHomeActivity().displayRatingDialog();
        }else getHomeActivity().setRatingDialogToBeShownOnHomeScreenFocussed(true);
      }
    }
  }
  
  public boolean isInternetConnectionAvailable()
  {
    // Requires the application context set by installRuntime.
    ConnectivityManager cm = (ConnectivityManager) getArtApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    return (cm.getActiveNetworkInfo()!= null) && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected();
  }
  
  public String getBrandingEnterMessage()
  {
    return brandingEnterMessage;
  }
  
  public String getBrandingLeaveMessage()
  {
    return brandingLeaveMessage;
  }
  
  public void setAccountActivity(AccountActivity _accountActivity)
  {
    accountActivity = _accountActivity;
  }
  
  // Default partner id for Remedy Advertising Global State...
  public static String AD_PARTNER_ID = "BELRILOR";
  public void setRemedyAdsGlobalValue(boolean changeGlobalValue,Activity adActivity)
  {
    // Runs once, or again when forced: clears the ad global state, sets the partner id only on the
    // first run, sets fixed and reader-version values, copies every non-empty product variable
    // under the prefix with the prefix stripped, then sets ReaderMode.
    if((!isGlobalValueAlreadySet) || changeGlobalValue)
    {
      RSAdControl.globalRSAdControl().clearGlobalState(); 
      if (!isGlobalValueAlreadySet)
      {
        RSAdControl.globalRSAdControl().setPartnerId(getGlobalValue( KEY_REMEDY_PARTNERID, AD_PARTNER_ID ), adActivity);
      }
      RSAdControl.globalRSAdControl().setValueForGlobalStateKey("1", "AdTrialUser");
      RSAdControl.globalRSAdControl().setValueForGlobalStateKey(DataSource.getInstance().getReaderVersion().toString(), "readerversion");
      
      ApplicationState appState = getApplicationState();
      String prefix = PREFIX_PRODVARS + "/" + GLOBAL_VARS + "/";
      Enumeration keys = getApplicationState().getGlobalKeys( prefix );
      String value;
      
      if( keys != null )
      {
        while ( keys.hasMoreElements() )
        {
          String key = (String)keys.nextElement();
          value = appState.getGlobalString(key);
          if( value != null && value.length() > 0 )
          {
            // For example, the key prefix + "Foo" is passed as "Foo"; the value comes before the
            // key in these calls.
            key = key.substring( prefix.length() );
            RSAdControl.globalRSAdControl().setValueForGlobalStateKey(value, key);
          }
        }
      }
      checkReaderMode();
      isGlobalValueAlreadySet = true;
    }
  }
  
  public void setRemedyGlobalState()
  {

    // Calls made while a refresh is pending are merged into it; the task runs 30 seconds later and
    // clears the field only when it found a home activity.
    if( remedySaveStateTimerTask == null )
    {
      remedySaveStateTimerTask = new TimerTask() {  
        public void run() 
        {
          if(homeActivity != null)
          {
            setRemedyAdsGlobalValue(true, homeActivity);
            remedySaveStateTimerTask = null;
          }
        }
      };
      Timer t = SharedTimer.getTimer();
      t.schedule(remedySaveStateTimerTask, 30*1000);
    }
  }
  
  private boolean isGlobalValueAlreadySet = false;
  
  private void checkReaderMode()
  {
    // "Paid" as soon as one DRM-protected title is not in the free list; otherwise "Free", which
    // is also the result when that list has not been built.
    String lastPremAppUsed = "Free";
    
    TitleManager tm = TitleManager.getInstance();
    Title[] titlesArray = tm.getTitles();
    
    if((titlesArray != null) && (titlesArray.length > 0))
    {
      Title title;
      String docId;
      for(int i = 0, len = titlesArray.length; i < len; ++i)
      {
        title = titlesArray[i];
        if(title != null)
        {
          if(title.isDRMProtected())
          {
            docId = title.getDocumentId();
            if(freeResources != null && !freeResources.contains(docId))
            {
              lastPremAppUsed = "Paid";
              break;
            }
          }
        }
      }
    }
    
    RSAdControl.globalRSAdControl().setValueForGlobalStateKey(lastPremAppUsed, "ReaderMode");
  }

  public void setAdValuesOnConfigurationChange( Configuration newConfig, RSAdHostView adHostView, View contentView, Activity context )
  {
    // Init needs both the content view and the context; rotation is applied whenever a
    // configuration is given.
    if ( adHostView != null )
    {
      if ( contentView != null && context != null )
        adHostView.Init( contentView, context );
      if ( newConfig != null )
        adHostView.handleSponsorRotation( newConfig.orientation );
    }
  }
  
  public void setAdValuesOnCreate( RSAdHostView adHostView, View contentView, Activity context )
  {
    // Init runs only when all three are given.
    if ( adHostView != null && contentView != null && context != null )
      adHostView.Init( contentView, context );
  }
  
  public void setAdValuesOnResume( RSAdHostView adHostView, View contentView, Activity context )
  {
    if ( adHostView != null && contentView != null && context != null )
    {
      // Re-initialises the ad view and applies the default display's current orientation.
      adHostView.Init( contentView, context );
      Display display = ((WindowManager) context.getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay();
      adHostView.handleSponsorRotation( display.getOrientation() );
    }
  }
  
  public boolean hasInstalledProduct( SerialNumber code, String defaultDocId )
  {
    // A given default id must be installed; otherwise true when any installed title appears in the
    // serial number's decoded bundle, and false when the bundle cannot be decoded.
    if ( defaultDocId != null && getTitle( defaultDocId ) == null )
      return false;
    
    Hashtable<String, DownloadInfo> lookup = new Hashtable<String, DownloadInfo>();
    ProductInfo[] productInfos = code.decodeBundleString();
    if ( productInfos == null )
      return false;
    
    for ( int i = 0; i < productInfos.length; i++ )
    {
      ProductInfo productInfo = productInfos[i];
      DownloadInfo downloadInfo = new DownloadInfo( productInfo );
      lookup.put( productInfo.getDocumentId(), downloadInfo );
    }
    
    // Any installed title that is part of the serial number's bundle counts
    Title[] titles = TitleManager.getInstance().getTitles();
    for ( int i = 0; i < titles.length; i++ )
    {
      if ( lookup.get( titles[i].getDocumentId() ) != null )
        return true;
    }
    return false;
  }

  @Override
  public void varChanged(String creatorId, String name, String value)
  {
    // After the base class handles the variable, a delayed ad-state refresh is scheduled.
    super.varChanged(creatorId, name, value);
    setRemedyGlobalState();
  }
  
  /* Handles Mandatory Update Once the titles are launched from Home Screen */
  public void handleMandatoryUpdate( final Title title, final Runnable noRunnable, final boolean isExitAlertMsg )
  {
    // "Yes" opens UpdateResourcesActivity with the title's id followed by its trimmed UpdateList
    // ids, for example "A, B" giving [docId, "A", "B"]. The "No" or "Exit" button runs noRunnable.
    final Runnable yesRunnable = new Runnable() {
      
      @Override
      public void run()
      {
        final Vector<String> productList = new Vector<String>();
        productList.addElement(title.getDocumentId());
        final String updateListCSV = title.getConfigurationAttribute( "UpdateList" );
        if ( updateListCSV != null )
        {
          final String[] updateList = TypeConversions.csvToStringArray( updateListCSV );
          for ( int i = 0; i < updateList.length ; ++i )
          {
            productList.addElement( updateList[i].trim() );
          }
    
        }
        final String[] documentIds = new String[productList.size()];
        productList.copyInto(documentIds);
        productList.removeAllElements();
        final Activity activity = getActiveActivity();
        if ( activity != null )
        {
          activity.runOnUiThread( new Runnable() {
            
            @Override
            public void run()
            {
              final Intent updateResourcesActivity = new Intent( controller.getActiveActivity(), UpdateResourcesActivity.class );
              updateResourcesActivity.putExtra("extraDownloadDocId", documentIds);
              activity.startActivity(updateResourcesActivity);
            }
          });
        }
      }
    };
    String noText = "No";
    if ( isExitAlertMsg )
      noText = "Exit";
    ask( getActiveActivity(),"This resource must be updated before you can view it. Do you want to update now?", "Yes",yesRunnable, noText , noRunnable );

  }
  
  public void openWebTopicUrl(final String url , final String documentId) 
  {
    // Copies the topic at the url out of the title on showBusy's worker thread and opens it with
    // its mapped type; an unknown title, reference or type shows nothing.
    final Activity activity = getActiveActivity();
    if (activity != null)
    {
      showBusy(activity, "Working...", 5, new Runnable()
      {
        public void run()
        {
          final Title localTitle = titleManager.getTitle( documentId );
          if (localTitle != null)
          {
            final Reference reference = localTitle.createReference(url, "");
            if ( reference != null )
            {
              Uri uri = copyContent(reference);
              if (uri != null)
              {
                final String type = mapToMime( uri.toString() );
                if ( type != null )
                {
                  final Intent intent = new Intent( Intent.ACTION_VIEW, uri);
                  intent.setDataAndType( uri, type );
                          
                  try {
                      activity.startActivity(intent);
                  }
                  catch (Exception e)
                  {
                      alert("Sorry, unable to open this topic.", null);
                  }
                }
              }
            }
          }
        }
      });
    }
  }

  public LegalPolicyPopupDialog getLegalPolicyPopupDialog()
  {
    // Field that message() dismisses when an action dialog's button is pressed.
    return legalPolicyPopupDialog;
  }

  public void setLegalPolicyPopupDialog(
      LegalPolicyPopupDialog legalPolicyPopupDialog)
  {
    this.legalPolicyPopupDialog = legalPolicyPopupDialog;
  }
  
  public void switchActiveTitle( Title activatedTitle )
  {
    // Swaps the title directly, with no activation checks, color scheme change or branding
    // messages.
    titleManager.releaseTitle( activeTitle );
    activeTitle = activatedTitle;
  }
  
  public int getDeviceWidthInPx()
  {
    // Falls back to 320 wide when there is no active activity.
    int width = 320;
    Activity activity = getActiveActivity();
    if( activity == null ) return width;
    View view = new View(activity);
    Rect rect = new Rect();
    view.getWindowVisibleDisplayFrame(rect);
    width = rect.width();
    return width;
  }
  
  public int getDeviceHeightInPx()
  {
    // Falls back to 640 high when there is no active activity.
    int height = 640;
    Activity activity = getActiveActivity();
    if( activity == null ) return height;
    View view = new View(activity);
    Rect rect = new Rect();
    view.getWindowVisibleDisplayFrame(rect);
    height = rect.height();
    return height;
  }
  public int getDeviceWidthInPx(View view)
  {
    // Uses the given view's window frame, or 320 for a null view.
    int width = 320;
    if( view != null )
    {
      Rect rect = new Rect();
      view.getWindowVisibleDisplayFrame(rect);
      width = rect.width();
    }
    
    return width;
  }
  
  public int getDeviceHeightInPx(View view)
  {
    // Uses the given view's window frame, or 640 for a null view.
    int height = 640;
    if( view != null )
    {
      Rect rect = new Rect();
      view.getWindowVisibleDisplayFrame(rect);
      height = rect.height();
    }
    
    return height;
  }
  
  
  /**
   * Base sizes form file-name suffixes such as "-320x40"; getImageByteArrayFromURL picks a variant
   * by device width.
   */
  public static final int HEADER_IMAGE_FIRST_BASE_WIDTH = 320;  
  public static final int HEADER_IMAGE_FIRST_BASE_HEIGHT = 40;
  public static final int HEADER_IMAGE_FIRST_MIN_BASE_WIDTH = 160;
  public static final int   HEADER_IMAGE_SECOND_BASE_WIDTH = 640;
  public static final int   HEADER_IMAGE_SECOND_BASE_HEIGHT = 70;
  public static final int   HEADER_IMAGE_SECOND_MIN_BASE_WIDTH = 320;
  public static final int   HEADER_IMAGE_THIRD_BASE_WIDTH = 1024;
  public static final int   HEADER_IMAGE_THIRD_BASE_HEIGHT = 90;
  public static final int   HEADER_IMAGE_THIRD_MIN_BASE_WIDTH = 640;
  /**
   * Bit flags tested with '&' on the type argument; when both are set, the header rule wins.
   */
  public static final int HEADER_IMAGE = 0x00000004;
  /**
   * Splash variants are chosen by both device width and height.
   */
  public static final int SPLASH_IMAGE_FIRST_BASE_WIDTH = 320;
   public static final int SPLASH_IMAGE_FIRST_BASE_HEIGHT = 320;
   public static final int SPLASH_IMAGE_FIRST_MIN_BASE_WIDTH = 160;
   public static final int SPLASH_IMAGE_FIRST_MIN_BASE_HEIGHT = 150;
    
   public static final int   SPLASH_IMAGE_SECOND_BASE_WIDTH = 640;
   public static final int   SPLASH_IMAGE_SECOND_BASE_HEIGHT = 640;
   public static final int   SPLASH_IMAGE_SECOND_MIN_BASE_WIDTH = 320;
   public static final int SPLASH_IMAGE_SECOND_MIN_BASE_HEIGHT = 300;
    
   public static final int    SPLASH_IMAGE_THIRD_BASE_WIDTH = 1024;
   public static final int  SPLASH_IMAGE_THIRD_BASE_HEIGHT = 1024;
   public static final int   SPLASH_IMAGE_THIRD_MIN_BASE_WIDTH = 600;
   public static final int   SPLASH_IMAGE_THIRD_MIN_BASE_HEIGHT = 600;
    
   public static final int SPLASH_IMAGE = 0x00000002;
   
  /**
   * Uses the active activity's default display size; returns null without an active activity.
   */
  public byte[] getImageByteArrayFromURL( String documentId, String imageURL, int type )
  {
    byte[] imageByteArray = null;
    
   
    Activity activity = controller.getActiveActivity();
    Display display;
    int deviceWidth, deviceHeight;
    if( activity == null ) return imageByteArray;
    
    display =  activity.getWindowManager().getDefaultDisplay(); 
        
 
    deviceWidth = display.getWidth();
    deviceHeight = display.getHeight();
    
    return getImageByteArrayFromURL( documentId, imageURL, type, deviceWidth, deviceHeight );
  }
  
  public byte[] getImageByteArrayFromURL( String documentId, String imageURL, int type, int deviceWidth, int deviceHeight )
  {
    // Splits the url at its last dot into base and extension, finds the title's topics under the
    // base, sorts them by exact name into size slots, picks one by device size and returns section
    // 0 of a binary topic, or null.
    Title localTitle = controller.getTitle(documentId);
    byte[] imageByteArray = null;
    Topic suitableTopic = null;
    if( localTitle != null && imageURL != null )
    {
     
      String imageStartPath, imageExt;
      imageStartPath = imageURL;
      imageExt = "";
      int pos = imageStartPath.lastIndexOf('.');
      if( pos > 0 )
      {
        imageExt = imageStartPath.substring( pos );
        imageStartPath = imageStartPath.substring( 0, pos );
      }
      
      Topic[] imageTopics = localTitle.getTopics( imageStartPath );
      if( imageTopics == null ) return null;
      
                        
      if( ( type & HEADER_IMAGE ) == HEADER_IMAGE)
      {
        // Slot 0 holds the largest (1024x90) header despite its FIRST name, and slot 2 the
        // smallest.
        final int FIRST_HEADER_IMAGE_IDX = 0;
        final int SECOND_HEADER_IMAGE_IDX = 1;
        final int THIRD_HEADER_IMAGE_IDX = 2;
        
        final int IMAGE_WITH_DEVICE_WH_IDX = 3;
        final int IMAGE_WITH_DEVICE_W_IDX = 4;
        final int IMAGE_WITH_DEVICE_H_IDX = 5;
        final int IMAGE_WITHOUT_WH_IDX = 6;
        final int TOTAL_TOPICS_IMAGES = 7;
        
       
        Topic[] topicsArray = new Topic[TOTAL_TOPICS_IMAGES];
        Topic tempTopic;
        
        for( int i = 0, len = imageTopics.length; i < len; ++i )
        {
          tempTopic = imageTopics[i];
          String tempImageURL = tempTopic.getUrl();
          if( tempImageURL.equals( imageStartPath + "-" + HEADER_IMAGE_THIRD_BASE_WIDTH + "x" + HEADER_IMAGE_THIRD_BASE_HEIGHT + imageExt ) )
          {
            topicsArray[FIRST_HEADER_IMAGE_IDX] = tempTopic;
          }
          else if( tempImageURL.equals( imageStartPath + "-" + HEADER_IMAGE_SECOND_BASE_WIDTH + "x" + HEADER_IMAGE_SECOND_BASE_HEIGHT + imageExt ) )
          {
            topicsArray[SECOND_HEADER_IMAGE_IDX] = tempTopic;
          }
          else if( tempImageURL.equals( imageStartPath + "-" + HEADER_IMAGE_FIRST_BASE_WIDTH + "x" + HEADER_IMAGE_FIRST_BASE_HEIGHT + imageExt ) )
          {
            topicsArray[THIRD_HEADER_IMAGE_IDX] = tempTopic;
          }
          else if( tempImageURL.equals( imageStartPath + "-" + deviceWidth + "x" + deviceHeight + imageExt ) )
          {
            topicsArray[IMAGE_WITH_DEVICE_WH_IDX] = tempTopic;
          }
          else if( tempImageURL.equals( imageStartPath + "-" + deviceWidth + "x" + imageExt ) )
          {
            topicsArray[IMAGE_WITH_DEVICE_W_IDX] = tempTopic;
          }
          else if( tempImageURL.equals( imageStartPath + "-" + "x" + deviceHeight + imageExt ) )
          {
            topicsArray[IMAGE_WITH_DEVICE_H_IDX] = tempTopic;
          }
          else if( tempImageURL.equals( imageURL ) )
          {
            topicsArray[IMAGE_WITHOUT_WH_IDX] = tempTopic;
          }
        }
        
        // Header choice works by width only, dropping to the next smaller variant when one is
        // missing: at least 640 tries 1024x90, at least 320 tries 640x70, at least 160 tries
        // 320x40. Device-specific or plain names are never used for headers.
        if( deviceWidth >= 640 )
        {
          suitableTopic = topicsArray[FIRST_HEADER_IMAGE_IDX];
        }
        if( suitableTopic == null && deviceWidth >= 320 )
        {
          suitableTopic = topicsArray[SECOND_HEADER_IMAGE_IDX];
        }
        if( suitableTopic == null &&  deviceWidth >= 160 )
        {
          suitableTopic = topicsArray[THIRD_HEADER_IMAGE_IDX];
        }
                
      }
      else if( ( type & SPLASH_IMAGE ) == SPLASH_IMAGE )
      {
        final int FIRST_SPLASH_IMAGE_IDX = 0;
        final int SECOND_SPLASH_IMAGE_IDX = 1;
        final int THIRD_SPLASH_IMAGE_IDX = 2;
        
        final int IMAGE_WITH_DEVICE_WH_IDX = 3;
        final int IMAGE_WITH_DEVICE_W_IDX = 4;
        final int IMAGE_WITH_DEVICE_H_IDX = 5;
        final int IMAGE_WITHOUT_WH_IDX = 6;
        final int TOTAL_TOPICS_IMAGES = 7;
        
        Topic[] topicsArray = new Topic[TOTAL_TOPICS_IMAGES];
        Topic tempTopic;
        
        for( int i = 0, len = imageTopics.length; i < len; ++i )
        {
          tempTopic = imageTopics[i];
          String tempImageURL = tempTopic.getUrl();
          if( tempImageURL.equals( imageStartPath + "-" + SPLASH_IMAGE_THIRD_BASE_WIDTH + "x" + SPLASH_IMAGE_THIRD_BASE_HEIGHT + imageExt ) )
          {
            topicsArray[FIRST_SPLASH_IMAGE_IDX] = tempTopic;
          }
          else if( tempImageURL.equals( imageStartPath + "-" + SPLASH_IMAGE_SECOND_BASE_WIDTH + "x" + SPLASH_IMAGE_SECOND_BASE_HEIGHT + imageExt ) )
          {
            topicsArray[SECOND_SPLASH_IMAGE_IDX] = tempTopic;
          }
          else if( tempImageURL.equals( imageStartPath + "-" + SPLASH_IMAGE_FIRST_BASE_WIDTH + "x" + SPLASH_IMAGE_FIRST_BASE_HEIGHT + imageExt ) )
          {
            topicsArray[THIRD_SPLASH_IMAGE_IDX] = tempTopic;
          }
          else if( tempImageURL.equals( imageStartPath + "-" + deviceWidth + "x" + deviceHeight + imageExt ) )
          {
            topicsArray[IMAGE_WITH_DEVICE_WH_IDX] = tempTopic;
          }
          else if( tempImageURL.equals( imageStartPath + "-" + deviceWidth + "x" + imageExt ) )
          {
            topicsArray[IMAGE_WITH_DEVICE_W_IDX] = tempTopic;
          }
          else if( tempImageURL.equals( imageStartPath + "-" + "x" + deviceHeight + imageExt ) )
          {
            topicsArray[IMAGE_WITH_DEVICE_H_IDX] = tempTopic;
          }
          else if( tempImageURL.equals( imageURL ) )
          {
            topicsArray[IMAGE_WITHOUT_WH_IDX] = tempTopic;
          }
        }
        
        // This branch runs only without the header bit, so an exact device-size match such as
        // "-720x1280" is always tried first.
        if( ( type & HEADER_IMAGE ) != HEADER_IMAGE)
        {
          suitableTopic = topicsArray[IMAGE_WITH_DEVICE_WH_IDX];
        }
        if( suitableTopic == null && (type & SPLASH_IMAGE ) == SPLASH_IMAGE )
        {
          // Only the first fitting tier is tried: a device of at least 600 by 600 that lacks the
          // 1024x1024 image goes straight to the width-only, height-only and plain fallbacks.
          if( deviceWidth >= 600 && deviceHeight >= 600 )
          {
            suitableTopic = topicsArray[FIRST_SPLASH_IMAGE_IDX];
          }
          else if( suitableTopic == null && deviceWidth >= 320 && deviceHeight >= 300 )
          {
            suitableTopic = topicsArray[SECOND_SPLASH_IMAGE_IDX];
          }
          else if( suitableTopic == null && deviceWidth >= 160 && deviceHeight >= 150 )
          {
            suitableTopic = topicsArray[THIRD_SPLASH_IMAGE_IDX];

        }
  
        }
        if( suitableTopic == null )
        {
          suitableTopic = topicsArray[IMAGE_WITH_DEVICE_W_IDX];
        }
        if( suitableTopic == null )
        {
          suitableTopic = topicsArray[IMAGE_WITH_DEVICE_H_IDX];
        }
        if( suitableTopic == null )
        {
          suitableTopic = topicsArray[IMAGE_WITHOUT_WH_IDX];
        }
        
      }
      if( suitableTopic != null )
      {
        // Only binary topics yield bytes; any other topic type returns null.
        if( suitableTopic.isBinaryTopic() ) 
        {
          imageByteArray = suitableTopic.getSection(0);
        }
      }
    }
    else
    {
      imageByteArray = null;
    }
    
    return imageByteArray;
  }
  
  /*    **********************************************************    */
  public Drawable getBitmapDrawableFromTitle(String docId, String imguri )
  {
    // The title must exist; the topic's section 0 is decoded, and a result that is not a bitmap
    // gives null.
    TitleManager tm = getTitleManager();
    Title title = tm.getTitle(docId);
    BitmapDrawable drawable;
    Topic  topic = title.getTopic( imguri );
    if ( topic == null )
    {
      drawable = null;
    }
    else
    {
      byte[] imagedata = topic.getSection(0);
      Drawable temp = BitmapDrawable
                            .createFromStream( new ByteArrayInputStream(imagedata), topic.getDisplayName());
      drawable = (temp instanceof BitmapDrawable) ? new BitmapDrawable(((BitmapDrawable)temp).getBitmap()) : null;
    }
    return drawable;
  }
  
  public static boolean isPlayBookDevice()
  {
    // Reads the JVM os.name property.
    String osName = System.getProperty( "os.name" );
    return osName != null && osName.equals( "qnx" );
  }

  public boolean isUpdateDialogEnabledByServer()
  {
    // The stored server value must be "yes", compared case-insensitively.
    if( applicationState != null )
    {
      String serverResponse = applicationState.getGlobalString( "/Controller/ProductVars/K000/NotifyReaderUpdateOnLaunch" );
      if( serverResponse != null && "yes".equals( serverResponse.toLowerCase() ) )
      {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Set on the first check whatever its outcome, so the reader-update prompt is considered once
   * per process unless setUpdateReaderDialogCheckPerformed resets it.
   */
  private boolean isUpdateReaderDialogCheckPerformed = false;
  private boolean performUpdateReaderDialogCheck()
  {
    isUpdateReaderDialogCheckPerformed = true;
    // Skipped while one of the resource screens is doing its initial refresh; since the flag is
    // already set, the check is not retried later.
    if( ( activeActivity instanceof UpdateResourcesActivity 
        && ( ( UpdateResourcesActivity )activeActivity ).isPerformingInitialRefresh() )
          || ( activeActivity instanceof FreeResourcesActivity 
              && ( ( FreeResourcesActivity )activeActivity ).isPerformingInitialRefresh() )
              || ( activeActivity instanceof NewResourcesActivity 
                  && ( ( NewResourcesActivity )activeActivity ).isPerformingInitialRefresh() ))
    {
      return false;
    }
    else
    {
      return canDisplayUpdateReaderDialog();
    }
  }
  public boolean canDisplayUpdateReaderDialog()
  {
    // Requires an available reader update, the server flag, a network and stored state, plus more
    // than two days (172,800,000 ms) since the stored time; the 0 default lets the first check
    // pass.
    if( isReaderUpdateAvailable() 
        && isUpdateDialogEnabledByServer() 
          && isInternetConnectionAvailable()
            && applicationState != null )
    {
      if( !applicationState.containsGlobalKey( KEY_LAST_UPDATE_READER_DIALOG_INTERVAL ) )
      {
        applicationState.setGlobalLong( KEY_LAST_UPDATE_READER_DIALOG_INTERVAL, 0 );
      }
      long lastUpdateDialogDisplayedAt = applicationState.getGlobalLong( KEY_LAST_UPDATE_READER_DIALOG_INTERVAL );
      long currentTime = System.currentTimeMillis();
      if(( currentTime - lastUpdateDialogDisplayedAt ) > ( 2*24*3600*1000 ) )
      {
        return true;
      }
    }
    
    return false;
  }
  public boolean isReaderUpdateAvailable()
  {
    // Checks whether a newer reader version is available
    DownloadGroup[] groups = DownloadGroup.load( "update.rup" );
    // Only a download list of exactly one group with one item counts, and that item must be newer
    // than the running reader.
    if( groups.length == 1 && groups[0].getCount() == 1 )
    {
      DownloadItem item = groups[0].getItem(0);
      Version localVersion = DataSource.getInstance().getReaderVersion();
      if( item.getVersion().greaterThan( localVersion ) )
      {
        return true;
      }
    }
    return false;
  }

  public void displayUpdateReaderDialog()
  {
    Activity currentActivity = getActiveActivity();
    // The splash screen is never used as host; the home screen replaces it, and the dialog is
    // posted to the host's UI thread.
    if( currentActivity instanceof SplashActivity )
    {
      currentActivity = homeActivity;
    }
    final Activity activeActivity = currentActivity;
    
    if( activeActivity != null )
    {
      activeActivity.runOnUiThread( new Runnable() {
        
        public void run()
        {
          new UpdateReaderDialog( activeActivity ).show();
        }
      });
    }
    
  }
  
  private void handleUpdateReaderDialogDisplay()
  {
    /**
     * If home activity is not first activity launched then check for its
     * performUpdateReaderDialogCheck() performed.
     */
    if(!isUpdateReaderDialogCheckPerformed)
    {
      // Branded voucher homes never show it; home and splash are left to
      // handleHomeScreenUpdateReaderDialogDisplay.
      if( homeActivity != null && !homeActivity.isBrandedVoucher() )
      {
        if ( !(activeActivity instanceof HomeActivity) && !(activeActivity instanceof SplashActivity) )
        {
          if( performUpdateReaderDialogCheck() )
          {
            displayUpdateReaderDialog();
          }
        }
      }
    }
  }
  
  /**
   * Shows the UpdateReaderDialog from the home screen if the check has not
   * been performed yet.
   */
  public void handleHomeScreenUpdateReaderDialogDisplay()
  {
    if(!isUpdateReaderDialogCheckPerformed)
    {
      // Same rules as above, but without the active-screen exclusions, for calls made from the
      // home screen.
      if( homeActivity != null && !homeActivity.isBrandedVoucher() )
      {
        if( performUpdateReaderDialogCheck() )
        {
          displayUpdateReaderDialog();
        }
      }
    }
  }
  
  public void handleDisplayReleaseNotes()
  {
    // Runs once per reader version: if no notes file for the version (for example "4.1.html")
    // exists under RELNOTES, that directory is emptied; then the notes screen opens and the
    // version is stored.
    String readerVersion = DataSource.getInstance().getReaderVersion().toString();
    ApplicationState applicationState = getApplicationState();
    if( applicationState != null )
    {
      String keyValue = applicationState.getGlobalString( "releasenotesdisplaykey" );
      
      if( !readerVersion.equals(keyValue) )
      {
        DataSource ds = DataSource.getInstance();
        String versionFileName = ds.getReaderVersion().toString() + ".html";
        boolean fileAlreadyRead = false;
        try
        {
          InputStream in = ds.openInputStream(7, "RELNOTES", versionFileName);
          if(in != null) 
          {
            fileAlreadyRead = true;
            DataSource.close( in );
          }
        }
        catch (Exception ex)
        {
          System.out.println("Controller.handleDisplayReleaseNotes: "+ex);
        }
        finally
        {
          if( !fileAlreadyRead )
          {
            ds.removeDir( "RELNOTES" );
          }
        }
        String relNotesURL = getReleaseNotesWebURL();
        displayReleaseNotesActivity( relNotesURL );
        applicationState.setGlobalString( "releasenotesdisplaykey", readerVersion );
      }

    }
  }
 
  public String getReleaseNotesWebURL()
  {
    // Built from the web server global value (a fixed host when missing), the reader version and
    // fixed path segments.
    String urlToConnect = null;
    DataSource ds = DataSource.getInstance();
    String webSever = controller.getGlobalValue( AbstractController.KEY_WEBSERVER, "www.reader-vendor.example" );
    String form = "http://" + webSever + "/and/releasenotes/" + ds.getReaderVersion().toString()
        + "/releasenotes.html";
    urlToConnect = form;
    return urlToConnect;
  }
  
  public void setUpdateReaderDialogCheckPerformed( boolean cehckedUpdatedReader )
  {
    // Lets callers re-enable or suppress the one-time reader-update check.
    isUpdateReaderDialogCheckPerformed = cehckedUpdatedReader;
  }
  
  public boolean getUpdateReaderDialogCheckPerformed()
  {
    return isUpdateReaderDialogCheckPerformed;
  }
  
  private void displayReleaseNotesActivity( String relNotesURL )
  {
    // Opens the release notes screen from home; nothing happens without a home activity.
    Activity homeActivity = getHomeActivity();
    if( homeActivity != null )
    {
      final Intent releaseNotesIntent = new Intent( homeActivity, ReleaseNotesActivity.class );
      homeActivity.startActivity(releaseNotesIntent);
    }
  }
  
  public void setLaunchFromHome( boolean isLaunchFromHome )
  {
    this.isLaunchFromHome = isLaunchFromHome;
  }
  
  public boolean isLaunchFromHome()
  {
    return isLaunchFromHome;
  }
  
  /**
   * Cleared by setActiveTitle for titles without a splash sequence, and by showTitle once copied
   * into the launch bundle.
   */
  private boolean isLaunchFromHome = false;
  
  public boolean isTitleHasExitScreen( Title title )
  {
    // True only for a non-blank attribute value.
    if( title != null )
    {
      // Attribute 33 holds the legal exit screen text
      String tempExitScreenHTML = title.getAttribute(33);
      if ( tempExitScreenHTML != null && tempExitScreenHTML.trim().length() > 0)
        return true;
    }
    return false;
  }
  
  public void launchPlaybookAppStore()
  {
    showExternalUrl( "market://details?id=com.belrilor.android.ui" );
  }
  
}
/*    **********************************************************    */
