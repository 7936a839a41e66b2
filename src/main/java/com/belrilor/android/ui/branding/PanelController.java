package com.belrilor.android.ui.branding;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;

import com.belrilor.android.history.TopicHistoryEntry;
import com.belrilor.android.install.UpdateManager;
import com.belrilor.android.ui.AboutActivity;
import com.belrilor.android.ui.ApplicationStateImpl;
import com.belrilor.android.ui.ArtActivity;
import com.belrilor.android.ui.BookmarkAndHistory;
import com.belrilor.android.ui.Controller;
import com.belrilor.android.ui.EulaActivity;
import com.belrilor.android.ui.HistoryProducer;
import com.belrilor.android.ui.R;
import com.belrilor.android.ui.SettingsActivity;
import com.belrilor.android.ui.TitleActivityGroup;
import com.belrilor.android.ui.TopicAboutActivity;
import com.belrilor.android.ui.TopicActivity;
import com.belrilor.android.ui.TopicLinkManager;
import com.belrilor.android.ui.branding.action.AndroidElementAction;
import com.belrilor.android.ui.branding.history.BrandingHistoryEntry;
import com.belrilor.mdp.art.Reference;
import com.belrilor.mdp.art.Title;
import com.belrilor.mdp.art.TitleManager;
import com.belrilor.mdp.art.Topic;
import com.belrilor.mdp.art.Version;
import com.belrilor.mdp.history.HistoryEntry;
import com.belrilor.mdp.ui.branding.ColorContext;
import com.belrilor.mdp.ui.branding.DisplayElement;
import com.belrilor.mdp.ui.branding.DisplayPolicy;
import com.belrilor.mdp.ui.branding.FreeProductUpdates;
import com.belrilor.mdp.ui.branding.ItemElement;
import com.belrilor.mdp.ui.branding.MessageElement;
import com.belrilor.mdp.ui.branding.PanelElement;
import com.belrilor.mdp.ui.branding.PersonalityElement;
import com.belrilor.mdp.ui.branding.PopupElement;
import com.belrilor.mdp.ui.branding.ProductUpdates;
import com.belrilor.mdp.ui.branding.TabElement;
import com.belrilor.mdp.ui.branding.Updates;
import com.belrilor.mdp.ui.branding.WebElement;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Vector;

/**
 * <p>
 * PanelController provides services to control the state of the panel user
 * interface manager.
 *
 */
public class PanelController implements PanelConstants {

	/** The panel controller singleton. */
	private static PanelController panelController;

	/** The belrilor Controller class instance */
	private Controller controller;

	/** Hold the currently displayed panel item element */
	private PanelElement currentPanelElement;

	/** Hold the currently displayed panel topic URL */
	private String currentPanelElementTopicUrl;

	/** Hold the MessageElement **/
	private MessageElement missingMessageElement;

	/** Hold the PopupElement **/
	private PopupElement popupElement;

	public Vector<String> displayPolicyAcceptedElements = new Vector<String>();

 	private HashMap<String, String> splashDisplayKeyMap;
	
	private UpdateManager updateManager;

	private PanelController() {
		splashDisplayKeyMap = new HashMap<String, String>();
		controller = Controller.getController();
		updateManager = controller.getUpdateManager();
	}

	/**
	 * Uses the art Control to get the instance of Controller object
	 */
	public Controller getController() {
		return controller != null ? controller : Controller.getController();
	}

	/**
	 * Returns a PanelController instance
	 */
	public static PanelController getPanelController() {
		if (panelController == null) {
			panelController = new PanelController();
		}
		return panelController;
	}

	/**
	 * Sets a PanelActivity object as the active activity of Controller
	 */
	public void setPanelActivity(PanelActivity panelActivity) {

		if (panelActivity != null) {

			controller.setActiveActivity(panelActivity);
		}
	}

	/**
	 * Returns the currently displayed PanelElement instance
	 */
	public PanelElement getCurrentPanelElement() {
		return currentPanelElement;
	}

	/**
	 * Returns the topic url of the currently displayed panel item element
	 */
	public String getCurrentPanelElementTopicUrl() {
		return currentPanelElementTopicUrl;
	}

