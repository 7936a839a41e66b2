/*
 * Activity that shows a branded panel, popup or message, taking its elements from the shared
 * PanelController. onCreate picks the screen in a fixed order: a pending missing-message element
 * (only when the intent asks for it), then a pending popup, then the current panel element. Panels
 * are built into an ad host view, with an optional header image and tabs, and can first launch a
 * splash activity; onActivityResult finishes that flow. tabIndex and listIndex are kept so history
 * entries and rebuilds after onStop restore the same tab and list position. Color schemes are
 * pushed on the shared ColorContext stack, and ApplicationState flags make each explanation dialog
 * appear once.
 */
package com.belrilor.android.ui.branding;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;

import com.belrilor.android.ui.ActiveActivity;
import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.HistoryProducer;
import com.belrilor.android.ui.HomeActivity;
import com.belrilor.android.ui.R;
import com.belrilor.android.ui.branding.action.AndroidElementAction;
import com.belrilor.android.ui.branding.history.BrandingHistoryEntry;
import com.belrilor.mdp.art.ColorScheme;
import com.belrilor.mdp.art.DataSource;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TitleManager;
import com.belrilor.mdp.history.BackstackManager;
import com.belrilor.mdp.history.HistoryEntry;
import com.belrilor.mdp.ui.branding.ButtonElement;
import com.belrilor.mdp.ui.branding.ColorContext;
import com.belrilor.mdp.ui.branding.DisplayPolicy;
import com.belrilor.mdp.ui.branding.ElementContainer;
import com.belrilor.mdp.ui.branding.ItemElement;
import com.belrilor.mdp.ui.branding.MessageElement;
import com.belrilor.mdp.ui.branding.NavigationItem;
import com.belrilor.mdp.ui.branding.PanelElement;
import com.belrilor.mdp.ui.branding.PopupElement;
import com.belrilor.mdp.ui.branding.SplashElement;
import com.belrilor.mdp.ui.branding.TabElement;
import com.belrilor.mdp.ui.branding.WebElement;
import com.belrilor.mdp.util.ApplicationState;
import com.elrevio.AdPlatform.RSAdHostView;

import java.util.Vector;

/**
 * Receives button, list item and tab callbacks from the panel views it creates, and produces
 * history entries from the current tab and list position.
 */
