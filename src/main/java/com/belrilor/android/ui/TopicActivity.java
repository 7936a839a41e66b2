/*
 * Displays one topic of a title and lets the user move between its sections, follow its links and
 * open related screens. showReference is the main entry point. It takes the section bytes from the
 * Topic and renders them in one of three ways: as HTML text in the BrowserView's Browser, as a
 * flowchart drawn natively by that Browser, or as a flowchart page in a WebView created in
 * onCreate and placed next to it. Along the way it updates currentTopic, currentSection and
 * currentRef, refreshes the header, section selector, action panels and notifications, and records
 * history entries. createHistoryEntry captures the scroll point, selected link, flowchart path and
 * form values, which apply(Bundle) and the doneLoading callback later restore. Link clicks from
 * either view become References resolved against the current topic URL and go through the
 * controller. The overlay icon panels fade in on a double tap or the overlay button and hide again
 * through a timer.
 */
package com.belrilor.android.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrilor.android.history.TopicHistoryEntry;
import com.belrilor.android.io.AndroidDataSource;
import com.belrilor.android.ui.branding.AndroidElementFactory;
import com.belrilor.android.ui.branding.AndroidNavigationItem;
import com.belrilor.android.ui.branding.PanelController;
import com.belrilor.android.ui.branding.action.AndroidElementAction;
import com.belrilor.android.ui.branding.action.BackAction;
import com.belrilor.android.ui.branding.action.BookmarkAction;
import com.belrilor.android.ui.branding.action.HistoryAction;
import com.belrilor.android.ui.branding.action.HomeAction;
import com.belrilor.android.ui.branding.action.SeeAlsoAction;
import com.belrilor.android.ui.branding.action.SmartLinkAction;
import com.belrilor.android.ui.branding.action.SmartSearchAction;
import com.belrilor.android.ui.branding.history.BrandingHistoryEntry;
import com.belrilor.android.ui.browser.Browser;
import com.belrilor.android.ui.browser.BrowserView;
import com.belrilor.android.ui.browser.FontSizeSelectionDialog;
import com.belrilor.android.ui.browser.ImageCache;
import com.belrilor.android.ui.launcher.DialogTitle;
import com.belrilor.android.ui.widget.EvenlySpacedLayout;
import com.belrilor.mdp.art.ArtInArtReference;
import com.belrilor.mdp.art.ColorScheme;
import com.belrilor.mdp.art.Colors;
import com.belrilor.mdp.art.DataSource;
import com.belrilor.mdp.art.Formulary;
import com.belrilor.mdp.art.Notification;
import com.belrilor.mdp.art.Reference;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TitleManager;
import com.belrilor.mdp.art.Topic;
import com.belrilor.mdp.history.BackstackManager;
import com.belrilor.mdp.history.HistoryEntry;
import com.belrilor.mdp.medalerts.MedAlertItem;
import com.belrilor.mdp.medalerts.NativeMedAlertManager;
import com.belrilor.mdp.security.Base64;
import com.belrilor.mdp.tracking.TrackTopic;
import com.belrilor.mdp.ui.AttachmentDetails;
import com.belrilor.mdp.ui.branding.ColorContext;
import com.belrilor.mdp.ui.branding.NavigationItem;
import com.belrilor.mdp.ui.branding.PanelElement;
import com.belrilor.mdp.ui.browser.AbstractImage;
import com.belrilor.mdp.ui.browser.BrowserPoint;
import com.belrilor.mdp.ui.browser.BrowserRect;
import com.belrilor.mdp.ui.browser.FlowchartEngine;
import com.belrilor.mdp.ui.browser.FlowchartPath;
import com.belrilor.mdp.ui.browser.UrlListener;
import com.belrilor.mdp.util.ApplicationState;
import com.belrilor.mdp.util.EncodingConversions;
import com.belrilor.mdp.util.StringParser;
import com.belrilor.mdp.util.TypeConversions;
import com.elrevio.AdPlatform.RSAdHostView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An activity for displaying a Topic.
 */
public class TopicActivity extends ArtActivity implements View.OnClickListener {
    public static final String LOG_TAG = "TopicActivity";

    /**
     * Debugging only flag. 
     */
    private static final boolean DBG = false;
    
    /**
     * moveNextOrPrevious compares its argument against these two values; any other value changes
     * no section and stores nothing.
     */
    private static final int MOVE_PREV = -1;
    private static final int MOVE_NEXT = 1;

    /**
     * browserView renders text and native flowcharts, and flowchartView renders WebKit flowcharts;
     * showReference switches which of the two is visible.
     */
    private BrowserView browserView;
    private WebView flowchartView;
    /**
     * Name of the shown section, taken from the topic's section names; it may be null, and
     * setRemedyLocalState replaces null with "".
     */
    private String sectionName;
    /**
     * Ordinal of the section currently rendered; showReference compares it with the requested
     * ordinal to choose between a plain redraw and a full reload.
     */
    private int currentSection;
    private DialogTitle sectionNameButton;
    private Spinner sectionNameSpinner;
    private SectionAdapter sectionAdapter;
    /**
     * currentTopic is replaced at the start of showReference, but currentRef only near its end, so
     * code in between still sees the previous reference.
     */
    private Topic currentTopic;
    private Reference currentRef;
    private ImageCache imageCache;
    /**
     * Form values handed over by apply(Bundle); doneLoading applies them once to the Browser and
     * then sets the field back to null.
     */
    private String[] inputValues;
    private ImageButton notificationButton;
    private RelativeLayout topicLayout;
    private TextView topicNameHeader;
    private TextView topicNameText;
    /**
     * Branding navigation items, refreshed in showReference whenever the section has data. When
     * the array is non-empty, the title has no exit screen and showLevelsAsHeaders is false, the
     * options menu is built from them and a menu item id is the index into this array.
     */
    private NavigationItem[] navigationItems;
    private EvenlySpacedLayout mNavigationActionIconPanel;
    private EvenlySpacedLayout mActionIconPanel;
    /**
     * When false, showOnScreenControls and hideOnScreenControls leave the overlay and icon panels
     * untouched.
     */
    private boolean mShowActionIcons;
    private View mOverlayPanel;
    private View mOverlayIconBtn;
    /**
     * Read from a title attribute on every showReference; when true, it suppresses the branding
     * menu and keeps the action panel hidden.
     */
    private boolean showLevelsAsHeaders;
    /**
     * Set from the "hidemenuandheader" bundle flag; for such topics the header, menu, history
     * entries and on-screen controls are skipped, and Back is handled by onKeyDown.
     */
    boolean isExitScreenTopic;
    /**
     * Default header and footer HTML that addLearnMoreOption inserts; urlSelected handles the
     * artinart link it contains through ArtInArtReference.
     */
    private final String EMAIL_ME_LEARN_MORE = "<p><a href=\"artinart:OPEN%FORM:EMAILME\">Learn More</a></p>";

    /**
     * Host view that receives the controller's setAdValues* calls and local-state keys; onDestroy
     * unbinds its drawables and clears the field.
     */
    private RSAdHostView adHostView;