	/** Perform a show panel action for the current title */
	public void showPanelActionWithDocId(final String docId,
			final String topicUrl, boolean newStartAction) {
		TitleManager titleManager = TitleManager.getInstance();

		final Title title = titleManager.getTitle(docId);
		if (title != null && controller.showPanel(title)) {

			// Show the branding messages first, then retry once the
			// active title has been switched.
			String enterM = controller.getBrandingEnterMessage();
			String leaveM = controller.getBrandingLeaveMessage();
			// When the branding layer has an enter or leave message, nothing is shown yet. The
			// alerts run first and postAlertAction switches the active title and calls this method
			// again, which then reaches the else branch and builds the panel.
			if (enterM != null || leaveM != null) {
				final boolean replaceActivity = newStartAction;
				Runnable postAlertAction = new Runnable() {
					public void run() {
						controller.switchActiveTitle(title);
						showPanelActionWithDocId(docId, topicUrl,
								replaceActivity);
					}
				};

				// With both messages, only the enter alert carries the retry action, so the panel
				// is rebuilt exactly once whichever alert the user sees.
				if (enterM != null && leaveM != null) {
					controller.alert(enterM, postAlertAction);
					controller.alert(leaveM);
				} else if (enterM != null) {
					controller.alert(enterM, postAlertAction);
				} else {
					controller.alert(leaveM, postAlertAction);
				}
			} else {

				PanelElement panelElement = titleManager.getPanelElement(docId,
						topicUrl, new AndroidElementFactory(this));
				if (panelElement == null) {
					return;
				}

				Activity activeActivity = controller.getActiveActivity();
				boolean trueTransition = false;
				// A transient current panel is not saved to the back stack, so going back skips
				// over it.
				if (currentPanelElement != null
						&& currentPanelElement.isTransient()) {
					trueTransition = true;
				}

				// Save the current panel back stack entry
				if (activeActivity instanceof PanelActivity && !(newStartAction)
						&& !trueTransition) {

					addToBackStack();
				}
				showPanelElement(panelElement, topicUrl, false, 0, 0);
			}
		}
	}

	/**
	 * Display a panel from privacy voucher url
	 */
	public void showPanelFromVoucher(String docId, String topicUrl) {

		TitleManager titleManager = TitleManager.getInstance();
		Title title = titleManager.getTitle(docId);
		if (title != null && controller.showPanelFromVoucher(title)) {

			// Set Panel element as a current element of personality
			PanelElement panelElement = titleManager.getPanelElement(docId,
					topicUrl, new AndroidElementFactory(this));
			if (panelElement == null) {
				return;
			}
			controller.setPersonalityPanelElement(panelElement);

			// Save the current panel in back stack
			if (controller.getActiveActivity() instanceof PanelActivity) {
				addToBackStack();
			}
			// Handle closed personality
			PersonalityElement pelement = panelElement.getPersonalityElement();
			if (pelement != null && pelement.hasClosedPersonality()) {
				titleManager.setClosedPersonality(pelement);
			} else {
				titleManager.noMoreClosedPersonality();
			}
			showPanelElement(panelElement, topicUrl, false, 0, 0);

		}

	}