public class PanelActivity extends ActiveActivity implements
		OnPanelActionListener, PanelConstants,HistoryProducer {
	
	/**
	 * Uses the runtime class, so a subclass logs under its own name.
	 */
	private final String TAG = getClass().getSimpleName();
	private Context mContext;
	private PanelElement panelElement;
	private PopupElement popupElement;
	private PanelController panelController;
	private LinearLayout panelViewLayout;
	/**
	 * The last splash element found by showPopupElement or showPanelElement.
	 */
	private AndroidSplashElement splashElement;
	private View panelLayout;
	/**
	 * Set by displaySplashElement and opened when the splash activity returns result code 26.
	 */
	private AndroidElementAction applicationAction;
	private NavigationItem[] navigationItems;
	private PanelTabElementView panelTabView;
	private ImageView panelHeader;

	/**
	 * One header bitmap per tab position, with null where a tab has no header URL;
	 * onPanelTabChanged indexes it by tab.
	 */
	private Bitmap[] tabHeaderBitmap;
	private Controller controller;
	/**
	 * Panel-level header, used by tabs without their own header bitmap; kept null for single-tab
	 * panels.
	 */
	private Bitmap globalHeaderBitmap;
	/**
	 * Read from intent extras in onCreate, updated by list clicks, written into history entries
	 * and reused when the panel is rebuilt.
	 */
	private int listIndex;
	private int tabIndex;
	/**
	 * The view handed to the ad controller together with adHostView; replaced whenever panel
	 * content is rebuilt.
	 */
	private View contentView;
	/**
	 * Inflated only on the panel path; it stays null for the popup and missing-message paths,
	 * which is why several methods check it.
	 */
	private RSAdHostView adHostView;

	/**
	 * Starts false so the first onResume after onCreate does not rebuild a panel that was just
	 * built.
	 */
	private boolean shouldRefreshPanel = false;
	
	/**
	 * Name of the element last shown, reported to the ad host as the view name in setAdLocalState.
	 */
	String viewName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		mContext = this;
		// Registers this activity with the shared controller so panel callbacks reach it.
		panelController = PanelController.getPanelController();
		panelController.setPanelActivity(this);
		
		controller = panelController.getController();
		popupElement = panelController.getPopupElement();
		
		 // Applies the active title's orientation lock before any content is chosen.
		 controller.performOrientationLock(controller.getActiveTitle(),this);
		/**
		 * A message element stored in the PanelController is shown instead of the
		 * panel when the intent asks for it.
		 */
		MessageElement missingMessageElement = panelController.getMissingMessageElement();

		// Defaults to false, so a stored missing-message element is shown only when the intent
		// carries the extra set to true.
		boolean canShowMessageElement = false;

		Intent intent = getIntent();
		if (intent != null) {
			canShowMessageElement = intent.getBooleanExtra(
					"missingmessageelement", false);
		}

		if (missingMessageElement != null && canShowMessageElement) {
			showMissingMessageElement(missingMessageElement);
			// Clearing it makes the stored message appear once; the popup is instead cleared
			// later, by displayPopupElement or onActivityResult.
			panelController.setMissingMessageElement(null);
		} else if (popupElement != null) {
			showPopupElement(popupElement);
		} else {

			LayoutInflater li;
			li = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent; the host becomes the content view only once
			// displayPanelElement calls setContentView.
			adHostView = (RSAdHostView) li.inflate(
					R.layout.panel_layout, null);
			panelViewLayout = (LinearLayout) adHostView.findViewById(R.id.panel_view_layout);
			contentView = panelViewLayout;
			// Ad values are set on the freshly inflated host before any panel content exists;
			// setUpAds repeats this once content is added.
			controller.setAdValuesOnCreate(adHostView, contentView, this);
		
			panelHeader = (ImageView) panelViewLayout
					.findViewById(R.id.panel_header_image);
			panelElement = panelController.getCurrentPanelElement();

			// A backstack entry skips the splash and keeps its saved list position (see
			// showPanelElement).
			boolean isFromBackStack = getIntent().getBooleanExtra(
					"backstackentry", false);

			// Both indices default to 0 when the intent carries no saved position.
			tabIndex = getIntent().getIntExtra("tabindexentry", 0);
			listIndex = getIntent().getIntExtra("listindexentry", 0);
			if (panelElement != null) {
				showPanelElement(panelElement, isFromBackStack, tabIndex,
						listIndex);
			}
		}
		
		
		
	}

	/*
	 * Shows the popup element passed into the method.
	 */
	public void showPopupElement(PopupElement popupElement) {
		// With a splash, the popup is not shown here; the splash is launched as a popup (extra
		// 24), and onActivityResult shows the popup when result code 24 comes back.
		splashElement = (AndroidSplashElement) popupElement
				.getSplashElement();
		if (splashElement != null) {
			showSplashScreen(splashElement, true);
		} else {
			displayPopupElement(popupElement);
		}
	}
	
	/**
	 * Shows the panel elemnt passed into the method.
	 */
	public void showPanelElement(PanelElement panelElement, boolean isFromBackStack, int tabIndex, int listIndex){
	    //verify that the ListIndex is accurate
	    if (isFromBackStack) {
            // Only a backstack restore keeps the given list position in the field; otherwise the
            // local parameter is reset to 0, so the list opens at the top while the field keeps
            // its old value.
            this.listIndex = listIndex;
        } else {
            listIndex = 0;
        }
	    
	    
	    
		splashElement = (AndroidSplashElement) panelElement.getSplashElement();
		// The splash plays only on a fresh visit whose display policy allows it; otherwise, and on
		// every backstack restore, the panel is drawn at once.
		if (splashElement != null && !isFromBackStack) {
			
			if(splashElement.showSplashDisplayPolicy(true)){
				showSplashScreen(splashElement, false);	
			}
			else{
				displayPanelElement(panelElement, tabIndex, listIndex);
			}
			
			
		} else {
			displayPanelElement(panelElement, tabIndex, listIndex);
		}
	}

	/**
	 * The request code is always 23, and the resultcode extra is 24 for popups and 23 for panels;
	 * onActivityResult branches on the result code, so the returned value decides whether a popup
	 * or the panel follows.
	 */
	private void showSplashScreen(SplashElement splashElement, boolean isPopup) {
		String docId = splashElement.getDocumentId();

		Intent splashIntent = new Intent(this, BrandingSplashActivity.class);
		if (isPopup) {
			splashIntent.putExtra("resultcode", 24);
		} else {
			splashIntent.putExtra("resultcode", 23);
		}

		splashIntent.putExtra("docid", docId);
		splashIntent.putExtra("topicurl", splashElement.getImageTopicUrl());
		splashIntent.putExtra("minduration", splashElement.getMinDuration());
		splashIntent.putExtra("autocloseduration",
				splashElement.getAutoCloseDuration());
		splashIntent.putExtra("clickwillclose",
				splashElement.isClickWillClose());
		startActivityForResult(splashIntent, 23);
	}

	/**
	 * Picks one of three layouts: a single tab shown without a TabHost, several tabs in a
	 * PanelTabElementView, or plain content when there are no tabs. A null panel skips the tab
	 * branch and gets a blank view from getPanelContentView. Each path ends with setContentView
	 * and setUpAds.
	 */
	private void displayPanelElement(PanelElement panelElement, int tabIndex,
			int listIndex) {
		
		
		
		if (panelElement != null) {
			
			// Pushes the panel's scheme on each call, including rebuilds from onActivityResult and
			// onResume; onKeyDown pops one scheme on back.
			setColorScheme(panelElement);
			
			if (panelElement.hasTabElements()) {
				globalHeaderBitmap = null;
				// A single tab is shown as plain content, with no tab strip.
				if (panelElement.getTabCount() == 1) {
					TabElement tabElement = panelElement.getTabElements()[0];
					tabHeaderBitmap = new Bitmap[1];
					if (tabElement.getHeaderImageTopicUrl() != null) {
						tabHeaderBitmap[0] = getHeaderImage(
								tabElement.getSourceDocId(), tabElement
										.getHeaderImageTopicUrl());
					} else {
						tabHeaderBitmap[0] = null;
					}
					Bitmap headerBitmap = null;
					// Header choice: the tab's header URL if it is non-blank, else the panel's
					// image URL if non-blank, else no header. For example, a tab URL of spaces
					// with a panel URL set shows the panel image.
					if (tabElement.getHeaderImageTopicUrl() != null
							&& tabElement.getHeaderImageTopicUrl().trim()
									.length() > 0) {

						headerBitmap = getHeaderImage(
								tabElement.getSourceDocId(), tabElement
										.getHeaderImageTopicUrl());
					} else {
						if (panelElement.getImageTopicUrl() != null
								&& panelElement.getImageTopicUrl().trim()
										.length() > 0) {
							headerBitmap = getHeaderImage(panelElement
									.getSourceDocId(), panelElement
									.getImageTopicUrl());

						}

					}
					if (headerBitmap != null) {
						ViewGroup panelContentView = getPanelContentView(
								tabElement, this, false);
						// Restores the saved list selection when the content is a list.
						if(panelContentView instanceof PanelListView){
						    PanelListView panelListView = (PanelListView)panelContentView;
						    panelListView.setSelectedIndex(listIndex);
						}
						// The header branch keeps content inside panelViewLayout, which is still a
						// child of adHostView.
						panelViewLayout = (LinearLayout) createViewWithHeader(
								headerBitmap, panelContentView);
						contentView =  panelViewLayout;
						setContentView(adHostView );
						setUpAds();
						return;
					} else {
						
						contentView = getPanelContentView(
								tabElement, this, false);
						
						if(contentView instanceof PanelListView){
						    PanelListView panelListView = (PanelListView)contentView;
	                        panelListView.setSelectedIndex(listIndex);
	                    }
						
						// Without a header, the host's children are replaced by the bare content,
						// which detaches panelViewLayout and panelHeader from the host.
						adHostView.removeAllViews();
						adHostView.addView(contentView);
						setContentView(adHostView);
						setUpAds();
						return;
						
					}

				} else {
					// Fills one header slot per tab, so onPanelTabChanged can swap headers without
					// loading them again.
					tabHeaderBitmap = new Bitmap[panelElement.getTabCount()];
					TabElement[] tabElements = panelElement.getTabElements();
					for (int i = 0; i < panelElement.getTabCount(); i++) {
						TabElement tabElement = tabElements[i];
						if (tabElement.getHeaderImageTopicUrl() != null) {
							tabHeaderBitmap[i] = getHeaderImage(tabElement
									.getSourceDocId(), tabElement
									.getHeaderImageTopicUrl());
						} else {
							tabHeaderBitmap[i] = null;
						}
					}

					// The tab view receives the saved tab and list index to restore selection, and
					// this activity as the listener for tab changes.
					panelTabView = new PanelTabElementView(this, panelElement
							.getTabElements(), this, tabIndex, listIndex);

					TabHost panelTabHost = panelTabView.getTabHost();

					if (panelElement.getImageTopicUrl() != null
							&& panelElement.getImageTopicUrl().trim().length() > 0) {

						globalHeaderBitmap = getHeaderImage(panelElement
								.getSourceDocId(), panelElement
								.getImageTopicUrl());
						panelViewLayout = (LinearLayout) createViewWithHeader(
								globalHeaderBitmap, panelTabHost);
						
					} else {
						
						// With no panel image, createViewWithHeader still adds panelHeader above
						// the tabs, but sets no image on it.
						globalHeaderBitmap =null;
						panelViewLayout = (LinearLayout) createViewWithHeader(
								globalHeaderBitmap, panelTabHost);
					}
					contentView =  panelViewLayout;
					setContentView(adHostView);
					setUpAds();
					return;
					
				}
			}

		}
		
		// Reached for panels without tabs and for a null panel.
		contentView = getPanelContentView(
				panelElement, this, false);
		if(contentView instanceof PanelListView){
		    PanelListView panelListView = (PanelListView)contentView;
            panelListView.setSelectedIndex(listIndex);
        }
	
		adHostView.removeAllViews();
		adHostView.addView(contentView);
		setContentView(adHostView );
		setUpAds();
	}

	/**
	 * Tries the controller's byte lookup first (passing 4 as its last argument) and decodes it;
	 * BitmapFactory returns null for undecodable data. If no bytes come back, it asks
	 * panelController for a drawable from the URL for the title with that document id. The result
	 * is null when neither source gives an image.
	 */
	private Bitmap getHeaderImage(String sourceDocId, String imageUrl) {
		Bitmap headerBitmap = null;
		byte[] panelHeaderImage = controller.getImageByteArrayFromURL(
				sourceDocId, imageUrl, 4);
		if (panelHeaderImage != null) {

			headerBitmap = BitmapFactory.decodeByteArray(panelHeaderImage, 0,
					panelHeaderImage.length);
		} else {

			Title title = TitleManager.getInstance().getTitle(sourceDocId);
			Drawable drawable = panelController.createImageFromUrl(title,
					imageUrl);
			if (drawable != null) {
				headerBitmap = ((BitmapDrawable) drawable).getBitmap();
			}

		}
		return headerBitmap;
	}

	/**
	 * This method takes the panel elements and decides what view to inflate and
	 * display.
	 * 
	 * @param elementContainer
	 *            The panel to be displayed on screen.
	 * @param panelActionListener
	 *            The panel action listener
	 */
	public ViewGroup getPanelContentView(ElementContainer elementContainer, OnPanelActionListener panelActionListener, boolean calledFromTab) {
		// Views in order: blank for null, a list for item containers, a web view, else the
		// container's message or blank. calledFromTab true skips the explanation dialogs here; for
		// tabs, onPanelTabChanged shows them instead.
		ViewGroup group;
		if (elementContainer == null) {
			PanelBlankView panelBlankView = new PanelBlankView(this);
			group = panelBlankView;
		} else if (elementContainer.hasItemElements()) {
		    viewName = elementContainer.getName();
			int count = 0;
			ItemElement[] itemElements = elementContainer.getItemElements();
			ItemElement[] listItemElements;
			final Vector<ItemElement> itemElementsVector = new Vector<ItemElement>();

			// Skips Android application items not meant for Android and hidden items. For example,
			// three items with one hidden and one non-Android application give a one-item list.
			for (int i = 0; i < itemElements.length; i++) {
				ItemElement itemElement = itemElements[i];
				AndroidApplicationElement applicationElement;
				if (itemElement instanceof AndroidApplicationElement) {
					applicationElement = (AndroidApplicationElement) itemElement;
					if (!applicationElement.isApplicationForAndroid()) {
						continue;
					}
				}

				if (!itemElement.isHidden()) {
					count++;
					// Changes the shared element itself, so white text stays black wherever that
					// element is used later.
					if(itemElement.getTextColor() == Color.WHITE){
					    itemElement.setTextColor(Color.BLACK);
					}
					itemElementsVector.add(itemElement);
				}
			}

			listItemElements = new ItemElement[itemElementsVector.size()];
			itemElementsVector.copyInto(listItemElements);
			// count equals the vector size; when nothing is visible, the first item's message is
			// used, then the container's message, then a blank view.
			if (count > 0) {
				PanelListView panelListView = new PanelListView(mContext,
						listItemElements, panelActionListener);
				group = panelListView;
			
			} else {
				MessageElement messageElement = itemElements[0]
						.getMessageElement();
				if (messageElement != null) {

					if (messageElement.getExplationUrl() != null && !calledFromTab) {
						showMessageExplainationDialog(messageElement);
					}
					PanelMessageView panelMessageView = new PanelMessageView(
							this, messageElement, panelActionListener);
					group = panelMessageView;
				} else {
					if (elementContainer.hasMessageElement()) {

						messageElement = elementContainer.getMessageElement();
						
						if (messageElement.getExplationUrl() != null && !calledFromTab) {
							showMessageExplainationDialog(messageElement);
						}
						
						PanelMessageView panelMessageView = new PanelMessageView(
								this, messageElement, panelActionListener);
						group = panelMessageView;
					} else {
						PanelBlankView panelBlankView = new PanelBlankView(this);
						group = panelBlankView;
					}

				}
			}
		} else if(elementContainer.hasWebElement()){
		    WebElement webElement = elementContainer.getWebElement();
		    
        	
	        if(webElement != null){
	            
	        	if (webElement.getExplationUrl() != null && !calledFromTab) {
					showWebExplainationDialog(webElement);
				}
	        	
	        	// viewName is set for lists, web and message views, but not for blank views, which
	        	// keep the previous name.
	        	viewName = webElement.getName();
                PanelWebView panelWebView = new PanelWebView(this, webElement, panelActionListener);
                group = panelWebView;
            
	        }
		    else {
                PanelBlankView panelBlankView = new PanelBlankView(this);
                group = panelBlankView;
            }
		    
		}else {
			MessageElement messageElement = elementContainer
					.getMessageElement();
			if (messageElement != null) {
				
				if (messageElement.getExplationUrl() != null && !calledFromTab) {
					showMessageExplainationDialog(messageElement);
				}
				
				viewName = messageElement.getName();
				PanelMessageView panelMessageView = new PanelMessageView(this,
						messageElement, panelActionListener);
				group = panelMessageView;
			} else {
				PanelBlankView panelBlankView = new PanelBlankView(this);
				group = panelBlankView;
			}

		}

		return group;
	}

	/**
	 * Both getters read the controller live, so they return null once the popup has been cleared.
	 */
	public DisplayPolicy getDisplayPolicy() {

		return panelController.getPopupElement() != null ? panelController
				.getPopupElement().getDisplayPolicy() : null;
	}

	public String getPopupName() {
		return panelController.getPopupElement() != null ? panelController
				.getPopupElement().getName() : null;
	}

	/**
	 * Default buttons are only logged. A close action goes back one backstack entry, or finishes
	 * when there is none. Any other button runs its own action.
	 */
	public void onButtonClick(ButtonElement buttonElement) {

		if (buttonElement.isDefault()) {
			Log
					.i(TAG,
							"PanelActivity should not receive default action");
		} else {
			if (buttonElement.hasCloseAction()) {
				BackstackManager backstackManager = controller
						.getBackstackManager();
				if (backstackManager.canGoBack()) {
					backstackManager.goBack();
				} else {
					finish();
				}
			} else {
				buttonElement.performAction();
			}
		}

	}

	/**
	 * Storing the index lets history entries and rebuilds reselect the clicked row.
	 */
	public void onListItemClick(ItemElement itemElement, int index) {

		listIndex = index;
		itemElement.setLaunchFromHome(true);
		// When an item has an explanation, the first click shows the dialog instead of opening the
		// item and records the flag; later clicks open it directly. For document D1, URL u and
		// name N the key is explaination_D1_u_N, stored under D1.
		if (itemElement.getExplationUrl() != null) {
			
		    String docId = itemElement
            .getSourceDocId();
		    
		    String explainationKey = 
            "explaination_"+itemElement.getSourceDocId()+"_"+itemElement.getExplationUrl()+"_"+itemElement.getName();
		    
		    ApplicationState applicationState = Controller.getController()
            .getApplicationState();
		    
		    boolean isExplainationShown = applicationState.getBooleanValue(
	                docId, explainationKey);
		    
		    if(isExplainationShown) {
		        itemElement.open();	
		    } else{
	            panelController.showPanelItemExplainationDialog(this,
	    				itemElement);
	            applicationState.setBooleanValue(docId,
                        explainationKey, true);
	    	}
        } else {
			itemElement.open();
		}

	}

	/**
	 * Updates tabIndex and viewName before refreshing ads, so the ad state names the new tab.
	 */
	public void onPanelTabChanged(TabElement tabElement, int tabIndex) {
		this.tabIndex = tabIndex;
		viewName = tabElement.getName();
		controller.setAdValuesOnResume(adHostView, contentView, this);
		setAdLocalState();
		if (tabElement.hasMessageElement()) {
			MessageElement messageElement = tabElement.getMessageElement();
			if (messageElement.getExplationUrl() != null) {
				showMessageExplainationDialog(messageElement);
			}
		} else if (tabElement.hasWebElement()) {
			WebElement webElement = tabElement.getWebElement();
			if (webElement.getExplationUrl() != null) {
                showWebExplainationDialog(webElement);
            }
			
		}

		// Header precedence per tab: the tab's bitmap, else the panel's global bitmap, else the
		// header is hidden. For example, a tab with a null slot in a panel with a global image
		// shows the global image.
		if (tabHeaderBitmap[tabIndex] != null) {
			Bitmap headerBitmap = tabHeaderBitmap[tabIndex];
			panelHeader.setVisibility(View.VISIBLE);

			panelHeader.setImageBitmap(headerBitmap);
		} else if (globalHeaderBitmap != null) {
			panelHeader.setVisibility(View.VISIBLE);
			
			panelHeader.setImageBitmap(globalHeaderBitmap);
		} else {
			
			panelHeader.setVisibility(View.GONE);
		}
		
	}

	/**
	 * Shows the dialog at most once per document, URL and name key; the flag is set right after
	 * showing, and onPause saves it.
	 */
	private void showWebExplainationDialog(WebElement webElement) {
		String docId = webElement
        .getSourceDocId();
	    
	    String explainationKey = 
	    "explaination_"+webElement.getSourceDocId()+"_"+webElement.getExplationUrl()+"_"+webElement.getName();
	    
	    ApplicationState applicationState = Controller.getController()
	    .getApplicationState();
	    
	    boolean isExplainationShown = applicationState.getBooleanValue(
	            docId, explainationKey);
	    
	    if(!isExplainationShown) {
	        panelController.showPanelWebExplainationDialog(this,webElement);
	        applicationState.setBooleanValue(docId,
                    explainationKey, true);
	    }
	}

	/**
	 * Same once-per-key rule as showWebExplainationDialog, for message elements.
	 */
	private void showMessageExplainationDialog(MessageElement messageElement) {

		String docId = messageElement
        .getSourceDocId();
	    
	    String explainationKey = 
	    "explaination_"+messageElement.getSourceDocId()+"_"+messageElement.getExplationUrl()+"_"+messageElement.getName();
	    
	    ApplicationState applicationState = Controller.getController()
	    .getApplicationState();
	    
	    boolean isExplainationShown = applicationState.getBooleanValue(
	            docId, explainationKey);
	    
	    if(!isExplainationShown) {
	        panelController.showPanelMessageExplainationDialog(this,messageElement);
	        applicationState.setBooleanValue(docId,
                    explainationKey, true);
	    }

	}

	/**
	 * Branches on the result code: 24 shows the pending popup, 26 opens the stored application
	 * action, and anything else rebuilds the panel when the panel path built adHostView.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (resultCode == 24) {
			if (panelController.getPopupElement() != null) {
				displayPopupElement(panelController.getPopupElement());

				panelController.setPopupElement(null);
			}
		} else if (resultCode == 26) {
			if (applicationAction != null) {
				applicationAction.open();
			}
		} else if (adHostView != null) {
			PanelElement panelElement = panelController
					.getCurrentPanelElement();
			// Calls displayPanelElement directly, so the splash is not shown again, and the saved
			// tab and list position are reused.
			displayPanelElement(panelElement, tabIndex, listIndex);
		}
	}

	/**
	 * When the display policy allows it, most popups open as a PanelDialog. Web popups are handled
	 * first: a URL starting with http: or https: and ending in .pdf goes to showExternalUrl, and a
	 * URL starting with neither opens as a web topic of its document; both return without a
	 * dialog. When the policy disallows the popup, its policy's element action runs instead. Every
	 * path clears the pending popup.
	 */
	private void displayPopupElement(PopupElement popupElement) {

		if (popupElement != null) {
			if (panelController
					.shouldShowPopupElementAsDisplayPolicy(popupElement)) {
				if (popupElement.hasWebElement()) {
					WebElement webElement = popupElement.getWebElement();
					String webUrl = webElement.getUrl();
					if ((webUrl.startsWith("http:") || webUrl
							.startsWith("https:"))
							&& webUrl.endsWith(".pdf")) {

						controller.showExternalUrl(webUrl);
						panelController.setPopupElement(null);
						return;
					}
					if (!webUrl.startsWith("http:")
							&& !webUrl.startsWith("https:")) {
						controller.openWebTopicUrl(webUrl, webElement
								.getSourceDocId());
						panelController.setPopupElement(null);
						return;
					}
				}
				
				setColorScheme(popupElement);
				
				PanelDialog dialog = new PanelDialog(this, popupElement);

				dialog.show();
			} else {
				
				setColorScheme(popupElement);
				
				DisplayPolicy displayPolicy = popupElement.getDisplayPolicy();
				displayPolicy.getElementAction().performAction();
			}
			panelController.setPopupElement(null);
		}
	}

	/**
	 * Any container that is not a PanelElement is cast to PopupElement; the callers here pass only
	 * those two kinds. A null scheme pushes nothing.
	 */
	private void setColorScheme(ElementContainer elementContainer){
		if(elementContainer != null){
			ColorScheme colorScheme;
			if(elementContainer instanceof PanelElement){
				colorScheme = ((PanelElement)elementContainer).getColorScheme();
			}else{
				colorScheme = ((PopupElement)elementContainer).getColorScheme();
			}
			
			if(colorScheme!=null){
				ColorContext colorContext = ColorContext.getInstance();
				colorContext.pushColorScheme(colorScheme);	
			}
		}
	}
	
	/**
	 * Unlike showSplashScreen, this passes the image bytes themselves (fetched with 2 as the last
	 * argument) and uses the caller's code as both request code and extra; the action runs when
	 * result 26 returns.
	 */
	public void displaySplashElement(SplashElement splashElement,
			int resultcode, AndroidElementAction elementAction) {
		applicationAction = elementAction;
		String docId = splashElement.getDocumentId();
		Intent splashIntent = new Intent(this, BrandingSplashActivity.class);

		byte[] image = controller.getImageByteArrayFromURL(docId,
				splashElement.getImageTopicUrl(), 2);

		splashIntent.putExtra("Image", image);

		splashIntent.putExtra("minduration", splashElement.getMinDuration());
		splashIntent.putExtra("autocloseduration",
				splashElement.getAutoCloseDuration());
		splashIntent.putExtra("clickwillclose",
				splashElement.isClickWillClose());
		splashIntent.putExtra("resultcode", resultcode);

		startActivityForResult(splashIntent, resultcode);

	}

	/**
	 * The message view becomes the content directly, with no ad host, so adHostView stays null and
	 * later ad calls get a null host.
	 */
	public void showMissingMessageElement(MessageElement messageElement) {
		if (messageElement.getExplationUrl() != null) {
			showMessageExplainationDialog(messageElement);
		}

		PanelMessageView panelMessageView = new PanelMessageView(this,
				messageElement, this);
		setContentView(panelMessageView);
	}

	/**
	 * Creates a new view with an image header added to the top of the view.
	 * 
	 * @param headerBitmap
	 *            The header image, or null for no image
	 * @param panelView
	 *            The view to add below the header
	 * @return The view layout.
	 */
	private ViewGroup createViewWithHeader(Bitmap headerBitmap, ViewGroup panelView) {

		// Clears the layout and re-adds panelHeader first, so the header always sits above the
		// content. A header with a bitmap is sized to the bitmap's pixel width and height.
		panelViewLayout.removeAllViews();
		if (headerBitmap != null) {
			panelHeader.setVisibility(View.VISIBLE);
			panelHeader.setImageBitmap(headerBitmap);
			panelHeader.setLayoutParams(new LinearLayout.LayoutParams(
					headerBitmap.getWidth(), headerBitmap.getHeight()));
		}
		panelViewLayout.addView(panelHeader);
		panelViewLayout.addView(panelView);
		return panelViewLayout;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The menu item id is used directly as the index into navigationItems.
		NavigationItem navigationItem = navigationItems[item.getItemId()];
		navigationItem.open();
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// shouldRefreshPanel is set in onStop. The panel is rebuilt as if it came from the
		// backstack, so the splash does not play again and the saved list position is kept.
		// The popup and message paths inflate no adHostView, so there is no panel to rebuild.
		if(shouldRefreshPanel){
			if (adHostView != null) {
				showPanelElement(panelController.getCurrentPanelElement(), true, tabIndex, listIndex);
			}
			shouldRefreshPanel = false;
		}
		
		// Re-registers this activity, so the shared controller points at it again after returning
		// from another screen.
		if (panelController != null) {
			panelController.setPanelActivity(this);
		}

		// Finishes the title activity held by the controller and clears the reference, so it is
		// finished only once.
		if (controller.getTitleActivity() != null) {
			controller.getTitleActivity().finish();
			controller.setTitleActivity(null);
		}
		// Runs on every resume; on popup and message screens the ad calls receive a null host.
		controller.setAdValuesOnResume(adHostView, contentView, this);
		setAdLocalState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Forwards configuration changes to the ad setup only once the controller has been
		// obtained.
		if(controller != null)
			controller.setAdValuesOnConfigurationChange(newConfig, adHostView, contentView, this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			BackstackManager backstackManager = panelController.getController()
					.getBackstackManager();
			PanelElement currentPanelElement = panelController
					.getCurrentPanelElement();
			ColorContext colorContext = ColorContext.getInstance();
			// Pops a scheme only when the current panel pushed one and more than one is stacked,
			// so the bottom scheme is never removed.
			if (currentPanelElement != null
					&& currentPanelElement.getColorScheme() != null
					&& colorContext.getColorSchemeCount() > 1) {
				colorContext.popColorScheme();
			}

			// Going back through the backstack takes priority; the activity is left only when no
			// entry remains.
			if (backstackManager.canGoBack()) {
				backstackManager.goBack();
				return true;
			}else{
				
				HomeActivity homeActivity = controller.getHomeActivity();
				String voucherProductDocId = homeActivity.getIntent().getStringExtra("defaultdocid");
				 
				// A branded voucher started with a non-blank default document id closes the home
				// screen and this screen and ends the process.
				if(voucherProductDocId != null && voucherProductDocId.trim().length()>0&&homeActivity.isBrandedVoucher()){
					 if(controller.getHomeActivity() != null){	
							controller.getHomeActivity().finish();
							finish();
							System.exit(0);
							return true;
						}
				} else {

				// Releases the active title and clears all color schemes before leaving.
				controller.releaseActiveTitle(false);
				PanelController.getPanelController().removeAllColorScheme();

				if (controller.getBrandingLeaveMessage() != null) {
					// With a leave message, the alert's runnable finishes the activity and
					// releases the title again with true.
					Runnable runnable = new Runnable() {
						public void run() {
							finish();
							controller.releaseActiveTitle(true);
						}
					};
					controller.alert(controller.getBrandingLeaveMessage(),
							runnable);
					return true;
				} else {

					finish();
					return true;
				}
				
				}
			}
			

		}
		return super.onKeyDown(keyCode, event);
	}

    public HistoryEntry createHistoryEntry() {
        
        Title title = panelController.getController().getActiveTitle();
        
        // Returns null unless there is an active title, a current panel and a topic URL for it;
        // otherwise the entry records the document, topic URL, tab and list position.
        if (title != null && panelController.getCurrentPanelElement() != null
                && panelController.getCurrentPanelElementTopicUrl() != null) {
            return new BrandingHistoryEntry(
                    title.getDocumentId(),
                    panelController.getCurrentPanelElementTopicUrl(),
                    tabIndex, listIndex);
        } else {
            return null;
        }
        
    }
    
    /**
     * Runs on every pause, so explanation flags recorded while on this screen are saved before the
     * activity can be stopped.
     */
    protected void onPause() {
        super.onPause();
        
        /*
         * Tell the application state to persist the information pending for persistence
         */
        controller.getApplicationState().save();
        
        // Delete current screen file
    	DataSource.getInstance().delete("CRSRDATA", "currentscreen.cur");
    }

	/**
	 * @return the tabIndex
	 */
	public int getTabIndex() {
		return tabIndex;
	}
	
	public int getListIndex() {
		return listIndex;
	}
	// -- utilize OnStop to change flag indicating panel controller should be refreshed
	@Override
	protected void onStop() {
		super.onStop();
		shouldRefreshPanel = true;
		
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		
	}
	
	/**
	 * Repeats both the create and the resume ad setup, because contentView has changed since
	 * onCreate registered the host.
	 */
	private void setUpAds(){
		controller.setAdValuesOnCreate(adHostView, contentView, this);
		controller.setAdValuesOnResume(adHostView, contentView, this);
		setAdLocalState();
	}
	/**
	 * Clears the host's local state first and then sets view type Panel, the current viewName and
	 * the active document id, using an empty string when no title is active.
	 */
	private void setAdLocalState(){
		if(adHostView != null){
			adHostView.clearLocalState();
			adHostView.setValueForLocalStateKey(this, "Panel", Controller.VIEW_TYPE);
			adHostView.setValueForLocalStateKey(this, viewName, Controller.VIEW_NAME);
			Title activeTitle = controller.getActiveTitle();
			String documentId = "";
			if(activeTitle != null)
				documentId = activeTitle.getDocumentId();
			adHostView.setValueForLocalStateKey(this, documentId, Controller.DOCUMENT_ID);
		}
	}
}