	/**
	 * Root topic view that is passed together with adHostView to the controller on create, resume
	 * and configuration change.
	 */
	private View contentView;

    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.topic);
        adHostView = (RSAdHostView) findViewById(R.id.AdHostView);
        adHostView.setFocusable(true);
		adHostView.setFocusableInTouchMode(true);
		adHostView.requestFocus(View.FOCUS_DOWN);
		contentView = findViewById(R.id.topic_view);
		controller.setAdValuesOnCreate(adHostView,contentView, this);
        topicLayout = ((RelativeLayout) findViewById(R.id.topic_name));
        // When a home activity exists, it is told through setTopicScreenLaunchedViaSmartLink that
        // this screen was launched.
        if(controller.getHomeActivity() != null){
			controller.getHomeActivity().setTopicScreenLaunchedViaSmartLink(true);
		}

        browserView = (BrowserView) findViewById(R.id.text);
        
        // The flowchart WebView is built in code rather than in the layout; JavaScript is enabled
        // so the flowchart page loaded in showReference can run its script.
        flowchartView = new WebView(getBaseContext());
        flowchartView.getSettings().setJavaScriptEnabled(true);
        flowchartView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        flowchartView.setScrollbarFadingEnabled(true);
        
        // It starts hidden, and showReference makes it visible only for flowchart topics whose
        // attribute selects the WebKit path.
        flowchartView.setVisibility(View.GONE);
        
        // WebViewClient is needed to intercept link clicks in webview
        flowchartView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	
            	if(url != null) {
            		String queryString = url.substring(url.indexOf("?") + 1);
                	StringParser sp = new StringParser(queryString, "&");
                	String[] tokens = sp.tokens();
                	
                	String urlStr = "";
                	String clickedNodes = "";
                	for (int i = 0; i < tokens.length; i++) {
    					String token = tokens[i];
    					if(token.startsWith("url=")) {
    						urlStr = token.substring("url=".length(), token.length());
    					} else if(token.startsWith("clickedNodes=")) {
    						clickedNodes = token.substring("clickedNodes=".length(), token.length());
    					}
    				}
                	
                	// When a link exists in a flowchart topic, it needs to keep the 
                	// record of all the nodes that has been expanded before coming 
                	// to this link. This info is needed later on when a history 
                	// entry is created for this topic.
                	getController().addClickedNodeEntry("" + currentRef.getTopicUrl(), "" + clickedNodes);
                	
                	// With no url token only the node record is stored and no navigation takes
                	// place; otherwise the link is resolved relative to the current topic URL.
                	if(urlStr.length() > 0) {
                		Reference ref = currentTopic.getTitle().createReference(urlStr, currentRef.getTopicUrl());
                        getController().showReference(ref, TopicActivity.this);	                		
                	}
            	}
        		
                // Returns true for every URL, including null, so the WebView itself never loads a
                // clicked link.
                return true; // the url is handled here instead of by the WebView
            }
        });
        
        // Inserting at index+1 with browserView's own LayoutParams puts the WebView in the same
        // slot of the parent, right after browserView.
        ViewGroup.LayoutParams lp = browserView.getLayoutParams();
        ViewGroup parent = (ViewGroup) browserView.getParent();
        int index = parent.indexOfChild(browserView);
        parent.addView(flowchartView, index+1, lp);
      
        // The action only posts showOnScreenControls with runOnUiThread, because that method
        // changes view visibility and animations.
        browserView.setDoubleClickAction(new Runnable() {
			
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						showOnScreenControls();
						
					}
				});
				
			}
		});
		topicNameHeader = ((TextView) findViewById(R.id.title_above));
		topicNameText = ((TextView) findViewById(R.id.title));
		// Marquee scrolling of a single-line TextView runs only while the view is selected, so
		// setSelected(true) is what starts it; setTopicHeaderView repeats these steps for each new
		// name.
		if (topicNameText != null) {
			topicNameText.setNextFocusDownId(R.id.text);
			topicNameText.setEnabled(true);
			topicNameText.setSingleLine(true);
			topicNameText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			topicNameText.setSelected(true);
		}
		sectionNameSpinner = ((Spinner) findViewById(R.id.section_name));
		sectionNameButton = ((DialogTitle) findViewById(R.id.single_section));

        // The same adapter serves as the spinner's data source and as its selection listener;
        // showReference gives it the topic through setTopic.
        sectionAdapter = new SectionAdapter(this);
        sectionNameSpinner.setAdapter(sectionAdapter);
        sectionNameSpinner.setOnItemSelectedListener(sectionAdapter);
        sectionNameSpinner.setNextFocusDownId(R.id.text);
        notificationButton = ((ImageButton) findViewById(R.id.notification_image));
        notificationButton.setOnClickListener(btnOnClickListener);
		// The cache starts with the title known at creation, and showReference points it at the
		// reference's title before each full reload.
		imageCache = new ImageCache(title);
		final Browser browser = browserView.getBrowser();
		browser.setAntiAliasing(true);
		// The global flag "/Controller/ScaleImagesToFit" is read once here and decides whether the
		// Browser scales images.
		boolean scaleImages = controller.getApplicationState()
				.getGlobalBoolean("/Controller/ScaleImagesToFit");
		browser.setImageScaling(scaleImages);
		browser.setUrlListener(new UrlListener() {
			/**
			 * The page associated with the url has been completely displayed.
			 */
			public void doneLoading() {
				// Called when a page has finished displaying. It clears the loading state and
				// applies the pending form values once. For flowchart topics it also scrolls to
				// the point that apply(Bundle) stored as the selected rect and then clears that
				// rect.
				browserView.setLoading(false);

				if (inputValues != null) {
					browser.setInputValues(inputValues);
					inputValues = null;
				}
				if(currentTopic.isFlowchartTopic()) {
					BrowserPoint pt = new BrowserPoint(browserView.getSelectedBrowserRect().x, browserView.getSelectedBrowserRect().y);
					browser.setPosition(pt);
					
					// Flowchart does not store selected browse rect. We clear it
					// after we set position to the browser
					browserView.clearSelectedBrowserRect();
				}
			}

			/**
			 * The user selected a specific url hyperlink.
			 */
			public void urlSelected(String url) {
				// If the link's topic has the same URL as the shown topic, that topic's
				// notifications are copied onto the new reference before it is shown.
				final Topic curTopic = currentRef.getTopic();
				TrackTopic.hyperlink(currentTopic, url);	
				Reference ref = title.createReference(url, currentRef
						.getTopicUrl());
				// Only art-in-art links can clear this flag; all other links are handed to
				// controller.showReference.
				boolean showReference = true;
				if (ref.getTopic() != null
						&& ref.getTopic().getUrl().equals(curTopic.getUrl())) {
					ref.setNotifications(curTopic.getNotifications());
				}

				// Call links are tracked and still shown through showReference. Email-me,
				// email-attachment, formulary plan-list and formulary brand, coverage or monograph
				// links are handled here and are not shown as a reference.
				if(ref.isArtInArt()) {
					ArtInArtReference artinartRef = new ArtInArtReference(currentTopic, url);
					if(artinartRef.isCallReference() ) {
						controller.trackClickToCall(currentTopic, artinartRef.getPhoneNumber());
					}else if (artinartRef.isEmailMeReference()) {
						controller.showEmailMe(TopicActivity.this,
								currentTopic);
						showReference = false;
					}else if (artinartRef.isEmailAttachmentReference()) {
							handleEmailAttachment(artinartRef
									.getEmailAttachment());
							showReference = false;
					}else if(artinartRef.isFormularyPlanListReference()){
						controller.showFormularyPlanSelectionDialog(
								TopicActivity.this,
								controller.getActiveTitle(),
								artinartRef.getFormularyPlanReference(),
							        createHistoryEntry());
						showReference = false;
					}else if(artinartRef.isFormularyBrandCoverageReference()
							|| artinartRef.isFormularyBrandReference()
							|| artinartRef.isFormularyMonographReference()){
						// This activity is registered as the history producer for the popup before
						// the popup topic opens.
						controller.setPopupHistoryProducer(TopicActivity.this);
						controller.showPopupTopic(
								artinartRef.getFormularyPlanReference(),
								null); 
						showReference = false;
					}
				} 
				
				if(showReference) {
					controller.showReference(ref, TopicActivity.this);	
				}
			}

			// Unlike urlSelected, this shows the reference through the one-argument
			// controller.showReference, with no activity passed.
			public void refreshUrl(String url) {
				Reference ref = title.createReference(url, currentRef
						.getTopicUrl());
				controller.showReference(ref);
			}

			/**
			 * The user has pressed [next section] button.
			 */
			public void nextSection() {
			}

			/**
			 * The user has pressed [previous section] button.
			 */
			public void previousSection() {
			}

			/**
			 * Read image from the URL
			 */
			public AbstractImage readImageFromURL(String url) {
				// Images named in the page are loaded through imageCache, which showReference
				// keeps pointed at the current title.
				return imageCache.readImageFromURL(url);
			}
		});

        // Order matters: initLayoutParams builds the LayoutParams, setupOnScreenControls looks up
        // the two panels, and applyLayoutParams needs both; calling it earlier would meet null
        // panels or null parameters.
        initLayoutParams();
        setupOnScreenControls(findViewById(R.id.topic_view));
        applyLayoutParams();
        applyColorContext();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // For exit-screen topics nothing is added, not even the superclass items, yet true is
        // still returned.
        String docId = title.getDocumentId();
        if(!isExitScreenTopic) {
        	super.onCreateOptionsMenu(menu);
            // Branding menu: group 0, added by the superclass, is removed, and each navigation
            // item except BackAction is added to group 1 with its array index as the item id. For
            // [Back, Home, Search], the ids are 1 and 2 and id 0 is never added.
            if(navigationItems != null && navigationItems.length > 0 && !controller.isTitleHasExitScreen(title) && !showLevelsAsHeaders){
                menu.removeGroup(0);
                boolean hasPersonality = false;
                String homeText = null;
                PanelElement personalityPanelElement = getController().getPersonalityPanelElement();
                if(personalityPanelElement != null){
                    hasPersonality = personalityPanelElement.hasPersonality();
                    homeText = personalityPanelElement.getHomeText();
                }
                for(int i=0;i<navigationItems.length;i++){
                    AndroidNavigationItem androidNavigationItem = (AndroidNavigationItem) navigationItems[i];
                    AndroidElementAction androidElementAction = (AndroidElementAction) androidNavigationItem.getAction();
                    if(androidElementAction instanceof BackAction){
                        continue;
                    }
                    MenuItem item;
                    // HomeAction uses the personality's home text only when a personality is
                    // present and the text is non-null; every other item uses its own name.
                    if(hasPersonality && homeText != null && androidElementAction instanceof HomeAction){
                        item = menu.add(1, i, 0, homeText);
                    }
                    else{
                        item = menu.add(1, i, 0, androidNavigationItem.getName());
                    }
                    // The icon is the item's title-specific drawable, else its action's default
                    // drawable; with neither, the item has no icon.
                    BitmapDrawable iconDrawable = androidNavigationItem.getIconDrawable(docId);
                    if(iconDrawable != null)
                        item.setIcon(iconDrawable);
                    else {
                        if(androidElementAction != null)
                            item.setIcon(androidElementAction.getDefaultDrawable());
                    }
                }
            }
            else if (!controller.isTitleHasExitScreen(title) && !showLevelsAsHeaders) {
                // Without branding items, three fixed items are added with ids 26, 27 and 11;
                // onPrepareOptionsMenu later hides 26 and 27 whenever it gets past its first
                // check.
                menu.add(Menu.NONE, 26, Menu.NONE, "ISI").setIcon(R.drawable.settings);
                menu.add(Menu.NONE, 27, Menu.NONE, "PI").setIcon(R.drawable.isipi);
                menu.add(Menu.NONE, 11, Menu.NONE, "Text Size").setIcon(R.drawable.text_size);
            }
        }
        return true;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// With the branding menu active, this returns true without calling the superclass, so the
    	// superclass items are left as they are.
    	if(navigationItems != null && navigationItems.length > 0 && !controller.isTitleHasExitScreen(title) && !showLevelsAsHeaders){
            return true;
        }
    	
        // Item 3 is visible only when TitleManager reports that linking is possible, and item 7
        // only when the topic has a See Also list.
        MenuItem menuItem = menu.findItem(3);
        if (menuItem != null) {
			menuItem.setVisible(TitleManager.getInstance().canLink());
        }

        menuItem = menu.findItem(7);
        if (menuItem != null) {
        	menuItem.setVisible(currentTopic.hasSeeAlsoList());
        }

        // Items 26 to 29 are hidden first; the med-alert block below may show 28 and 29 again.
        menuItem = menu.findItem(26);
    	if(menuItem != null){
    		menuItem.setVisible(false);
    	}
    	
        menuItem = menu.findItem(27);
    	if(menuItem != null){
    		menuItem.setVisible(false);
    	}
    	
        menuItem = menu.findItem(29);
        if (menuItem != null) {
        	menuItem.setVisible(false);
        }
        
        menuItem = menu.findItem(28);
        if (menuItem != null) {
        	menuItem.setVisible(false);
        }
        
        // For med-alert topics, 29 (previous) and 28 (next) follow whether a neighbour item
        // exists, 2 is hidden, and 15, 5 and 11 are shown.
        if(isMedAlertTopic()) {
            if (isPrevMedAvailable()) {
                menuItem = menu.findItem(29);
                if (menuItem != null) {
                    menuItem.setVisible(true);
                }
            } else {
                menuItem = menu.findItem(29);
                if (menuItem != null) {
                    menuItem.setVisible(false);
                }
            }
            if (isNextMedAvailable()) {
                menuItem = menu.findItem(28);
                if (menuItem != null) {
                    menuItem.setVisible(true);
                }
            } else {
                menuItem = menu.findItem(28);
                if (menuItem != null) {
                    menuItem.setVisible(false);
                }
            }

        	menuItem = menu.findItem(26);
        	if(menuItem != null){
        		menuItem.setVisible(false);
        	}
        	
        	menuItem = menu.findItem(27);
        	if(menuItem != null){
        		menuItem.setVisible(false);
        	}
        	menuItem = menu.findItem(2);
        	if(menuItem != null){
        		menuItem.setVisible(false);
        	}
        	menuItem = menu.findItem(15);
        	if(menuItem != null){
        		menuItem.setVisible(true);
        	}	
        	menuItem = menu.findItem(5);
        	if(menuItem != null){
        		menuItem.setVisible(true);
        	}
        	menuItem = menu.findItem(11);
        	if(menuItem != null){
        		menuItem.setVisible(true);
        	}
		}
        
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * With the branding menu active, the item id is used directly as an index, so selecting id 2
     * calls navigationItems[2].open(); the numeric cases below apply only to the fallback menu.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(navigationItems != null && navigationItems.length > 0 && !controller.isTitleHasExitScreen(title) && !showLevelsAsHeaders){
            NavigationItem navigationItem = navigationItems[item.getItemId()];
            navigationItem.open();
            return true;
        }
        
        switch (item.getItemId()) {
		// The current position is pushed onto the backstack before the title screen is shown with
		// an empty bundle.
		case 2:
			controller.addBackstackEntry(createHistoryEntry());
			controller.showTitle(title, new Bundle());
			return true;
		case 7:
		    TopicMultiTargetDialog multiTargetDialog = new TopicMultiTargetDialog(this, "See Also", currentTopic);
			multiTargetDialog.show();
			return true;
		case 3:
		    TopicLinkManager topicLinkManager = new TopicLinkManager(this, currentTopic);
			topicLinkManager.selectTitleGroup(controller.getTitleManager().getTopicLinkGroups());
			return true;
		case 11:
			FontSizeSelectionDialog fontSizeSelectionDialog = new FontSizeSelectionDialog(this, browserView.getBrowser());
			fontSizeSelectionDialog.show();
			return true;
		// Ids 28 and 29 step to the next or previous med-alert item; openMedAlertTopic returns
		// without change when that neighbour is null.
		case 28:
			openMedAlertTopic(Controller.getController().getCurrentMedAlertItem().getNextMedAlertItem());
			return true;
		case 29:
			openMedAlertTopic(Controller.getController().getCurrentMedAlertItem().getPreviousMedAlertItem());
			return true;
        
		default:
			// Id 30 opens the topic's associated PDF. "docs/a.pdf" becomes
			// "artinart:KPDF:url=../docs/a.pdf", and "../a.pdf" stays single-prefixed as
			// "artinart:KPDF:url=../a.pdf". A missing or blank attribute falls through to the
			// superclass.
			if (item.getItemId() == 30) {
				String pdfTopicAttr = currentTopic.getAttribute(Topic.ASSOCIATED_PDF_TOPIC_KEY);
				if(pdfTopicAttr != null && pdfTopicAttr.trim().length() > 0) {
					// Prefix the url with ../ unless it already has one.
					if(pdfTopicAttr.startsWith("../")) {
						pdfTopicAttr = "artinart:KPDF:url="+pdfTopicAttr;
					} else {
						pdfTopicAttr = "artinart:KPDF:url=" + "../" + pdfTopicAttr;
					}
					Reference ref = title.createReference(pdfTopicAttr, currentRef.getTopicUrl());
					controller.showReference(ref, TopicActivity.this);
					return true;
				}
			}
			return super.onOptionsItemSelected(item);
		}
	}
	
    /**
     * Compares the document id of the current topic's title with a fixed id; currentTopic must
     * already be set by showReference.
     */
    private boolean isMedAlertTopic()
    {
    	return "K2UFDATA".equals(currentTopic.getTitle().getDocumentId());
    }

    
    /**
     * False when there is no current med-alert item; otherwise true only if that item has a next
     * item.
     */
    private boolean isNextMedAvailable()
    {
    	return controller.getCurrentMedAlertItem()!=null? (controller.getCurrentMedAlertItem()
				.getNextMedAlertItem() != null) : false;
    }
    
    /**
     * Same rule as isNextMedAvailable, but checks the previous item.
     */
    private boolean isPrevMedAvailable()
    {
    	return controller.getCurrentMedAlertItem()!=null? (controller.getCurrentMedAlertItem()
				.getPreviousMedAlertItem() != null) : false;
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		// Reapplies the local-state values each time the activity resumes, using the last
		// reference and section name that showReference stored.
		setRemedyLocalState(currentRef, sectionName);
	}

	/**
	 * Forwards the resume values to the controller, then clears the host view's local state and
	 * sets three keys: the view type, the section name ("" when null) and the document id ("" when
	 * the reference or its title is null). Nothing happens when controller or adHostView is null.
	 */
	private void setRemedyLocalState(Reference ref, String sectionName) {
		if(controller != null && adHostView != null) {
			controller.setAdValuesOnResume(adHostView, contentView, this);
			
			adHostView.clearLocalState();
			adHostView.setValueForLocalStateKey(this, Controller.TOPIC_SCREEN_VIEW_TYPE, Controller.VIEW_TYPE);
			sectionName = (sectionName == null) ? "" : sectionName;
			adHostView.setValueForLocalStateKey(this, sectionName , Controller.VIEW_NAME);
			String docId = "";
			if(ref != null ){
					Title title = ref.getTitle();
					if(title != null){ docId = title.getDocumentId(); }
			}
			adHostView.setValueForLocalStateKey(this, docId, Controller.DOCUMENT_ID);
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// controller may not be set when this callback arrives, so the shared controller instance
		// is fetched.
		if(controller == null) {
			controller = Controller.getController();
		}
		
		// Only when the controller reports that the change matters is the current section
		// re-rendered the same way showReference renders it. Input position, selected link and
		// form values are saved first and put back afterwards. No tracking or history entries are
		// made.
		if(controller.needConfigChanged(newConfig)){
			controller.setAdValuesOnConfigurationChange(newConfig, adHostView, contentView, this);		
			Browser browser = browserView.getBrowser();
			BrowserPoint offset = new BrowserPoint(0, 0);
			int inputPosition = browser.getInputPosition(offset);
			int link = browser.getSelectedHyperlink();
			String[] values = browser.getInputValues();
			// The section bytes are read again from the topic instead of being reused from the
			// earlier render.
			byte[] data = currentTopic.getSection(currentSection);
			browserView.setLoading(true);
			if (data == null || data.length == 0) {
				displayContentNotAvailable(browser);
			} else if (currentTopic.isFlowchartTopic()) {
				FlowchartPath path = browser.getPath();
				BrowserPoint pt = browser.getPosition();
				browser.setPath(path);
				browser.setPosition(pt);
			} else if(currentTopic.isFormularyTopic() &&
					(currentSection == title.getFormularySectionOrdinal() 
							|| currentTopic.isSingleTagTopic())){
				String text = getFormularyContent(currentRef);
				browser.setText(text);
				browser.setInputPosition(inputPosition, offset);
				browser.setSelectedHyperlink(link);
				browser.setInputValues(values);
			} else {
				String text = new String(EncodingConversions.iso8859ToUnicode(data,
						0, data.length));
				browser.setText(addLearnMoreOption(text, currentTopic));
				browser.setInputPosition(inputPosition, offset);
				browser.setSelectedHyperlink(link);
				browser.setInputValues(values);
			}
				

				
		    // The panels get the layout parameters of the new orientation after the content is
		    // re-rendered.
		    applyLayoutParams();
		}
	}

	/**
	 * Renders a fixed HTML message; it is used when a section has no bytes and when WebKit
	 * flowchart setup throws.
	 */
	private void displayContentNotAvailable(Browser browser) {
		StringBuffer sb = new StringBuffer();
		sb.append("<html><body><h2>This content cannot be rendered.");
		sb.append("</h2></body></html>");
		browser.setText(sb.toString());
	}
	
	/**
	 * Returns at once for a null item. Otherwise it finds the item's topic in the med-alert title
	 * and, only if that topic has a reference, pushes the current history entry before navigating.
	 * That entry must be taken first because showReference replaces currentRef.
	 */
	private void openMedAlertTopic(MedAlertItem navigateToward)
	{
		if(navigateToward == null)
			return;
		
		Title medTitle = Controller.getController().getNativeMedAlertManager().getMedAlertTitle();
		String navUrl = navigateToward.getTopicUrl();
		Topic navTopic = medTitle.getTopic(navUrl);
		Reference navReference = navTopic.getReference();
		if (navReference != null) {
			// The item is marked read and made current only after showReference; during that call
			// the previous item is still current, so showReference does not mark the URL read
			// itself.
			Controller.getController().addBackstackEntry(createHistoryEntry());
			showReference(navReference, null);
			Controller.getController().getNativeMedAlertManager()
					.setMedAlertItemRead(navigateToward);
			Controller.getController().setCurrentMedAlertItem(navigateToward);
		}
	}
	
	/**
	 * Applies the view-header colours of the active colour scheme to the title line, the topic
	 * name and the header layout; with no scheme nothing changes.
	 */
	private void applyColorContext(){

		ColorContext colorContext = ColorContext.getInstance();
		ColorScheme colorscheme = colorContext.getColorScheme();
        RelativeLayout topic_headerView = (RelativeLayout) findViewById(R.id.topic_name_header);
		if(colorscheme != null){
			Colors viewHeaderColors = colorscheme.getViewHeaderColors();
			// When the scheme has no header colours, a Colors value built from white and the
			// skyorange resource colour is used instead.
			if(viewHeaderColors == null){
				// Fall back to default header colors.
				viewHeaderColors = new Colors(Color.WHITE, getResources().getColor(R.color.skyorange));
			}
			topicNameHeader.setBackgroundColor((PanelController.getHexadecimalColor(viewHeaderColors.getBackgroundColor())));
	        topicNameHeader.setTextColor(PanelController.getHexadecimalColor(viewHeaderColors.getTextColor()));
	        
	        topicNameText.setBackgroundColor((PanelController.getHexadecimalColor(viewHeaderColors.getBackgroundColor())));
	        topicNameText.setTextColor(PanelController.getHexadecimalColor(viewHeaderColors.getTextColor()));

			topic_headerView.setBackgroundColor(PanelController.getHexadecimalColor(viewHeaderColors.getBackgroundColor()));	        
			
		}
	}

	private void hideSectionView() {
		RelativeLayout sectionView = ((RelativeLayout) findViewById(R.id.section_view));
		if (sectionView != null) {
			sectionView.setVisibility(View.GONE);
		}
	}
	
	
	/**
	 * Resolves the URL in the title with the given document id, with no base URL, and shows it;
	 * nothing happens if that title or reference is null.
	 */
	public void showISIAndPI(String url, String documentID)
	{
		Title titleForDocument = TitleManager.getInstance()
				.getTitle(documentID);

		if (titleForDocument != null) 
		{
			Reference reference = titleForDocument.createReference(url, null);

			if (reference != null)
			{
				controller.showReference(reference, this);
			}
		}
	}

    /**
     * Builds the entry that back navigation, bookmarks, notifications and the plan dialog use to
     * return here. It holds currentRef, the Browser input offset, a point, the selected hyperlink,
     * a flowchart path and the form values.
     */
    @Override
    public HistoryEntry createHistoryEntry() {
        Browser browser = browserView.getBrowser();
        BrowserPoint point = new BrowserPoint(0, 0);
        int offset = browser.getInputPosition(point);
        
        // For flowchart topics the point comes from the selected rect instead of the zero point
        // filled in by getInputPosition.
        if (currentTopic != null && currentTopic.isFlowchartTopic()) {
            point.x = browserView.getSelectedBrowserRect().x;
            point.y = browserView.getSelectedBrowserRect().y;
        }
        
        FlowchartPath path;
        // While the WebView shows a flowchart, the path is rebuilt from the clicked-node string
        // stored under the topic URL, and the point becomes the WebView's scroll offset.
        if(flowchartView.getVisibility() == View.VISIBLE){
        	path = new FlowchartPath();
        	String nodeIdStr = getController().getClickedNodeEntry("" + currentRef.getTopicUrl());
        	if(nodeIdStr != null) {
        		StringParser sp = new StringParser(nodeIdStr, ",");
            	String[] nodeIds = sp.tokens();
    			// The string is read in pairs of node id and choice. "n1,0,n2,1" adds (n1,0) and
    			// (n2,1); a trailing lone "n3" adds (n3,0); a non-numeric choice also stays 0.
    			for (int i = 0; i < nodeIds.length; i=i+2) {
    				String nodeId = nodeIds[i];
    				int choice = 0;
    				if((i+1) < nodeIds.length) {
    					try {
    						choice = Integer.parseInt(nodeIds[i+1]);
    	            	} catch (NumberFormatException e) {
    	            		
    	            	}
    				}
    				
    				// addDecision returns the path to keep using, so each result is assigned back
    				// to path.
    				path = path.addDecision(nodeId, choice);
    			}	
        	}

        	point.x = flowchartView.getScrollX();
    		point.y = flowchartView.getScrollY();
        } else {
        	path = browser.getPath();
        }
        
		return new TopicHistoryEntry(currentRef, offset, point, browser
				.getSelectedHyperlink(), path, browser.getInputValues());
    }

    /**
     * Return the Topic object associated with this activity.
     */
    public Topic getTopic() {
        return currentTopic;
    }

    /**
     * Main display routine. A null topic leaves everything unchanged apart from the focus steps
     * and the two flags read below. Otherwise it picks a non-empty section, reloads content only
     * when the topic or section differs, and then updates currentRef, the anchor, notifications,
     * history and the plan dialog.
     */
    protected void showReference(Reference reference, Bundle bundle) {
    	if(adHostView != null) {
    		adHostView.setFocusable(true);
    		adHostView.setFocusableInTouchMode(true);
    		adHostView.requestFocus(View.FOCUS_DOWN);
    	}
        Topic topic = reference.getTopic();
		// Title attribute 35 is read as a boolean on every call, before any menu or panel update
		// that consults showLevelsAsHeaders.
		showLevelsAsHeaders = TypeConversions.stringToBoolean(title
				.getAttribute(35));
		
		// Without a bundle the topic is never treated as an exit-screen topic.
		if (bundle != null) {
			isExitScreenTopic = bundle
					.getBoolean("hidemenuandheader");
		} else {
			isExitScreenTopic = false;
		}
        if (topic != null) {
	        // The orientation lock and the activity's title are set before the initial section
	        // ordinal is requested from the controller.
	        controller.performOrientationLock(controller.getActiveTitle(), this);
	        setArtTitle(reference.getTitle());
	        Browser browser = browserView.getBrowser();
	        int section = controller.getInitialSectionOrdinal(reference);
	            boolean topicChanged = false;
	            currentTopic = topic;
	            
	            
				// The topic URL is marked read only when no med-alert item is current;
				// openMedAlertTopic marks items in the other case.
				if (controller.getCurrentMedAlertItem() == null
						&& isMedAlertTopic()) {
					NativeMedAlertManager medAlertMgr = controller.getNativeMedAlertManager();
					medAlertMgr.setMedAlertUrlRead(currentTopic.getUrl());
				}
				
            // If the chosen section is empty and the reference names no section, the next
            // non-empty one is tried, then the previous one. With names {"A", null, "C"} and
            // section 1, section 2 is used; with {"A", null}, section 0. If both searches give -1,
            // the empty section is kept.
            if(isSectionEmpty(topic,section)) {
                int sectionOrdinal = reference.getSection(-1);
                if(sectionOrdinal == -1){
                    sectionOrdinal = getNextSection(topic, section);
                    if(sectionOrdinal == -1){
                        sectionOrdinal = getPreviousSection(topic, section);
                    }
                    if (sectionOrdinal != -1) {
                        section = sectionOrdinal;
                    }
                }
            }
            // The topic counts as changed when nothing was shown before, when the topic URL
            // differs, or when the Title object differs by identity.
            if(currentRef == null || !currentRef.getTopicUrl().equals(reference.getTopicUrl())
                    || (currentRef.getTitle()!=reference.getTitle())) {
                topicChanged = true;
            }
            if(topicChanged ) {
                controller.trackTopic(topic);
            }
            // When leaving a WebKit flowchart for a non-flowchart topic, the WebView is emptied
            // and hidden and browserView gets focus back.
            if (!topic.isFlowchartTopic() && flowchartView.getVisibility() == View.VISIBLE) {
            	flowchartView.loadData("", "text", null);
            	flowchartView.setVisibility(View.GONE);
            	browserView.setVisibility(View.VISIBLE);
            	browserView.requestFocus();
            }
            // Same topic and same section: only a rescale to 1.0 is done, to force a redraw;
            // content, header, section views and navigationItems are not rebuilt.
            if (!topicChanged && currentSection == section) {
                /*
                 * Force the browser to redraw (i.e. by rescaling).
                 */
                browser.setScale(1.0f);
            } else {
                TrackTopic.show(reference);
                imageCache.setTitle(reference.getTitle());
                currentSection = section;
                byte[] data = topic.getSection(section);
                browserView.setLoading(true);
                // Any rect left from the previously shown topic is cleared before the new content
                // loads.
                browserView.clearSelectedBrowserRect();
                // With no bytes the message is shown and the section view hidden; the data check
                // further down then also skips setTopic, navigationItems and updateViews.
                if (data == null || data.length == 0) {
                    displayContentNotAvailable(browser);
                    hideSectionView();
                } else if (topic.isFlowchartTopic()) {
                	// The WebKit path is chosen per topic by displayFlowchartUsingWebKitForTopic;
                	// otherwise the Browser draws the flowchart natively.
                	if(displayFlowchartUsingWebKitForTopic(topic)) {
                		String selectedNodes = "";
                		
                		// The bundle's decision and node arrays are joined in pairs and the
                		// trailing comma is dropped. ["a", "b"] with [0, 2] gives "a,0,b,2". The
                		// node array must be at least as long as the decision array.
                		if(bundle != null) {
	                    	String[] decisions = bundle.getStringArray("flowchartdecision");
	                    	int[] nodes = bundle.getIntArray("flowchartnode");
	                		
	                    	if (decisions != null && nodes != null) {
	                        	for (int i = 0; i < decisions.length; i++) {
	                				selectedNodes = selectedNodes + decisions[i] + ",";
	                				selectedNodes = selectedNodes + nodes[i] + ",";
	                			}
	                    	}
                		}
                		
            			if(selectedNodes.length() > 0) {
            				selectedNodes = selectedNodes.substring(0, selectedNodes.length()-1);
            			}

                		// The Browser's text is cleared and its view hidden, and the node string
                		// is stored under the topic URL, where createHistoryEntry and the WebView
                		// link handler read and replace it.
                		browser.setText("");
                		browserView.setVisibility(View.GONE);
                		flowchartView.setVisibility(View.VISIBLE);
                		getController().addClickedNodeEntry(reference.getTopicUrl(), selectedNodes);
                		flowchartView.requestFocus();
                		// A placeholder page shows until the real flowchart page is loaded below.
                		flowchartView.loadData("<html><body>Loading...</body></html>", "text/html", null);

                		try {
                			// The engine parses the section bytes into nodes and emits flowchart
                			// XML named after the topic's display name; postProcessXMLData then
                			// rewrites its images and tags.
                			FlowchartEngine fe = new FlowchartEngine(browser);
                			ByteArrayInputStream bais = new ByteArrayInputStream(data);
                			fe.createNodes(bais);
                			String flowchartXml = fe.getFlowchartXML(topic.getDisplayName());
                			
                			// Replace unicode image labels with character references and
                			// inline the referenced images as base64 data.
                			flowchartXml = postProcessXMLData(flowchartXml);
                			
                			// When Controller.isPlayBookDevice() is true, the XML and the clicked
                			// nodes are spliced into the asset page before its closing
                			// flowchartstring tag. The page is then loaded from memory with the
                			// asset folder as base URL, so its relative paths resolve.
                			if (Controller.isPlayBookDevice()) {
                				flowchartXml += "<clickedNodes>"+selectedNodes+"</clickedNodes>";
                				InputStream in = getAssets().open("FLOWCHART/flowchart.html");
                				ByteArrayOutputStream out = new ByteArrayOutputStream();
                	            DataSource.copyData(in, out);
                	            String html = new String(out.toByteArray());
        
                	            html = html.replace("</flowchartstring>", "" + flowchartXml + "</flowchartstring>");
        						flowchartView.loadDataWithBaseURL("file:///android_asset/FLOWCHART/", html, "text/html", null, null);	
        					} else {
        						// On other devices the flowchart asset folder is copied into
        						// device storage, the XML is written next to flowchart.html as
        						// flowchartxml.xml, and the page is loaded by file URL.
        						AndroidDataSource ads = (AndroidDataSource)DataSource.getInstance();
        						
        						// We need to make sure that flowchart files for each reader 
        						// version is recent. If the version has not changed, we will use
        						// the exiting one from last time. 
        						String readerVersion = DataSource.getInstance().getReaderVersion().toString();
        						// When the stored value differs from the reader version, the
        						// FLOWCHART directory is removed and the version saved, so the
        						// copy below writes fresh files.
        						ApplicationState applicationState = controller.getApplicationState();
        						if(applicationState != null) {
        							String keyValue = applicationState.getGlobalString("replaceflowchartfiles");
        							if(!readerVersion.equals(keyValue)) {
        								ads.removeDir("FLOWCHART");
        								applicationState.setGlobalString("replaceflowchartfiles", readerVersion);
        							}
        						}
        						
        						// Storage type 4 is used if the old XML file could be deleted
        						// there, else type 1 if it could be deleted there. Failing both,
        						// type 4 is used when its available space for the asset folder's
        						// size is positive, otherwise type 1.
        						boolean flowchartWillFitInStorage = false;
        						int memoryType = 4;
        						if(ads.delete(4, "FLOWCHART", "flowchartxml.xml")) {
        							flowchartWillFitInStorage = true;
        						} else if(ads.delete(1, "FLOWCHART", "flowchartxml.xml")) {
        							memoryType = 1;
        							flowchartWillFitInStorage = true;
        						}
        						
        						if(!flowchartWillFitInStorage) {
        							memoryType = 4;
        							long sizeToFlowchartFile = ads.assetDirSize("FLOWCHART");
        							long availableStorage = ads.checkAvailableMemory(4,(int) sizeToFlowchartFile, new String[0]);
        							if(availableStorage > 0){
        								flowchartWillFitInStorage = true;
        							}
        						}

        						if(!flowchartWillFitInStorage) {
        							memoryType = 1;
        						}

        						ads.copyDirFromAssetsTo("FLOWCHART", memoryType , "FLOWCHART",false);

        						InputStream is = new ByteArrayInputStream(flowchartXml.getBytes());
        						OutputStream outputStream = ads.openOutputStream(memoryType, "FLOWCHART", "flowchartxml.xml");
        						DataSource.copyData(is, outputStream);

        						String url = ads.getPath(memoryType, "FLOWCHART", "flowchart.html");
        						flowchartView.loadUrl("file:///" + url + "?clickedNodes=" +selectedNodes );
        					}

                			flowchartView.setVisibility(View.VISIBLE);
                        } catch (Exception e) {
                        	displayContentNotAvailable(browserView.getBrowser());
                        	flowchartView.loadData("", "text/html", null);
                        	flowchartView.setVisibility(View.GONE);
                        	browserView.setVisibility(View.VISIBLE);
            			}
                	} else {
                		// Native flowchart: the path is built from the bundle's decision and node
                		// arrays when both are present, else it is empty; the data is set before
                		// the path.
                		ByteArrayInputStream bais = new ByteArrayInputStream(data);
	                	FlowchartPath path = new FlowchartPath();
	                	if (bundle != null) {
	                    	String[] decisions = bundle.getStringArray("flowchartdecision");
	                    	int[] nodes = bundle.getIntArray("flowchartnode");
	                		
	                    	if (decisions != null && nodes != null) {
	                    		FlowchartPath ptemp = path.createPathInstance(decisions, nodes);
	                    		path = ptemp;
	                    	}
	                	}
		
	                	browser.setFlowchartData(bais);
	                	browser.setPath(path);
                	}
                } 
                else if(topic.isFormularyTopic() &&
                		(section == title.getFormularySectionOrdinal() 
                										|| topic.isSingleTagTopic())){
                	// Formulary topics shown at the title's formulary section, or single-tag ones,
                	// take their HTML from the selected plan instead of the section bytes.
                	String text = getFormularyContent(reference);
					browser.setText(text);
                }
                else {
                    // Other sections are decoded from ISO-8859-1 bytes, then passed through
                    // addLearnMoreOption.
                    String text = new String(EncodingConversions.iso8859ToUnicode(data,
                            0, data.length));
                    
					browser.setText(addLearnMoreOption(text, topic));
                }
                // Exit-screen topics get their header texts emptied and the header and section
                // views hidden.
                if(!isExitScreenTopic) {
    	            topicLayout.setVisibility(View.VISIBLE);
    	            setTopicHeaderView(title, topic);
                } else {
                    hideTopicInformation();
                }
                if (data != null && data.length > 0) {
                    // The adapter gets the topic before updateViews, because updateViews uses its
                    // count to choose between the spinner and the single-section label.
                    sectionAdapter.setTopic(topic);
        			navigationItems = title.getNavigationItems(new AndroidElementFactory(PanelController.getPanelController()));
                    updateViews(topic, section);
                }
            }
	        // From here on currentRef is the new reference, so the history entries created below
	        // describe the topic just shown.
	        currentRef = reference;
	        
	        /**
	         * If the reference has a target anchor within the page,
	         * pass it to the browser so that it navigates there.
	         */
	        String anchor = currentRef.getAnchor();
	        if (anchor != null) {
				browser.setAnchor(anchor);
	        }

	        /**
	         * Restore the topic's notifications from the bundle.
	         */
	        if (bundle != null) {
	        	// Notification names from the bundle are resolved through the notification
	        	// manager, and unknown names are dropped. ["a", "x", "b"] with "x" unknown gives k
	        	// = 2 and the topic receives [a, b]. An empty name array leaves the topic's
	        	// notifications untouched.
	        	String notifications[] = bundle
	        			.getStringArray("notificationentry");
	        	if (notifications != null) {
	        		Notification[] tempNotifications = new Notification[notifications.length];
	        		Notification notification;
	        		int k = 0;
	        		for (int i = 0; i < notifications.length; i++) {
	        			final String uniqueName = notifications[i];
						notification = TitleManager
								.getInstance()
								.getNotificationManager()
								.getNotification(uniqueName);
	        			if (notification != null) {
	        				tempNotifications[k] = notification;
	        				k++;
	        			}
	        		}
	        		if (tempNotifications.length > 0) {
	        			Notification[] tempNotifications2 = new Notification[k];
	        			System.arraycopy(tempNotifications, 0, tempNotifications2, 0, tempNotifications2.length);
	        			topic.setNotifications(tempNotifications2);
	        		}
	        	}
	        }

	        // The name may be null when an empty section was kept; setRemedyLocalState turns it
	        // into "".
	        this.sectionName = topic.getSectionNames()[section];
	        setRemedyLocalState(reference, sectionName);
			// Exit-screen topics add no history entry.
			if (!isExitScreenTopic) {
				controller.addHistoryEntry(createHistoryEntry());
			}
	        // Any soft keyboard left open from a form field is hidden after navigation.
	        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(browserView.getWindowToken(), 0);
	        // The notification button shows whenever the topic has notifications; the dialog
	        // itself is skipped when the bundle sets "suppressnotification".
	        if (currentTopic.hasNotifications()) {
	        	boolean isNotificationSuppressed = false;
	        	if(bundle != null) {
					isNotificationSuppressed = bundle
							.getBoolean("suppressnotification");
	        	}
	        	notificationButton.setVisibility(View.VISIBLE);	        	
	        	if(!isNotificationSuppressed) {
	        		controller.showNotifications(this, currentTopic, createHistoryEntry());
	        	}
	        } else {
	            notificationButton.setVisibility(View.GONE);
	        }
	        // Runs last so that currentRef, currentSection and currentTopic all describe the new
	        // topic when the plan-selection check reads them.
	        showFormularyPlanSelectionDialog();
        //store history entry for last viewed topic. 
	 		if(Controller.getController().getApplicationState().getGlobalBoolean("userInfo")){
	 			controller.saveLastViewedScreenHistoryEntry(createHistoryEntry());
	 		}
	 	
        }
    }

	/**
	 * Reads the topic attribute stored under SHOW_FLOWCHART_IN_NATIVE_BROWSER_KEY as a boolean;
	 * true selects the WebView path in showReference.
	 */
	private boolean displayFlowchartUsingWebKitForTopic(Topic topic) {
		return TypeConversions.stringToBoolean(topic
				.getAttribute(Topic.SHOW_FLOWCHART_IN_NATIVE_BROWSER_KEY));
	}

	/**
	 * Rewrites the flowchart XML in four steps: unicode image labels, image sources, empty anchors
	 * and line breaks. Each step feeds the next through a StringBuffer.
	 */
	private String postProcessXMLData(String xmlData) {
		StringBuffer sb = new StringBuffer();
		
		// Each img with a non-blank unicode attribute is replaced by character references. For
		// example, unicode="U+2192 U+2190" becomes "&#x2192;&#x2190;". Every token must start with
		// a two-character "U+" prefix, which is stripped.
		String regex_script = "(<img [^<>]*unicode=\"([^\"]*)\"[^<>]*>)";
	    Pattern p = Pattern.compile(regex_script);
	    Matcher m = p.matcher(xmlData);
	    while(m.find()){
	    	String imgStr = m.group();
	    	// idx points just past the opening quote, so for `<img unicode="U+2192" src="a.gif">`
	    	// the value read is "U+2192" and the whole tag becomes "&#x2192;".
	    	int idx = imgStr.indexOf("unicode=") +"unicode=".length() + 1;
	    	String unicode = imgStr.substring(idx, imgStr.indexOf('"', idx));
	    	// A blank unicode value keeps the tag unchanged, so the src pass below still embeds
	    	// its image.
	    	if (unicode == null || unicode.trim().length() == 0) {
				m.appendReplacement(sb, Matcher.quoteReplacement(imgStr));
			} else {
				StringParser sp = new StringParser(unicode, " ");
				StringBuffer characterClusters = new StringBuffer();
				while (sp.hasMoreTokens()) {
					String codePoint = sp.nextToken();
					codePoint = codePoint.substring(2); // remove the leading "U+"
					String unicodeChar = "&#x"+codePoint + ";";
					characterClusters.append(unicodeChar);
				}
				String str = characterClusters.toString();
	            m.appendReplacement(sb, str);	    		
	    	}		
	    }
	    m.appendTail(sb);
	    
	    // Each remaining img gets "/>" as its closing and its src replaced by inline data. `<img
	    // src="arrow.gif">` becomes `<img src="data:image/gif;base64,..."/>`, encoding section 0
	    // of the topic that the src resolves to in the current title.
	    p = Pattern.compile("<img [^<>]*src=\"([^\"]*)\"[^<>]*>");
	    m = p.matcher(sb);
	    StringBuffer sb1 = new StringBuffer();
	    while(m.find()){
	    	String replaceStr = m.group().replaceAll(">", "/>");
	    	
	    	int srcStrIdx = replaceStr.indexOf("src=\"") + 5;
	    	String src = replaceStr.substring(srcStrIdx, replaceStr.indexOf("\"", srcStrIdx));
			Topic imgTopic = currentTopic.getTitle()
					.createReference(src, null).getTopic();
	    	// When the src resolves to no topic, appendReplacement is not called, and the next
	    	// append copies that tag unchanged.
	    	if(imgTopic != null) {
	    		String base64String = Base64.encode(imgTopic.getSection(0));
	    		String srcStr = replaceStr.substring(replaceStr.indexOf("\"", srcStrIdx), replaceStr.length());
	    		base64String = "data:image/gif;base64," + base64String;
	    		replaceStr = replaceStr.substring(0, srcStrIdx) + base64String + srcStr;
	            m.appendReplacement(sb1, replaceStr);
	    	}
	    }
		
	    m.appendTail(sb1);
	    
	    // An empty anchor that is not self-closed gets a space inside it: `<a name="x"></a>`
	    // becomes `<a name="x"> </a>`.
	    p = Pattern.compile("<a([^>]+)(\\s*[^\\/])></a>");
	    m = p.matcher(sb1);
	    StringBuffer sb2 = new StringBuffer();
	    while(m.find()){
	    	String replaceStr = m.group().replaceAll("</a>", " </a>");
            m.appendReplacement(sb2, replaceStr);
	    }
	    m.appendTail(sb2);
	    
		// Finally every "<br>" becomes "<br/>".
		return sb2.toString().replaceAll("<br>", "<br/>");
	}
    /**
     * Used for exit-screen topics: empties both header texts, then hides the section view and the
     * header layout.
     */
    private void hideTopicInformation(){
    	setTopicHeaderView(null, null);
    	hideSectionView();
        topicLayout.setVisibility(View.GONE);
    }
    
	/**
	 * A null title or topic, or a topic without a display name, gives empty text; the marquee
	 * settings are reapplied whenever a name is set.
	 */
	private void setTopicHeaderView(Title title, Topic topic){
		if (title != null) {
			topicNameHeader.setText(title.getDisplayName());
		} else {
            topicNameHeader.setText("");		
		}
		if (topic != null && topic.getDisplayName() != null) {
			topicNameText.setText(topic.getDisplayName());
			topicNameText.setEnabled(true);
			topicNameText.setSingleLine(true);
			topicNameText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			topicNameText.setSelected(true);
		} else {
			topicNameText.setText("");
		}		
	}    

    /**
     * Update the views. These include:
     * 
     * <pre>
     * 1. Update the list of sections for this topic.
     * 2. Update the selected section.
     * 3. Update the action icons, next/previous controls and ISI/PI links.
     * </pre>
     */
	private void updateViews(Topic topic, int sectionOrdinal) {
		// Flowchart topics show no section header. A single section shows its name on the label,
		// or nothing if the name is empty. Several sections show the spinner with the adapter and
		// spinner both set to the ordinal.
		final String sectionName = topic.getSectionNames()[sectionOrdinal];

		if (currentTopic.isFlowchartTopic()) {
			/*
			 * We do not want to display section header for a flowchart
			 * topic
			 */
			sectionNameSpinner.setVisibility(View.GONE);
			sectionNameButton.setVisibility(View.GONE);
		} else if (sectionAdapter.getCount() == 1) {
			sectionNameSpinner.setVisibility(View.GONE);
			if (sectionName == null || sectionName.length() == 0) {
				sectionNameButton.setVisibility(View.GONE);
			} else {
				sectionNameButton.setVisibility(View.VISIBLE);
				sectionNameButton.setText(sectionName);
			}
		} else {
			sectionNameSpinner.setVisibility(View.VISIBLE);
			sectionNameButton.setVisibility(View.GONE);
			sectionAdapter.setSelectedPosition(sectionOrdinal);
			sectionNameSpinner.setSelection(sectionOrdinal);
		}
		
		updateActionIcons();
		updateNextPrevControls();
		updateISInPIButtons();

		// Title attribute 25, read as a boolean, hides the section view; med-alert topics hide it
		// in every case.
		String hideSectionAttr = null;
		if (title != null) {
			hideSectionAttr = title
					.getAttribute(25);
		}
		
		if (isMedAlertTopic()
				|| (hideSectionAttr != null && TypeConversions
						.stringToBoolean(hideSectionAttr))) {
			hideSectionView();
		}
	}

    /**
     * This method is used to find the previous non-empty ordinal in the Topic.
     *
     * @param pos       - The starting position
     * @return int      - The previous non-empty section ordinal
     */
    private int getPreviousSection(Topic topic, int pos) {
    	// Scans backwards from pos - 1 for a non-null name. With {"A", null, "C"} and pos 2 it
    	// returns 0; pos at or past the end, or no match, gives -1.
    	final String[] names = topic.getSectionNames();
        if (pos < names.length) {
            for (int i = pos - 1; i >= 0; i--) {
                if (names[i] != null) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * This method is used to find the next non-empty ordinal in the Topic.
     *
     * @param pos       - The starting position
     * @return int      - The next non-empty section ordinal
     */
    private int getNextSection(Topic topic, int pos) {
    	// Scans forward from pos + 1. With {"A", null, "C"} and pos 0 it returns 2; a negative pos
    	// or no match gives -1.
    	final String[] names = topic.getSectionNames();
        if (pos >= 0) {
            for (int i = pos + 1; i < names.length; i++) {
                if (names[i] != null) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * A section counts as empty only when its ordinal is in range and its name is null, so an
     * out-of-range ordinal is never replaced by showReference.
     */
    private boolean isSectionEmpty(Topic topic, int ordinal) {
        final String[] names = topic.getSectionNames();
        return ordinal >= 0 && ordinal < names.length &&
        		names[ordinal] == null;
    }

    /**
     * Restores the position saved in a history bundle. Keys default to -1: the input position is
     * set only when both x and y are present, and the hyperlink only when present. The selected
     * rect is always set, even to (-1, -1). The form values wait for doneLoading, and
     * "legalPolicy" opens the legal dialog.
     */
    @Override
    public void apply(Bundle bundle) {
	if (bundle != null) {
	    Browser browser = browserView.getBrowser();
	    int inputPosition = bundle.getInt("offset", -1);
	    int hyperlinkid = bundle.getInt("hyperlinkid", -1);
	    int x = bundle.getInt("x", -1);
	    int y = bundle.getInt("y", -1);
        inputValues = bundle.getStringArray("inputvalues");

        if (x != -1 && y != -1) {
            browser.setInputPosition(inputPosition, new BrowserPoint(x, y));
        }

        if (hyperlinkid != -1) {
            browser.setSelectedHyperlink(hyperlinkid);
        }
        
        browserView.setSelectedBrowserRect(new BrowserRect(x, y, 0f, 0f));
        
        boolean isAcceptLaunch =  bundle.getBoolean("legalPolicy");
        if((isAcceptLaunch)){        	
        	controller.showLegalTopicDialog(controller.getActiveTitle());
        }
	}
    }
	/**
	 * Sets content for topic from a formulary title.
	 */
	protected void setFormularyContent() {
		// Re-renders only the formulary HTML of currentRef into the Browser; header, section views
		// and history are left as they are.
		Browser browser = browserView.getBrowser();
		String text = getFormularyContent(currentRef);
		browser.setText(text);
	}
	
	/**
	 * A selected plan that exists gives plan content, with a change-plan button when there is more
	 * than one plan. A missing plan gives help content and a select-plan button. With no plans
	 * there is help content and no button, and with no formulary the result is "". Null content
	 * returns the button alone.
	 */
	private String getFormularyContent(Reference reference) {
		byte[] result = null;
		Formulary formulary = title.getFormulary();
		
		String planButton = "";
		if (formulary != null) {
			if(formulary.isPlanAvailable()) {
				String selectedPlan = getFormularySelectedPlan();
				if (selectedPlan != null
					&& formulary.isPlanExistByName(selectedPlan)) {
					result = formulary.getTopicContent(selectedPlan,
							reference);
					if(formulary.getNumberOfPlans() > 1){
						planButton = formulary.getPlanButton("changeplan.png");
					}
				} else {
					result = formulary.getHelpContent();
					planButton = formulary.getPlanButton("selectplan.png");
				}				
			}else{
				result = formulary.getHelpContent();
			}
		}
		if (result == null) {
			return planButton;
		}
		return planButton + new String(EncodingConversions.iso8859ToUnicode(result, 0,
				result.length));
	}
    
	/**
	 * True only for a formulary topic at the active title's formulary section, or a single-tag
	 * one, whose formulary has plans but no stored plan that exists. The active title comes from
	 * the controller here, not from the title field.
	 */
	private boolean isFormularyPlanSelectionRequired() {
		if (currentTopic != null && currentTopic.isFormularyTopic()) {
			Formulary formulary = controller.getActiveTitle()
					.getFormulary();
			int formularySection = controller.getActiveTitle()
					.getFormularySectionOrdinal();

			if (formulary != null
					&& formulary.isPlanAvailable()
					&& (currentSection == formularySection || currentTopic
							.isSingleTagTopic())) {
				String curPlan = getFormularySelectedPlan();
				if (!formulary.isPlanExistByName(curPlan)) {
					return true;
				}
			}
		}
		return false;
	}
	
	private void showFormularyPlanSelectionDialog() { 
		if (isFormularyPlanSelectionRequired()) {
		    controller.showFormularyPlanSelectionDialog(this,
					controller.getActiveTitle(), currentRef, createHistoryEntry());		    
		}
	}
	
    /**
	 * Get selected formulary plan for the title.
	 */
	private String getFormularySelectedPlan() {
		// The selected plan is stored per document id under the key "/Formulary/SelectedPlan".
		return controller
				.getApplicationState().getStringValue(
						title.getDocumentId(),
						"/Formulary/SelectedPlan");
	}
  
    /**
     * Four LayoutParams objects, one per panel and orientation, are built once in initLayoutParams
     * and swapped in by applyLayoutParams.
     */
    private RelativeLayout.LayoutParams	mlpActionPanelPotraitLayoutParams;
    private RelativeLayout.LayoutParams	mlpNavPanelPotraitLayoutParams;

    private RelativeLayout.LayoutParams	mlpActionPanelLandscapeLayoutParams;
    private RelativeLayout.LayoutParams	mlpNavPanelLandscapeLayoutParams;
    
    /**
     * These values are only defaults; initLayoutParams replaces both with dimension resources
     * before they are used.
     */
    private int TOPIC_OVERLAY_HEIGHT_PORT = 72;
    private int TOPIC_OVERLAY_WIDTH_LAND = 72;

    /**
     * Portrait: the navigation panel spans the width just above the action panel, which sits at
     * the parent's bottom. Landscape: both span the full height, with the action panel at the
     * right and the navigation panel to its left. The null checks mean the objects are built only
     * on the first call.
     */
    void initLayoutParams(){
    	
		TOPIC_OVERLAY_HEIGHT_PORT = getResources().getDimensionPixelSize(R.dimen.topic_overlay_height_port);
    	int leftRightMargin = getResources().getDimensionPixelSize(R.dimen.topic_overlay_leftright_margin_port);

    	
    	if(mlpNavPanelPotraitLayoutParams == null){
        	mlpNavPanelPotraitLayoutParams = new  RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, TOPIC_OVERLAY_HEIGHT_PORT);
        	mlpNavPanelPotraitLayoutParams.addRule(RelativeLayout.ABOVE, R.id.action_icon_panel);
        	mlpNavPanelPotraitLayoutParams.setMargins(leftRightMargin, 0, leftRightMargin, 0);
    	}
    	
    	int bottomMargin = getResources().getDimensionPixelSize(R.dimen.topic_overlay_bottom_margin_port);

    	if(mlpActionPanelPotraitLayoutParams == null){
        	mlpActionPanelPotraitLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, TOPIC_OVERLAY_HEIGHT_PORT);
        	mlpActionPanelPotraitLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        	mlpActionPanelPotraitLayoutParams.setMargins(leftRightMargin, 0, leftRightMargin, bottomMargin);
    	}
    	
    	
    	TOPIC_OVERLAY_WIDTH_LAND = getResources().getDimensionPixelSize(R.dimen.topic_overlay_width_land);
    	leftRightMargin = getResources().getDimensionPixelSize(R.dimen.topic_overlay_leftright_margin_land);
    	bottomMargin = getResources().getDimensionPixelSize(R.dimen.topic_overlay_bottom_margin_land);
    	
    	if(mlpNavPanelLandscapeLayoutParams == null){
    		mlpNavPanelLandscapeLayoutParams = new RelativeLayout.LayoutParams(TOPIC_OVERLAY_WIDTH_LAND, RelativeLayout.LayoutParams.MATCH_PARENT);
        	mlpNavPanelLandscapeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        	// In RelativeLayout a subject of 0 leaves a rule unset, so the landscape navigation
        	// panel is not aligned to the parent's right.
        	mlpNavPanelLandscapeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        	mlpNavPanelLandscapeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        	mlpNavPanelLandscapeLayoutParams.addRule(RelativeLayout.LEFT_OF, R.id.action_icon_panel);
        	mlpNavPanelLandscapeLayoutParams.setMargins(leftRightMargin, bottomMargin, leftRightMargin, bottomMargin);
    	}

    	if(mlpActionPanelLandscapeLayoutParams == null){
        	mlpActionPanelLandscapeLayoutParams = new RelativeLayout.LayoutParams(TOPIC_OVERLAY_WIDTH_LAND, RelativeLayout.LayoutParams.MATCH_PARENT);
        	mlpActionPanelLandscapeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        	mlpActionPanelLandscapeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        	mlpActionPanelLandscapeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        	mlpActionPanelLandscapeLayoutParams.setMargins(leftRightMargin, bottomMargin, leftRightMargin, bottomMargin);
    	}
    	
    }
    
    /**
     * Landscape is chosen only when the display is wider than tall, so a square display gets the
     * portrait parameters.
     */
    @SuppressWarnings("deprecation")
	void applyLayoutParams(){
	    
    	WindowManager wm = (WindowManager)getWindowManager();
    	Display d = wm.getDefaultDisplay();
    	
    	if(d.getWidth() > d.getHeight()){
    		mActionIconPanel.setLayoutParams(mlpActionPanelLandscapeLayoutParams);
    		mActionIconPanel.setLayoutAttributes(false, true);
    		mNavigationActionIconPanel.setLayoutParams(mlpNavPanelLandscapeLayoutParams);
    		mNavigationActionIconPanel.setLayoutAttributes(false, true);
    	}
    	else{
    		mActionIconPanel.setLayoutParams(mlpActionPanelPotraitLayoutParams);
    		mActionIconPanel.setLayoutAttributes(true, true);
    		mNavigationActionIconPanel.setLayoutParams(mlpNavPanelPotraitLayoutParams);
    		mNavigationActionIconPanel.setLayoutAttributes(true, true);
    	}
    	
    }

    /**
     * Finds the overlay button, the overlay panel and both icon panels, and sends their buttons'
     * clicks to btnOnClickListener. Later show and hide calls use the panel fields, so this must
     * run before them.
     */
    private void setupOnScreenControls(View rootView){
		
    	mShowActionIcons = controller.getApplicationState().getGlobalBoolean("showActionIcons");
    	mShowActionIcons = true;
    	mOverlayIconBtn = rootView.findViewById(R.id.overlayicon);
    	mOverlayIconBtn.setOnClickListener(btnOnClickListener);
    	mOverlayPanel = rootView.findViewById(R.id.overlayPanel);
    	
    	mNavigationActionIconPanel = (EvenlySpacedLayout) rootView.findViewById(R.id.navigation_icon_panel);
    	mActionIconPanel = (EvenlySpacedLayout) rootView.findViewById(R.id.action_icon_panel);
    	
    	if(mShowActionIcons){
    		
            // The index button is wired but hidden here; updateActionIcons also keeps it hidden
            // for med-alert topics and in the else branch.
            final int[] navActionIds = {R.id.home, R.id.index, R.id.bookmark};

            for(int id : navActionIds){
            	View view = mNavigationActionIconPanel.findViewById(id); 
            	view.setOnClickListener(btnOnClickListener);
            	if(id == R.id.index) {
            		view.setVisibility(View.GONE);
            	}
            }
            
            final int[] actionIds = {R.id.previous_section, R.id.smartlink, R.id.smartsearch, R.id.seealso, R.id.next_section};

            for(int id : actionIds){
            	View view = mActionIconPanel.findViewById(id); 
            	view.setOnClickListener(btnOnClickListener);
            }
    	}
    }
    
    /**
     * Clicks on views that use the activity itself as listener go to the same handler as the panel
     * buttons.
     */
    @Override 
    public void onClick(View v){
    	if (btnOnClickListener != null)
    		btnOnClickListener.onClick(v);
    }
    
    
    /**
     * A view tagged with an AndroidElementAction, which updateNavigationItemActionButton sets,
     * runs that action and skips the id switch; untagged views are dispatched by id.
     */
    private View.OnClickListener btnOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			if (view.getTag() != null) {
				if (view.getTag() instanceof AndroidElementAction) {
					AndroidElementAction action = (AndroidElementAction) view
							.getTag();
					action.performAction();
				}
			} else {

				switch (view.getId()) {
				case R.id.overlayicon:
					showOnScreenControls();
					break;
				case R.id.notification_image:
					showNotificationList();
					break;
				// The current position is pushed onto the backstack, then the search activity is
				// obtained from the title activity group and applied with an empty bundle.
				case R.id.smartsearch:
					controller.addBackstackEntry(createHistoryEntry());
					TitleActivityGroup localActivityManager = controller.getTitleActivity();		
					SearchActivity searchActivity = (SearchActivity) localActivityManager
							.getActivity("search", new Intent(TopicActivity.this, SearchActivity.class));
					searchActivity.apply(new Bundle());
					break;
				case R.id.smartlink:
					TopicLinkManager topicLinkManager = new TopicLinkManager(TopicActivity.this, currentTopic);
					topicLinkManager.selectTitleGroup(controller.getTitleManager().getTopicLinkGroups());
					break;
				case R.id.seealso:
					new TopicMultiTargetDialog(TopicActivity.this, "See Also", currentTopic).show();
					break;
					
				// For med-alert topics the arrows step between med-alert items; otherwise they
				// move to the next or previous non-empty section.
				case R.id.next_section:
					if (isMedAlertTopic()) {
						openMedAlertTopic(Controller.getController()
								.getCurrentMedAlertItem()
								.getNextMedAlertItem());
					} else {
						moveNextOrPrevious(MOVE_NEXT);
					}
					break;
				case R.id.previous_section:
					if (isMedAlertTopic()) {
						openMedAlertTopic(Controller.getController()
								.getCurrentMedAlertItem()
								.getPreviousMedAlertItem());
					} else {
						moveNextOrPrevious(MOVE_PREV);
					}
					break;
				case R.id.index:
					controller.addBackstackEntry(createHistoryEntry());
					controller.showTitle(title, new Bundle());
					break;
				// A TopicHistoryEntry is parcelled under "isparcelhistoryentry" with
				// "isaddbookmak" true, and any other entry sends false. Then the controller's own
				// entry is pushed, the bookmark screen is started and this activity finishes.
				case R.id.bookmark:
					HistoryEntry entry = createHistoryEntry();
					Intent bookmarksIntent = new Intent(getApplicationContext(), BookmarkAndHistory.class);
					boolean canAddBookmark = false;
					
					if (entry instanceof TopicHistoryEntry) {
						TopicHistoryEntry parcelEntry = (TopicHistoryEntry) entry;
						Bundle parcelBundle = new Bundle();
						parcelBundle.putParcelable("isparcelhistoryentry", parcelEntry);
						canAddBookmark = true;
						bookmarksIntent.putExtra("isaddbookmak", canAddBookmark);
						bookmarksIntent.putExtras(parcelBundle);
					} else {
						bookmarksIntent.putExtra("isaddbookmak", canAddBookmark);
					}
					
					bookmarksIntent.putExtra("isaddbookmak", canAddBookmark);
					
					HistoryEntry historyEntry = controller.createHistoryEntry();
					controller.addBackstackEntry(historyEntry);
					startActivity(bookmarksIntent);
					finish();
					break;
				case R.id.home:
					HomeAction homeAction = new HomeAction(new AndroidElementFactory(PanelController.getPanelController()));
					homeAction.performAction();
					break;
				// ISI and PI links are resolved against the topic reference's URL and tracked as
				// hyperlinks; a missing or empty attribute does nothing.
				case R.id.isi_link:				
				    Topic t = getTopic();
				    String isiLink = t.getAttribute(Topic.ISI_LINK);
		            if( isiLink != null && isiLink.length() != 0)
		            {
		                TrackTopic.hyperlink(t,isiLink);
		                Reference ref = t.getTitle().createReference(isiLink, t.getReference().getUrl());
	                    controller.showReference(ref, TopicActivity.this);
		            }
				    break;
				case R.id.pi_link:
	                t = getTopic();
	                String piLink = t.getAttribute(Topic.PI_LINK);
	                if(piLink != null && piLink.length() != 0)
	                {
	                    TrackTopic.hyperlink(t,piLink);
	                    Reference ref = t.getTitle().createReference(piLink, t.getReference().getUrl());
	                    controller.showReference(ref, TopicActivity.this);
	                }
	                break;
				}
			}
		}
	};

	/**
	 * Shows the topic's notifications in a dialog that also receives a history entry, titled
	 * "Notification" for one and "Notifications" for several.
	 */
	private void showNotificationList() {
		Notification notifications[] = currentTopic.getNotifications();
		int count = notifications.length;
		Reference references[] = new Reference[count];
		
		for (int i = 0; i < count; i++) {
			references[i] = notifications[i].getReference();
		}

		String title = "Notification";
		if (count > 1) {
			title = "Notifications";
		}

		MultiNotificationDialog notificationsDialog = new MultiNotificationDialog(
				this, title, notifications, createHistoryEntry());

		notificationsDialog.show();
	}
    

	/**
	 * Respond to the user pressing the previous or next navigational arrow
	 * button. Delta is MOVE_PREV for the previous non-empty section or
	 * MOVE_NEXT for the next one.
	 * 
	 * This also stores the new section ordinal as the title's last section.
	 
	 * @param delta
	 *            direction of the movement
	 */
	private void moveNextOrPrevious(int delta) {
		// With currentSection 3 and names {"A", null, "C", "D"}, MOVE_PREV finds 2 and MOVE_NEXT
		// finds -1; the found ordinal is applied to currentRef through adjustFor and shown.
		int sectionOrdinal = -1;
		if (delta == MOVE_PREV) {
			sectionOrdinal = getPreviousSection(currentTopic, currentSection);
			showReference(currentRef.adjustFor(sectionOrdinal), null);
		} else if (delta == MOVE_NEXT) {
			sectionOrdinal = getNextSection(currentTopic, currentSection);
			showReference(currentRef.adjustFor(sectionOrdinal), null);
		}
		// The reached ordinal is stored as "lastSection" under the title's document id only when a
		// section was found.
		if (sectionOrdinal != -1) {
			controller
					.getApplicationState()
					.setIntValue(
							currentTopic.getTitle().getDocumentId(),
							"lastSection",
							sectionOrdinal);
		}

	}
	
	/*
	 * Updates the next and previous controls if enabled.
	 */
	private void updateNextPrevControls() {
		
		// Works only once setupOnScreenControls has set the panel. Visibility changes only when
		// the computed state differs from what is shown.
		final EvenlySpacedLayout panel = mActionIconPanel;
		
		if (panel != null) {

			
			int sectionOrdinal = currentSection;
			boolean enableNext, enablePrev;
			
			// Med-alert topics enable the arrows by neighbour items. A single section disables
			// both. Otherwise each arrow is enabled when getPreviousSection or getNextSection
			// finds a section.
			if (isMedAlertTopic()) {
				enableNext = isNextMedAvailable();
				enablePrev = isPrevMedAvailable();				
			} else {
				//single section
				if (sectionAdapter.getCount() == 1) {					
						enablePrev = false;
						enableNext = false;
				} else { //multiple sections
					//prev disable/enable
					int index = getPreviousSection(currentTopic, sectionOrdinal);				
					if (index == -1) {				
						enablePrev = false;
					} else {
				    	enablePrev = true;	
					}
					
					//next disable/enable
					index = getNextSection(currentTopic, sectionOrdinal);
					if (index == -1) {				
						enableNext = false;
					} else {
				    	enableNext = true;	
					}
					
				}
			}	
			
			final View prevImageView = panel.findViewById(R.id.previous_section);
			final View nextImageView = panel.findViewById(R.id.next_section);
			
			final boolean prevIsVisible = (prevImageView.getVisibility() == View.VISIBLE) ? true : false;
			final boolean nextIsVisible = (nextImageView.getVisibility() == View.VISIBLE) ? true : false;
			
			if (enablePrev && !prevIsVisible) {
				prevImageView.setVisibility(View.VISIBLE);				
			} else if (!enablePrev && prevIsVisible) {
				prevImageView.setVisibility(View.GONE);				
			}
			if (enableNext && !nextIsVisible) {
				nextImageView.setVisibility(View.VISIBLE);				
			} else if (!enableNext && nextIsVisible) {
				nextImageView.setVisibility(View.GONE);				
			}
		}
	}
	
	/**
	 * Whether showOnScreenControls may fade each panel in; set by updateActionIcons or
	 * updateNavigationItemActionButton.
	 */
	private boolean mActionIconPanelVisible;
	private boolean mNavigationActionIconPanelVisible;
	/**
	 * With branding items the buttons come from updateNavigationItemActionButton. Otherwise both
	 * panels are allowed, the overlay icon is shown, and the buttons follow linking, See Also,
	 * med-alert and exit-screen state.
	 */
	private void updateActionIcons(){
        if(navigationItems != null && navigationItems.length > 0){
		   updateNavigationItemActionButton();
        }
        else{
            mActionIconPanelVisible = true;
            mNavigationActionIconPanelVisible = true;
            if(mOverlayIconBtn != null){
                mOverlayIconBtn.setVisibility(View.VISIBLE);
            }
            if(mActionIconPanel != null){
                // The action panel is shown only when the title has no exit screen and levels are
                // not shown as headers; SmartLink follows canLink and See Also follows the topic's
                // list.
                if(!controller.isTitleHasExitScreen(title) && !showLevelsAsHeaders){
                    mActionIconPanel.setVisibility(View.VISIBLE);
                    View v = mActionIconPanel.findViewById(R.id.smartlink);

                    if(TitleManager.getInstance().canLink()){
                        v.setVisibility(View.VISIBLE);
                    }
                    else{
                        v.setVisibility(View.GONE);
                    }

                    

                    v = mActionIconPanel.findViewById(R.id.seealso);

                    if(currentTopic != null && currentTopic.hasSeeAlsoList()){
                        v.setVisibility(View.VISIBLE);
                    }
                    else{
                        v.setVisibility(View.GONE);
                    }

                    if(isMedAlertTopic()){
                        v = mActionIconPanel.findViewById(R.id.smartsearch);
                        if(v != null){
                        	v.setVisibility(View.GONE);
                        }
                    }
                }
            }
            // Under the same two conditions the navigation panel is shown, minus index for
            // med-alert topics; otherwise index and bookmark are hidden.
            if(mNavigationActionIconPanel != null && !controller.isTitleHasExitScreen(title) && !showLevelsAsHeaders){
                mNavigationActionIconPanel.setVisibility(View.VISIBLE);
                if(isMedAlertTopic()){
                    View v = mNavigationActionIconPanel.findViewById(R.id.index);
                    if(v != null){
                    	v.setVisibility(View.GONE);
                    }
                }
            }
            else{
                View v = mNavigationActionIconPanel.findViewById(R.id.index);
                if(v != null){
                	v.setVisibility(View.GONE);
                }
                v = mNavigationActionIconPanel.findViewById(R.id.bookmark);
                if(v != null){
                	v.setVisibility(View.GONE);
                }
            }
        }
	}

	/**
	 * A link is visible whenever its attribute is present, even if empty. Its label is the long
	 * name, else the short name; if neither exists, the view keeps its previous text.
	 */
	private void updateISInPIButtons() {
		Topic t = getTopic();
		String isiLink = t.getAttribute(Topic.ISI_LINK);
		TextView isiLinkView = (TextView) findViewById(R.id.isi_link);

		if (isiLink != null) {
			String isiDispName = t.getAttribute(Topic.ISI_LONG_NAME);
			if (isiDispName == null) {
				isiDispName = t.getAttribute(Topic.ISI_SHORT_NAME);
			}
			if (isiDispName != null) {
				isiLinkView.setText(isiDispName);
			}
			isiLinkView.setVisibility(View.VISIBLE);
		} else {
			isiLinkView.setVisibility(View.GONE);
		}

		TextView piLinkView = (TextView) findViewById(R.id.pi_link);

		String piLink = t.getAttribute(Topic.PI_LINK);
		if (piLink != null) {
			String piDispName = t.getAttribute(Topic.PI_LONG_NAME);
			if (piDispName == null) {
				piDispName = t.getAttribute(Topic.PI_SHORT_NAME);
			}
			if (piDispName != null) {
				piLinkView.setText(piDispName);
			}
			piLinkView.setVisibility(View.VISIBLE);
		} else {
			piLinkView.setVisibility(View.GONE);
		}
	}
    
	/**
	 * mTimer is created once and reused; each showOnScreenControls call schedules a fresh
	 * TimerTask that posts the hide runnable to the UI thread after 4000 ms.
	 */
	private Timer mTimer = null;
	private TimerTask mTimerTask = null;
	/**
	 * Fades visible panels out over 500 ms. The icon panels become INVISIBLE and keep their space,
	 * while the overlay panel becomes GONE.
	 */
	private void hideOnScreenControls() {
		
		if (mShowActionIcons && mNavigationActionIconPanel.getVisibility() == View.VISIBLE) {
			Animation animation = new AlphaAnimation(1.0f, 0.0f);
			animation.setDuration(500);
			mNavigationActionIconPanel.startAnimation(animation);
			mNavigationActionIconPanel.setVisibility(View.INVISIBLE);
		}
		
		if (mShowActionIcons && mActionIconPanel.getVisibility() == View.VISIBLE) {
			Animation animation = new AlphaAnimation(1.0f, 0.0f);
			animation.setDuration(500);
			mActionIconPanel.startAnimation(animation);
			mActionIconPanel.setVisibility(View.INVISIBLE);
		}
		
		if(mShowActionIcons){
			Animation animation = new AlphaAnimation(1.0f, 0.0f);
			animation.setDuration(500);
			mOverlayPanel.startAnimation(animation);
			mOverlayPanel.setVisibility(View.GONE);
		}
	}
	
	private final Runnable mDismissOnScreenControlRunner = new Runnable() {

		@Override
		public void run() {
			hideOnScreenControls();
		}
	};
	
	/**
	 * Does nothing for exit-screen topics. The overlay fades in first. Each icon panel fades in
	 * only if its visible flag allows, and the action panel also needs no exit screen and no
	 * levels-as-headers; otherwise a panel stays INVISIBLE.
	 */
	private void showOnScreenControls(){
		
		if(!isExitScreenTopic) {
			
			if (mShowActionIcons && mOverlayPanel.getVisibility() != View.VISIBLE) {
				Animation animation = new AlphaAnimation(0.0f, 1.0f);
				animation.setDuration(500);
				mOverlayPanel.startAnimation(animation);
				mOverlayPanel.setVisibility(View.VISIBLE);
	    	}
			
			if (mTimer == null) {
				mTimer = new Timer();
			}
			mTimer.purge();
			
			
			mTimerTask = new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(mDismissOnScreenControlRunner);
				}
			};
			
			if(mShowActionIcons && mNavigationActionIconPanel.getVisibility() != View.VISIBLE){
				if(mNavigationActionIconPanelVisible){
					Animation animation = new AlphaAnimation(0.0f, 1.0f);
					animation.setDuration(500);
					mNavigationActionIconPanel.startAnimation(animation);
					mNavigationActionIconPanel.setVisibility(View.VISIBLE);
				}
				else{
					mNavigationActionIconPanel.setVisibility(View.INVISIBLE);
				}
			}
			
			if (mShowActionIcons && mActionIconPanel.getVisibility() != View.VISIBLE) {
				if(mActionIconPanelVisible && !controller.isTitleHasExitScreen(title) && !showLevelsAsHeaders){
					Animation animation = new AlphaAnimation(0.0f, 1.0f);
					animation.setDuration(500);
					mActionIconPanel.startAnimation(animation);
					mActionIconPanel.setVisibility(View.VISIBLE);
				}
				else{
					mActionIconPanel.setVisibility(View.INVISIBLE);
				}
			}
			
			updateNextPrevControls();
			
			final EvenlySpacedLayout panel = mActionIconPanel;
			
			// In touch mode focus goes to the smart-search button; otherwise to SmartLink when it
			// is shown, else to the panel itself.
			if(panel.isInTouchMode()){
				
				final View smartSearchBtn = panel.findViewById(R.id.smartsearch);
				smartSearchBtn.requestFocus();
				
			}
			else{
				final View smartLinkBtn = panel.findViewById(R.id.smartlink);
				if(smartLinkBtn.isShown()){
					smartLinkBtn.requestFocus();
				}
				else{
					panel.requestFocus();
				}
			}
			
			// Scheduled last, after the panels are shown, so the hide runs 4 s after this call.
			mTimer.schedule(mTimerTask, 4000);
		}
		
	}
	
	/**
	 * The dialog is attached to the controller's active activity rather than to this one.
	 */
	public void showSeeAlso() {
        MultiTargetDialog dialog = new TopicMultiTargetDialog(controller.getActiveActivity(), "See Also",  currentTopic);
        dialog.show();
	}
	
	/**
	 * Changes text only when the med-alert title is the active title, by identity, and the topic
	 * is plain and has an EmailMeTitle attribute. The header goes right after the opening body
	 * tag, and the footer after the whole text. "<html><body>Hi</body></html>" becomes
	 * "<html><body>[header]Hi</body></html>[footer]". Without a body tag the header is prepended.
	 */
	private String addLearnMoreOption(String text, Topic topic) {
		if(topic != null) {
			if(controller.getNativeMedAlertManager().getMedAlertTitle() == controller.getActiveTitle()) {
				if(topic.isPlainTopic()) {
					String emailMeAttribute = topic.getAttribute("EmailMeTitle");
					if(emailMeAttribute != null) {					
						int bodyStartIdx = text.indexOf("<body");
						if(bodyStartIdx > -1) {
							int tagEndIdx = text.indexOf('>', bodyStartIdx);
							String firstPart = text.substring(0, tagEndIdx+1);
							String secondPart = text.substring(tagEndIdx+1, text.length());
							String emailHeaderAttribute = topic.getAttribute("EmailMeHeaderHtml");
							if(emailHeaderAttribute != null) {
								text = firstPart + emailHeaderAttribute + secondPart;
							} else {
								text = firstPart + EMAIL_ME_LEARN_MORE + secondPart;
							}

							String emailFooterAttribute = topic.getAttribute("EmailMeFooterHtml");
							if(emailFooterAttribute != null) {
								text = text + emailFooterAttribute;
							} else {
								text = text + EMAIL_ME_LEARN_MORE;
							}
						} else {
							String emailHeaderAttribute = topic.getAttribute("EmailMeHeaderHtml");
							if(emailHeaderAttribute != null) {
								text = emailHeaderAttribute + text;
							} else {
								text = EMAIL_ME_LEARN_MORE + text;
							}
							
							String emailFooterAttribute = topic.getAttribute("EmailMeFooterHtml");
							if(emailFooterAttribute != null) {
								text = text + emailFooterAttribute;
							} else {
								text = text + EMAIL_ME_LEARN_MORE;
							}
						}
					}
				}
			}
		}
		return text;
	}
	
	private void dbgLog(String caller) {
		Log.d(LOG_TAG, caller);
	}

	/**
	 * The comma list is read in pairs, each becoming one AttachmentDetails with the title's
	 * document id. "k1,v1,k2,v2" gives two; a trailing lone "k3" is ignored. The dialog opens
	 * whenever the split returns at least one token.
	 */
	private void handleEmailAttachment(String attachmentDetail) {
		String[] keywords = StringParser.split(attachmentDetail, ",");
		Vector<AttachmentDetails> attchmentDetail = null;
		if (keywords != null && keywords.length > 0) {
			attchmentDetail = new Vector<AttachmentDetails>();
			for (int i = 0; i < keywords.length - 1; i = i + 2) {
				attchmentDetail.addElement(new AttachmentDetails(keywords[i],
						keywords[i + 1], currentTopic.getTitle()
								.getDocumentId()));
			}
		}
		if (attchmentDetail != null) {
			EmailAttachmentDialog dialog = new EmailAttachmentDialog(this,
					attchmentDetail);
			dialog.show();
		}
	}

	/**
	 * Scans the branding items for the six known action types, keeping the last of each type and
	 * its overlay drawable for the document id. Matching buttons are tagged with their actions, so
	 * btnOnClickListener runs them. A drawable replaces a button's text.
	 */
	private void updateNavigationItemActionButton(){
        
		AndroidElementAction bookmarkAction = null;
		AndroidElementAction historyAction = null;
		AndroidElementAction smartSearchAction = null;
		AndroidElementAction smartLinkAction = null;
		AndroidElementAction seeAlsoAction = null;
		AndroidElementAction homeAction = null;

		Drawable bookmarkNavItemDrawable = null;
		Drawable smartSearchNavItemDrawable = null;
		Drawable smartLinkNavItemDrawable = null;
		Drawable seeAlsoNavItemDrawable = null;
		Drawable homeNavItemDrawable = null;
		
        String docId = null;
        if(title != null){
        	docId = title.getDocumentId();
        }
        
         int actionCount = 0;

		if (navigationItems != null && navigationItems.length > 0) {
			for (int i = 0; i < navigationItems.length; i++) {
				AndroidNavigationItem androidNavigationItem = (AndroidNavigationItem) navigationItems[i];
				AndroidElementAction androidElementAction = (AndroidElementAction) androidNavigationItem
						.getAction();
				if (androidElementAction == null) {
					continue;
				}

				if (androidElementAction instanceof BookmarkAction) {
					bookmarkAction = androidElementAction;
					if (docId != null) {
						bookmarkNavItemDrawable = androidNavigationItem.getOverLayDrawable(docId);
					}
					
					actionCount++;
				} else if (androidElementAction instanceof HistoryAction) {
					historyAction = androidElementAction;
					if (docId != null) {
						bookmarkNavItemDrawable = androidNavigationItem.getOverLayDrawable(docId);
					}
					actionCount++;
				} else if (androidElementAction instanceof SmartSearchAction) {
					smartSearchAction = androidElementAction;
					if (docId != null) {
						smartSearchNavItemDrawable = androidNavigationItem.getOverLayDrawable(docId);
					}
					actionCount++;
				} else if (androidElementAction instanceof SmartLinkAction) {
					smartLinkAction = androidElementAction;
					if (docId != null) {
						smartLinkNavItemDrawable = androidNavigationItem.getOverLayDrawable(docId);
					}
					actionCount++;
				} else if (androidElementAction instanceof SeeAlsoAction) {
					seeAlsoAction = androidElementAction;
					if (docId != null) {
						seeAlsoNavItemDrawable = androidNavigationItem.getOverLayDrawable(docId);
					}
					actionCount++;
				} else if (androidElementAction instanceof HomeAction) {
					homeAction = androidElementAction;
					if (docId != null) {
						homeNavItemDrawable = androidNavigationItem.getOverLayDrawable(docId);
					}
					actionCount++;
				}
			}
			// With no known actions only the overlay button is hidden; the panel flags keep their
			// earlier values.
			if (actionCount == 0) {
				if (mOverlayIconBtn != null) {
					mOverlayIconBtn.setVisibility(View.GONE);
				}

			} else {
				if (mActionIconPanel != null) {
					// The action panel is hidden and disallowed only when SmartLink, SmartSearch
					// and See Also are all absent.
					if (smartLinkAction == null
		                    && smartSearchAction == null
		                    && seeAlsoAction == null) {
						mActionIconPanel.setVisibility(View.GONE);
						mActionIconPanelVisible = false;
					} else {
						mActionIconPanelVisible = true;
						TextView smartLinkBtn = (TextView) mActionIconPanel
								.findViewById(R.id.smartlink);
						if (smartLinkAction != null) {
							smartLinkBtn.setTag(smartLinkAction);
							smartLinkBtn.setVisibility(View.VISIBLE);
							if (smartLinkNavItemDrawable != null) {
								smartLinkBtn
										.setCompoundDrawablesWithIntrinsicBounds(
												null, smartLinkNavItemDrawable,
												null, null);
								smartLinkBtn.setText("");
							}
						} else {
							smartLinkBtn.setVisibility(View.GONE);
						}

						TextView smartSearchBtn = (TextView) mActionIconPanel
								.findViewById(R.id.smartsearch);
						if (smartSearchAction != null) {
							smartSearchBtn.setTag(smartSearchAction);
							smartSearchBtn.setVisibility(View.VISIBLE);
							if (smartSearchNavItemDrawable != null) {
								smartSearchBtn
										.setCompoundDrawablesWithIntrinsicBounds(
												null,
												smartSearchNavItemDrawable,
												null, null);
								smartSearchBtn.setText("");
							}
						} else {
							smartSearchBtn.setVisibility(View.GONE);
						}

						TextView seeAlsoBtn = (TextView) mActionIconPanel
								.findViewById(R.id.seealso);
						if (seeAlsoAction != null) {
							seeAlsoBtn.setTag(seeAlsoAction);
							seeAlsoBtn.setVisibility(View.VISIBLE);
							if (seeAlsoNavItemDrawable != null) {
								seeAlsoBtn
										.setCompoundDrawablesWithIntrinsicBounds(
												null,
												seeAlsoNavItemDrawable, null,
												null);
								seeAlsoBtn.setText("");
							}
						} else {
							seeAlsoBtn.setVisibility(View.GONE);
						}
					}

				}
				if (mNavigationActionIconPanel != null) {

					// The navigation panel needs Home or Bookmark. The bookmark button carries
					// bookmarkAction when present, else historyAction, and is hidden when both are
					// absent.
					if (homeAction == null && bookmarkAction == null) {
						mNavigationActionIconPanel.setVisibility(View.GONE);
						mNavigationActionIconPanelVisible = false;
					} else {
						mNavigationActionIconPanelVisible = true;
						TextView homeBtn = (TextView) mNavigationActionIconPanel
								.findViewById(R.id.home);
						if (homeAction != null) {
							homeBtn.setTag(homeAction);
							homeBtn.setVisibility(View.VISIBLE);
							if (homeNavItemDrawable != null) {
								homeBtn.setCompoundDrawablesWithIntrinsicBounds(
										null, homeNavItemDrawable, null, null);
								homeBtn.setText("");
							}
						} else {
							homeBtn.setVisibility(View.GONE);
						}

						TextView bookmarkBtn = (TextView) mNavigationActionIconPanel
								.findViewById(R.id.bookmark);
						if (bookmarkAction == null && historyAction == null) {
							bookmarkBtn.setVisibility(View.GONE);
						} else {
							bookmarkBtn.setVisibility(View.VISIBLE);
							if (bookmarkAction != null) {
								bookmarkBtn.setTag(bookmarkAction);
							} else {
								bookmarkBtn.setTag(historyAction);
							}

							if (bookmarkNavItemDrawable != null) {
								bookmarkBtn
										.setCompoundDrawablesWithIntrinsicBounds(
												null, bookmarkNavItemDrawable,
												null, null);
								bookmarkBtn.setText("");
							}
						}
					}

				}
			}
		}  
	}
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After the superclass teardown, the host view's drawables are unbound and the image cache
		// is cleared when one exists.
		unbindDrawables(adHostView);
		if(imageCache != null) {
			imageCache.clear();
		}
	}


	/*
	 * Releases the drawable callbacks of the given view and its children and
	 * removes all child views.
	 */
	private void unbindDrawables(View view) {
        // Recursively detaches background drawable callbacks and removes all child views.
        // Exceptions from removeAllViews are swallowed, since some ViewGroup types, such as
        // AdapterView, reject it. adHostView is set to null at every level of the recursion.
        if (adHostView != null && view.getBackground() != null) {
            view.getBackground().setCallback(null);
        }

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                unbindDrawables(((ViewGroup) view).getChildAt(i));
            }
            try {
                ((ViewGroup) view).removeAllViews();
            } catch (Exception e) {
            }
        }
        adHostView = null;
    }
    
	/**
	 * Handles Back only for exit-screen topics while not closing; every other key goes to the
	 * superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean eventWasHandled = false;

		if (isExitScreenTopic && keyCode == KeyEvent.KEYCODE_BACK && !isClosing) {
			BackstackManager mgr = controller.getBackstackManager();
			// The most recent entry is read before goBack, so the branch below can test what the
			// backstack held before that step.
			HistoryEntry historyEntry = mgr.getMostRecentEntry();
			// If there is nothing to go back to, all colour schemes are removed and the active
			// title is released. The activity then closes, or closes after the branding leave
			// message is dismissed when one exists.
			if (!mgr.goBack()) {
				// Remove all color schemes.
				PanelController.getPanelController()
						.removeAllColorScheme();
				controller.releaseActiveTitle(false);
				if (controller.getBrandingLeaveMessage() != null) {

					Runnable runnable = new Runnable() {
						public void run() {
							runOnUiThread(new Runnable() {
								public void run() {
									close(true);
									controller
											.releaseActiveTitle(true);
								}
							});
						}
					};
					controller.alert(
							controller.getBrandingLeaveMessage(),
							runnable);
				} else {
					close(true);
				}
			} else if (historyEntry instanceof BrandingHistoryEntry) {
				if (!mgr.goBack()) {
					close(true);
				}
			}
			eventWasHandled = true;
		} else {
			eventWasHandled = super.onKeyDown(keyCode, event);
		}
		return eventWasHandled;
	}

}