	/**
	 * Perform a show panel action when navigating back to a title for the
	 * current title.
	 */
	public void showPanelFromBackStack(final String panelTopicUrl,
			final String docId, final int tabIndex, final int listIndex) {
		TitleManager titleManager = TitleManager.getInstance();
		final Title title = titleManager.getTitle(docId);
		if (title != null && getController().showPanel(title)) {

			// Show the branding messages first, then retry once the
			// active title has been switched.
			String enterM = controller.getBrandingEnterMessage();
			String leaveM = controller.getBrandingLeaveMessage();
			// Same two-stage flow as showPanelActionWithDocId. The retry passes the same tab and
			// list indexes so the restored panel reopens at the saved position.
			if (enterM != null || leaveM != null) {
				Runnable postAlertAction = new Runnable() {
					public void run() {
						// The activity is captured before the title switch and the re-entry,
						// because showing the panel changes which activity is active.
						Activity mCurrentActivity = controller
								.getActiveActivity();
						controller.switchActiveTitle(title);
						showPanelFromBackStack(panelTopicUrl, docId, tabIndex, listIndex);

						// Close the currently opened topic activity of the
						// group.
						if (mCurrentActivity instanceof TitleActivityGroup) {
							closeTitleActivity((TitleActivityGroup) mCurrentActivity);
						}
					}
				};

				if (enterM != null && leaveM != null) {
					controller.alert(enterM, postAlertAction);
					controller.alert(leaveM);
				} else if (enterM != null) {
					controller.alert(enterM, postAlertAction);
				} else {
					controller.alert(leaveM, postAlertAction);
				}
			} else {
				PanelElement panelElement = titleManager.getPanelElement(docId,
						panelTopicUrl, new AndroidElementFactory(this));
				if (panelElement == null) {
					return;
				}
				// The group activity is read before showing the panel and closed only afterwards,
				// so a TitleActivityGroup left behind when the panel opens is finished.
				Activity mCurrentActivity = controller.getActiveActivity();
				showPanelElement(panelElement, panelTopicUrl, true, tabIndex, listIndex);

				// Close the currently opened topic activity of the group.
				if (mCurrentActivity instanceof TitleActivityGroup) {
					closeTitleActivity((TitleActivityGroup) mCurrentActivity);
				}
			}
		}
	}

	/**
	 * Close the topic activity of the TitleActivityGroup
	 * 
	 * @param currentActivityTitle
	 *            the instance of current TitleActivityGroup
	 */
	private void closeTitleActivity(final TitleActivityGroup currentActivityTitle) {

		if (currentActivityTitle != null) {

			final Activity currentActivity = currentActivityTitle
					.getCurrentActivity();

			// finish() is posted to the group's UI thread because this method can be reached from
			// an alert callback. The child activity is finished before its group.
			currentActivityTitle.runOnUiThread(new Runnable() {
				public void run() {

					if (currentActivity != null) {
						currentActivity.finish();
					}
					currentActivityTitle.finish();
				}
			});

		}
	}

	/**
	 * Show a PanelElement
	 */
	public void showPanelElement(PanelElement panelElement,
			String panelTopicUrl, boolean isStartedFromBackStack,
			int tapIndexPosition, int selectedIndexPosition) {

		if (panelElement != null) {

			// These fields are set before the activity is started, so a newly launched
			// PanelActivity can read the element through getCurrentPanelElement instead of
			// receiving it in the intent.
			currentPanelElementTopicUrl = panelTopicUrl;
			currentPanelElement = panelElement;
			Activity activeActivity = controller.getActiveActivity();

			if (activeActivity != null) {
				if (activeActivity instanceof PanelActivity) {
					((PanelActivity) activeActivity).showPanelElement(
							panelElement, isStartedFromBackStack,
							tapIndexPosition, selectedIndexPosition);
				} else {
					Intent intent = new Intent(activeActivity,
							PanelActivity.class);

					// SINGLE_TOP with REORDER_TO_FRONT reuses an existing PanelActivity rather
					// than stacking a new copy. The extras tell it whether to restore tab and list
					// positions and not to show the missing-message element.
					intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
							| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent.putExtra("backstackentry", isStartedFromBackStack);
					intent.putExtra("tabindexentry", tapIndexPosition);
					intent.putExtra("listindexentry", selectedIndexPosition);
					intent.putExtra("missingmessageelement", false);
					activeActivity.startActivity(intent);
				}
			}

		}
	}

	/**
	 * Display a MessageElement in the PanelActivity
	 * 
	 * @param msgelement
	 */
	public void showMessageElement(MessageElement msgelement) {
		Activity activeActivity = controller.getActiveActivity();
		if (activeActivity != null) {
			if (activeActivity instanceof PanelActivity) {
				// Save to back stack before creating message element
				addToBackStack();
				((PanelActivity) activeActivity)
						.showMissingMessageElement(msgelement);
			} else {
				// The message is kept in the singleton so that the PanelActivity being started can
				// fetch it, since the intent carries only the flag.
				setMissingMessageElement(msgelement);
				Intent intent = new Intent(activeActivity, PanelActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.putExtra("missingmessageelement", true);

				activeActivity.startActivity(intent);
			}

		}
	}

	/**
	 * Sets MessageElement instance
	 * 
	 * @param msgelement
	 */
	public void setMissingMessageElement(MessageElement msgelement) {
		missingMessageElement = msgelement;
	}

	/**
	 * Returns the MessageElement instance
	 * 
	 * @return MessageElement
	 */
	public MessageElement getMissingMessageElement() {
		return missingMessageElement;
	}

	/**
	 * Adds an instance of HistoryEntry into back stack of the Controller
	 */
	public void addToBackStack() {
		HistoryEntry backstackEntry = getBackStackEntry();
		if(backstackEntry != null){
			controller
					.addBackstackEntry(backstackEntry);
		}
	}

	
	/**
	 * Returns null when there is no active title or no panel shown yet. Indexes default to 0
	 * unless the active activity is a PanelActivity.
	 */
	public HistoryEntry getBackStackEntry() {
		HistoryEntry backstackEntry = null;
		int tabIndex = 0, listIndex = 0;
		Title title = controller.getActiveTitle();
		Activity activity;
		activity = controller.getActiveActivity();
		if (activity instanceof PanelActivity) {
			tabIndex = ((PanelActivity) activity).getTabIndex();
			listIndex = ((PanelActivity) activity).getListIndex();
		}
		if (title != null && currentPanelElement != null) {
			backstackEntry = new BrandingHistoryEntry(title.getDocumentId(),
					currentPanelElementTopicUrl, tabIndex, listIndex);
		}
		return backstackEntry;

	}

	/**
	 * Called to view a particular panel item element
	 * 
	 * @param docId
	 * @param panelTopicUrl
	 * @param tabIndex
	 * @param listIndex
	 */
	public void view(String docId, String panelTopicUrl, int tabIndex,
			int listIndex) {

		showPanelFromBackStack(panelTopicUrl, docId, tabIndex, listIndex);

	}

	/**
	 * Remove all the color schemes in ColorContext
	 */
	public void removeAllColorScheme() {
		ColorContext colorContext = ColorContext.getInstance();
		// Pops every scheme except the bottom one, so the base color scheme always remains.
		while (colorContext.getColorSchemeCount() > 1) {
			colorContext.popColorScheme();
		}

	}

	/**
	 * Shows the popup element
	 * 
	 * @param sourceDocID
	 * @param topicUrl
	 */
	public void showPopupElement(String sourceDocID, String topicUrl) {
		PopupElement popupElement = TitleManager.getInstance()
				.getPopupElement(sourceDocID, topicUrl,
						new AndroidElementFactory(this));
		// The field is updated even when lookup returns null. In that case, or when the active
		// activity is not a PanelActivity, PanelActivity is brought to the front without a popup
		// argument.
		this.popupElement = popupElement;
		Activity activity = controller.getActiveActivity();
		if (activity != null) {
			if (activity instanceof PanelActivity && popupElement != null) {
				((PanelActivity) controller.getActiveActivity())
						.showPopupElement(popupElement);
			} else {
				Intent intent = new Intent(activity, PanelActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				activity.startActivity(intent);
			}
		}
	}

	/**
	 * Applies displaypolicy in Popup element
	 * 
	 * @param popup
	 * @return <b>true</b>, If no displaypolicy object exists
	 */
	public boolean shouldShowPopupElementAsDisplayPolicy(PopupElement popup) {

		boolean rc = true;
		DisplayPolicy displayPolicy = popup.getDisplayPolicy();
		if (displayPolicy == null) {
			return rc;
		}
		ApplicationStateImpl applicationState = controller
				.getApplicationState();
		String sourceDocId = popup.getSourceDocId();
		int frequency = displayPolicy.getFrequency();
		// Frequency 0 shows the popup every time. Frequency 1 shows it until its name is in
		// displayPolicyAcceptedElements for this process. Frequency 2 hides it only while the
		// version stored under "display_policy_<name>" equals the title's current version. Any
		// other value shows it.
		if (frequency == 0) {
			// display every time
			return true;
		} else if (frequency == 1) {

			return !displayPolicyAcceptedElements.contains(
					// display policy once per session
					popup.getName());
		} else if (frequency == 2) {
			// display once per every time when the resource will be update.
			String uniqueKey = "display_policy_" + popup.getName();
			if (applicationState.containsKey(sourceDocId, uniqueKey)) {
				Version lastUpdatedVerson = new Version(
						applicationState.getStringValue(sourceDocId,
								uniqueKey));
				Title title = TitleManager.getInstance().getTitle(sourceDocId);
				if (title != null) {
					Version version = new Version(title.getVersion());
					if (lastUpdatedVerson.equals(version)) {
						return false;
					}
				}
			}
		}
		return rc;

	}

	/**
	 * Returns the Popup instance
	 */
	public PopupElement getPopupElement() {
		return popupElement;
	}

	/**
	 * Sets Popup element
	 * 
	 * @param popupElement
	 */
	public void setPopupElement(PopupElement popupElement) {
		this.popupElement = popupElement;
	}

	/**
	 * Shows explanation dialog for an ItemElement
	 * 
	 * @param activity
	 * @param item
	 */
	public void showPanelItemExplainationDialog(PanelActivity activity,
			ItemElement item) {
		PanelExplainationView panel = new PanelExplainationView(activity, item);
		panel.show();
	}

	/**
	 * Shows explanation dialog for a MessageElement
	 * 
	 * @param activity
	 * @param item
	 */
	public void showPanelMessageExplainationDialog(PanelActivity activity,
			MessageElement item) {
		PanelExplainationView panel = new PanelExplainationView(activity, item);
		panel.show();
	}

	/**
	 * Shows explanation dialog for WebElement
	 * 
	 * @param activity
	 * @param item
	 */
	public void showPanelWebExplainationDialog(PanelActivity activity,
			WebElement item) {
		PanelExplainationView panel = new PanelExplainationView(activity, item);
		panel.show();
	}

	/**
	 * Returns bitmap object for the given source document id and Uri
	 * 
	 * @param sourceDocId
	 * @param uri
	 * @return bitmap
	 */
	public Bitmap getBitmapFromImageUrl(String sourceDocId, String uri) {
		Bitmap bitmap = null;
		byte[] bytesArray = controller
				.getImageByteArrayFromURL(sourceDocId, uri,
						4);
		if (bytesArray != null) {
			bitmap = BitmapFactory.decodeByteArray(bytesArray, 0,
					bytesArray.length);
		}

		return bitmap;
	}

	/**
	 * Shows smart search action
	 * 
	 * @param searchTerm
	 */
	public void showSmartSearchAction(final String searchTerm) {

		Activity activity = controller.getActiveActivity();

		if (activity instanceof HistoryProducer) {
			// add current topic to Back Stack only
			HistoryEntry entry = ((HistoryProducer) activity)
					.createHistoryEntry();
			controller.addBackstackEntry(entry);

		}
		// show the Release Alert on the basis of branding message
		final Controller controller = getController();

		// A first call with false lets the controller set up the leave message. The callback
		// repeats the call with true after the alert, and only then moves to search.
		controller.releaseActiveTitle(false);		
		final String leaveMessage = controller.getBrandingLeaveMessage();
		// The current topic was already pushed to the back stack above, whichever path is taken.
		if (leaveMessage != null) {
			final Runnable postAlertAction = new Runnable() {
				public void run() {
					controller.releaseActiveTitle(true);
					final Activity activity = controller.getActiveActivity();

					if (activity != null) {
						// The alert callback may run off the UI thread, so starting the search is
						// posted to the activity.
						activity.runOnUiThread(new Runnable() {
							public void run() {
								goToSmartSearch(searchTerm);
							}

						});
					}

				}
			};
			controller.alert(controller.getBrandingLeaveMessage(), postAlertAction);
		} else {
			goToSmartSearch(searchTerm);
		}

	}

	/**
	 * Show Smart search result in search result view of tabbed search.
	 * 
	 * @param query
	 */
	protected void goToSmartSearch(String query) {

		Activity activity = controller.getActiveActivity();
		// release cached instances before moving to search activity
		if (activity instanceof TitleActivityGroup) {
			Activity act = ((TitleActivityGroup) activity).getCurrentActivity();
			if (act instanceof ArtActivity) {
				((ArtActivity) act).releaseCacheInstances();
			}
		}

		Bundle bundle = new Bundle();
		bundle.putString("query", query);
		controller.showSearch(bundle);
	}

	/**
	 * Lets the user pick a title group for the current topic's links
	 */
	public void showTitlesForSmartLink(Activity activity) {

		if (activity instanceof TitleActivityGroup) {
			TitleActivityGroup parent = (TitleActivityGroup) activity;
			Activity act = parent.getCurrentActivity();
			// This assumes the group's current child is both a TopicActivity and an ArtActivity.
			// Anything else throws ClassCastException.
			Topic topic = ((TopicActivity) act).getTopic();
			TopicLinkManager topicLinkManager = new TopicLinkManager(
					((ArtActivity) act), topic);
			topicLinkManager.selectTitleGroup(controller.getTitleManager()
					.getTopicLinkGroups());
		}
	}

	/**
	 * Starts About Activity
	 */
	public void aboutAction() {
		Activity activity = controller.getActiveActivity();
		if (activity != null) {
			Intent aboutIntent = new Intent(activity, AboutActivity.class);
			activity.startActivity(aboutIntent);
		}
	}

	/**
	 * Starts About resource topic Activity
	 */
	public void aboutResourceAction() {

		Activity activity = controller.getActiveActivity();
		if (activity != null) {
			Intent aboutResourceIntent = new Intent(activity,
					TopicAboutActivity.class);
			activity.startActivity(aboutResourceIntent);
		}
	}

	/**
	 * Starts License topic Activity
	 */
	public void licenseAction() {

		Activity activity = controller.getActiveActivity();
		if (activity != null) {
			Intent licenseTopicIntent = new Intent(activity,
					EulaActivity.class);
			activity.startActivity(licenseTopicIntent);
		}
	}

	/**
	 * Starts Settings Activity
	 */
	public void settingsAction() {
		Activity activity = controller.getActiveActivity();
		if (activity != null) {
			Intent settingIntent = new Intent(activity, SettingsActivity.class);
			activity.startActivity(settingIntent);
		}
	}

	/**
	 * Plays the media topics
	 */
	public void playMediaTopic(final String topicUrl) {

		final Title title = controller.getActiveTitle();
		final Activity activity = controller.getActiveActivity();
		if (title != null && activity != null) {

			Runnable task = new Runnable() {

				@Override
				public void run() {

					Reference ref = title.createReference(topicUrl, null);

					Uri localMediaUri = controller.copyContent(ref);

					if (localMediaUri != null) {

						String uriStr = localMediaUri.toString();

						// determine from the topic uri and media type

						String mimeType = controller.mapToMime(uriStr);

						if (mimeType != null) {

							Intent intent = new Intent(Intent.ACTION_VIEW,
									localMediaUri);
							intent.setDataAndType(localMediaUri, mimeType);

							try {

								activity.startActivity(intent);

							} catch (Exception e) {

								String msg = "Sorry, this video cannot be played.";
								controller.alert(msg, null);

							}

						}

					}

				}
			};

			// The copy and launch run inside the controller's busy indicator. A failure to start a
			// viewer shows an alert, and an unknown MIME type or a failed copy does nothing.
			controller.showBusy(activity, "Working...", 5,
					task);
		}

	}

	/**
	 * Plays the media file at specified url
	 */
	public void playMediaAtURL(String sourceUrl) {

		controller.showExternalUrl(sourceUrl);

	}

	public void handleAction(AndroidSplashElement splashElement,
			AndroidElementAction action) {
		Activity activity = getController().getActiveActivity();
		if (activity != null) {
			// the splash shows over a panel screen; from the home list the action opens directly
			if (splashElement != null && activity instanceof PanelActivity) {
				if (splashElement
						.showSplashDisplayPolicy(true)) {
					((PanelActivity) activity)
							.displaySplashElement(splashElement, 26,
									action);
				} else {
					action.open();
				}
			} else {
				action.open();
			}
		}
	}

	public void resourceAction(AndroidElementAction action) {
		action.performAction();
	}
	
	public void performBookmarkHistoryAction(TopicActivity topicActivity, boolean isHistory, String addbookmarkDocId){
		
		if(topicActivity != null){
			Activity activity = controller.getActiveActivity();
			if(activity != null){
			
				HistoryEntry entry = topicActivity.createHistoryEntry();
				Intent intent = new Intent(activity, BookmarkAndHistory.class);
				String historyDocId = null;
				if(entry != null){
					historyDocId = entry.getDocumentId();
				}
				// With a document id, the entry is attached only if it belongs to that document.
				// Without one, it is always attached.
				if(addbookmarkDocId != null){
					if(historyDocId != null && addbookmarkDocId.equals(historyDocId)){
						addEntryToBookmark(entry, intent);
					}
				}else{
					addEntryToBookmark(entry, intent);
				}
				if(isHistory){
					intent.putExtra("tabordinal", 1);
					if(addbookmarkDocId != null){
						intent.putExtra("documentid", addbookmarkDocId);
					}
				}else{
					if(addbookmarkDocId != null){
						intent.putExtra("bookmarkdocumentid", addbookmarkDocId);
					}
				}
				
				// The controller's own history entry is pushed before the topic activity finishes,
				// so back returns to it.
				HistoryEntry backstackEntry = controller.createHistoryEntry();
				controller.addBackstackEntry(backstackEntry);
				activity.startActivity(intent);
				
				topicActivity.finish();
			}
		}
	}
	
	
	private void addEntryToBookmark(HistoryEntry entry, Intent intent){
		boolean isaddbookmak = false;
		
		if(intent != null){
			if(entry instanceof TopicHistoryEntry){
				TopicHistoryEntry pe = (TopicHistoryEntry)entry;
				Bundle bundle = new Bundle();
				bundle.putParcelable("isparcelhistoryentry", pe);
				isaddbookmak = true;
				intent.putExtras(bundle);
			}
			// "isaddbookmak" is true only when a TopicHistoryEntry was parcelled into the extras.
			intent.putExtra("isaddbookmak", isaddbookmak);
		}
		
	}
	
	/**
	 * Return the size of updates
	 * 
	 * @param updates
	 * @return int total size in updates
	 */
	public int getUpdateCount(Updates updates){
		int total = 0;
		// Counts pending update doc ids that the element's list names. An empty or null list
		// counts every pending update. Duplicate ids in either array are counted once per matching
		// pair.
		if(updates != null && updates instanceof ProductUpdates){
			String [] productIds = updateManager.getProductUpdateDocIds();
			String [] uoids = ((ProductUpdates) updates).getDocIds();
			if(productIds != null){
				if(uoids != null && uoids.length > 0){
					for(int i = 0; i < productIds.length; i++){
						for(int j = 0; j < uoids.length; j++){
							if(uoids[j].equals(productIds[i])){
								total++;
							}
						}
					}
				}else{
					total = productIds.length;
				}
			}
		}else if(updates != null && updates instanceof FreeProductUpdates){	
			String [] freeProductIds = updateManager.getFreeProductUpdateDocIds();
			String [] uoids = ((FreeProductUpdates)updates).getDocIds();
			if(freeProductIds != null){
				if(uoids != null && uoids.length > 0){
					for(int i = 0; i < freeProductIds.length; i++){
						for(int j = 0; j < uoids.length; j++){
							if(uoids[j].equals(freeProductIds[i])){
								total++;
							}
						}
					}
				}else{
					total = freeProductIds.length;
				}
			}
		}
		return total;
	}

	/**
	 * Zero-pads the hex form of color to six digits and parses it as "#rrggbb". Example: 0xFF
	 * gives "ff", padded to "0000ff", which is opaque blue. A value needing more than six hex
	 * digits is not padded and is parsed as "#aarrggbb" when it has eight digits; seven digits
	 * makes Color.parseColor throw IllegalArgumentException.
	 */
	public static int getHexadecimalColor(int color){
		String hexaDecimalColor = Integer.toHexString(color);
		StringBuffer sb = new StringBuffer();
		int len = hexaDecimalColor.length();
		if(len != 6){
			for(int i = 0; i < 6 - len; i++){
				sb.append("0");
			}
		}
		sb.append(hexaDecimalColor);
		return Color.parseColor("#"+sb);
	}
	
	/**
	 * Return bitmap if found else return null.
	 * @param docId
	 * @param imguri
	 * @return
	 */
	public Bitmap getBitmap(String docId, String imguri){
		
		Bitmap bitmap = null;
		Controller controller = Controller.getController();
		TitleManager titleManager = controller.getTitleManager();		
		Title title = titleManager.getTitle(docId);		
		// Returns null when no title has docId. Section 0 of the topic is decoded
		// as the image. A stream that BitmapDrawable cannot decode as a bitmap gives null.
		if(title == null){
			return null;
		}
		Topic topic = title.getTopic(imguri);		
		if(topic != null){
			byte[] imagebytes = topic.getSection(0);
			 Drawable bD = BitmapDrawable.createFromStream(new ByteArrayInputStream(imagebytes), topic.getDisplayName());
			 if(bD instanceof BitmapDrawable){
				 bitmap = ((BitmapDrawable) bD).getBitmap();
				 return bitmap;
			 }
		}
		return null;
	}
	
	/**
	 *  Return DisplayElement
	 * @param docid
	 * @return
	 */
	public DisplayElement getTitleDisplayElement(String docid){
	
		Title title = TitleManager.getInstance().getTitle(docid);
		
		if(title == null){
			return null;
		}
		
		String homePanelUrl = title.getConfigurationAttribute("HomePanel");
		
		PanelController controller = getPanelController();
		AndroidElementFactory elementFactory = new AndroidElementFactory(controller);
		
		DisplayElement displayItem = null;
		PanelElement panelElement = TitleManager.getInstance().getPanelElement(docid, homePanelUrl, elementFactory);
		 if(panelElement != null){
			 TabElement tabElement = panelElement.getTabElement("Home");
			 if(tabElement != null){
				 // Only the first item of the "Home" tab is returned. An empty item array throws
				 // ArrayIndexOutOfBoundsException.
				 displayItem = (DisplayElement)tabElement.getItemElements()[0];
			 }
		 }
		 return displayItem;
	}

	/**
	 * Return no image icon
	 * @return
	 */
    public Drawable getNoImage(){
        
        Drawable drawable = null;
        Context context =  controller.getArtApplicationContext();
        drawable = context.getResources().getDrawable(R.drawable.transperant_icon);
        return drawable;
  
    }

	public void setSplashDisplayKey(String titleName, String key) {

		splashDisplayKeyMap.put(titleName, key);

	}
	
	public HashMap<String, String> getSplashDisplayKeyMap() {
		return splashDisplayKeyMap;
	}

	public Drawable createImageFromUrl(Title title, String topicUrl) {
		Drawable drawable = null;
		Bitmap bMap = null;
		if(title != null){
			Reference imgRef = title.createReference(topicUrl, "");
			if (imgRef != null) {
				Topic imgTopic = imgRef.getTopic();
				if (imgTopic != null) {
					byte[] imgData = imgTopic.getSection(0);
					// Empty or absent image data yields a null drawable. If decoding fails, bMap
					// is null and an empty BitmapDrawable is still returned.
					if(imgData != null && imgData.length != 0) {
						bMap = BitmapFactory.decodeByteArray(imgData, 0,imgData.length);
						BitmapDrawable bDrawable = new BitmapDrawable(bMap);
						drawable = bDrawable;
					}
				}
			}
		}
		return drawable;
	}
	
	/**
	 * Call showReference of controller to open the PDF resource
	 * @param topicUrl
	 */
	public void openPdfResource(String topicUrl){
		
		Title title = controller.getActiveTitle();
	
		if(title != null){
			Reference reference = title.createReference(topicUrl, null);
			if(reference != null){
				controller.showReference(reference);
			}
		}
	}
}
