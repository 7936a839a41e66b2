package com.belrilor.android.ui.branding;

import com.belrilor.android.ui.branding.action.AboutAction;
import com.belrilor.android.ui.branding.action.AboutResourceAction;
import com.belrilor.android.ui.branding.action.AndroidApplicationAction;
import com.belrilor.android.ui.branding.action.AndroidElementAction;
import com.belrilor.android.ui.branding.action.AndroidGenericAction;
import com.belrilor.android.ui.branding.action.BackAction;
import com.belrilor.android.ui.branding.action.BookmarkAction;
import com.belrilor.android.ui.branding.action.FreeResourcesAction;
import com.belrilor.android.ui.branding.action.HistoryAction;
import com.belrilor.android.ui.branding.action.HomeAction;
import com.belrilor.android.ui.branding.action.IndexAction;
import com.belrilor.android.ui.branding.action.MediaAction;
import com.belrilor.android.ui.branding.action.NewResourceAction;
import com.belrilor.android.ui.branding.action.PanelAction;
import com.belrilor.android.ui.branding.action.PopupAction;
import com.belrilor.android.ui.branding.action.ResourceAction;
import com.belrilor.android.ui.branding.action.SeeAlsoAction;
import com.belrilor.android.ui.branding.action.SettingsAction;
import com.belrilor.android.ui.branding.action.SmartLinkAction;
import com.belrilor.android.ui.branding.action.SmartSearchAction;
import com.belrilor.android.ui.branding.action.UninstallAction;
import com.belrilor.android.ui.branding.action.UpdateResourcesAction;
import com.belrilor.android.ui.branding.action.WebAction;
import com.belrilor.mdp.ui.branding.ApplicationElement;
import com.belrilor.mdp.ui.branding.DisplayElement;
import com.belrilor.mdp.ui.branding.ElementAction;
import com.belrilor.mdp.ui.branding.ElementFactory;
import com.belrilor.mdp.ui.branding.GroupElement;
import com.belrilor.mdp.ui.branding.LaunchElement;
import com.belrilor.mdp.ui.branding.MenuItemElement;
import com.belrilor.mdp.ui.branding.NavigationItem;
import com.belrilor.mdp.ui.branding.SectionHeaderElement;
import com.belrilor.mdp.ui.branding.SplashElement;
import com.belrilor.mdp.ui.branding.TabElement;
import com.belrilor.mdp.ui.branding.TitleElement;

/**
 * Android factory used by the branding parser: every element or action it builds is an Android
 * subclass, so the casts to Android types elsewhere in these files hold only for objects made
 * here.
 */
public class AndroidElementFactory extends ElementFactory {

	/**
	 * Shared panel controller handed to most actions and to title elements; the other elements
	 * fetch the singleton themselves.
	 */
	private PanelController controller;

	/**
	 * Create A customized Android ElementFactory
	 * 
	 * @param controller
	 *            the panel controller passed to the created elements and
	 *            actions
	 */
	public AndroidElementFactory(PanelController controller) {
		// The controller is stored as given and never replaced, so every action made by this
		// factory shares it.
		this.controller = controller;
	}

	/**
	 * This method returns a TabElement
	 * 
	 * @param name
	 *            The Display name of the tab
	 * @param sourceDocId
	 *            The document ID of the topic that the tab displays.
	 * @param headerImageTopicUrl
	 *            The name of the image topic to be displayed in the heading
	 * @param iconTopicUrl
	 *            The name of the icon image to be displayed on the tab
	 */
	@Override
	public TabElement createTabElement(String name, String sourceDocId,
			String headerImageTopicUrl, String iconTopicUrl) {
		return new AndroidTabElement(name, sourceDocId, headerImageTopicUrl,
				iconTopicUrl);
	}

	/**
	 * This method returns a GroupElement
	 * 
	 * @param name
	 *            the display name for the item (may contain tokens).
	 * @param description
	 *            A description for the item
	 * @param documentId
	 *            The document that has this group
	 * @param iconTopicUrl
	 *            The url for the Icon image topic
	 * @param groupIds
	 *            The group ids whose titles belong to this group
	 * @param type
	 *            The type of the group
	 * @param missingDispaly
	 *            The missing data action.
	 * @param missingMessage
	 *            If the missing data action is "solid" or "gray" this message
	 *            will be displayed if the element is selected.
	 */
	@Override
	public GroupElement createGroupElement(String name, String description,
			String documentId, String iconTopicUrl, String[] groupIds,
			int type, String missingDispaly, String missingMessage) {
		// The group element ignores the factory controller and reads
		// PanelController.getPanelController() itself, so that singleton must exist before groups
		// are parsed.
		return new AndroidGroupElement(name, description, documentId,
				iconTopicUrl, groupIds, type, missingDispaly,
				missingMessage);
	}

	/**
	 * This method returns a DisplayElement
	 * 
	 * @param name
	 *            the display name for the item (may contain tokens).
	 * @param description
	 *            A description for the item
	 * @param documentId
	 *            The document that has this item
	 * @param iconTopicUrl
	 *            The url for the Icon image topic
	 * @param action
	 *            An action to be created to be performed when the item is
	 *            selected.
	 */
	@Override
	public DisplayElement createDisplayElement(String name, String description,
			String documentId, String iconTopicUrl, ElementAction action) {
		return new AndroidDisplayElement(name, description, documentId,
				iconTopicUrl, action);
	}

	/**
	 * This method returns a SectionHeaderElement
	 * 
	 * @param name
	 *            The name that will appear on the screen
	 * @param documentId
	 *            The document that this item is in
	 * @param imageNameUrl
	 *            The URL of the image topic that defines the heading.
	 * @param textColor
	 *            If text is over image what color should it be.
	 * @param backgroundColor
	 *            The color to fill the background.
	 */
	@Override
	public SectionHeaderElement createSectionHeaderElement(String name,
			String documentId, String imageNameUrl, int textColor,
			int backgroundColor) {
		return new AndroidSectionHeaderElement(name, documentId, imageNameUrl,
				textColor, backgroundColor);
	}

	/**
	 * This method creates a Title element
	 * 
	 * @param name
	 *            the display name for the item (may contain tokens).
	 * @param documentId
	 *            The document that has this element
	 * @param iconTopicUrl
	 *            The url for the Icon image topic
	 * @param useTitleInfo
	 *            Indicates whether to use the information of the title(s) or
	 *            the name attribute.
	 * @param documentIds
	 *            The document ID's that are represented by this object
	 * @param whenMissing
	 *            The missing data action.
	 * @param missingMessage
	 *            The message displayed when the element is selected and its
	 *            titles are missing.
	 */
	@Override
	public TitleElement createTitleElement(String name, String documentId,
			String iconTopicUrl, boolean useTitleInfo, String[] documentIds,
			String whenMissing, String missingMessage) {
		// Only title elements among the elements receive the controller directly, since they are
		// built both here and by AndroidGroupElement.
		return new AndroidTitleElement(controller, name, documentId,
				iconTopicUrl, useTitleInfo, documentIds, whenMissing,
				missingMessage);
	}

	/**
	 * This method creates an Uninstall Action
	 * 
	 * @param sourceDocId
	 *            the source document id
	 * @param documentIds
	 *            The document ID's that are represented by this object
	 * @param isIndividual
	 *            whether the titles are uninstalled individually
	 */
	@Override
	public ElementAction createUninstallAction(String sourceDocId,
			String[] documentIds, boolean isIndividual) {
		// Uninstall is created with the same controller as every other action, so it acts on the
		// panels this factory drives.
		return new UninstallAction(controller, sourceDocId, documentIds,
				isIndividual);
	}

	/**
	 * This class invokes the About Product Action
	 */
	@Override
	public ElementAction createAboutAction() {
		return new AboutAction(controller);
	}

	/**
	 * This class invokes the show Bookmark Action
	 * 
	 * @param documentId
	 *            the document whose bookmarks are shown.
	 */
	@Override
	public ElementAction createBookmarkAction(String documentId) {
		return new BookmarkAction(controller, documentId);
	}

	/**
	 * This class invokes the Generic Action Action
	 */
	@Override
	public ElementAction createGenericAction() {
		// The generic action is the only action besides WebAction and HomeAction built without the
		// controller.
		return new AndroidGenericAction();
	}

	/**
	 * This class invokes the Show Free Online Resource Action
	 * 
	 * @param splashElement
	 *            The splash screen to show can be null.
	 * @param documentIds
	 *            Array of TItles that must be look for before the dialog can be
	 *            displayed
	 */
	@Override
	public ElementAction createFreeResourcesAction(SplashElement splashElement,
			String[] documentIds) {

		// A null splash together with a null or empty id list picks the one-argument constructor;
		// any splash or any ids selects the full constructor instead.
		if (splashElement == null && (documentIds == null || documentIds.length <= 0)) {
			return new FreeResourcesAction(controller);
		} else {
			// The cast succeeds only for splash elements built by createSplashElement here; a null
			// splash passes through the cast unchanged.
			return new FreeResourcesAction(controller,
					(AndroidSplashElement) splashElement, documentIds);
		}
	}

	/**
	 * This action displays the reading history list
	 * 
	 */
	@Override
	public ElementAction createHistoryAction(String documentId) {
		return new HistoryAction(controller, documentId);
	}

	/**
	 * This class invokes the New Subscription Action
	 * 
	 * @param splashElement
	 *            The splash screen to show can be null.
	 * @param serialNumber
	 *            The serial number
	 * @param userName
	 *            The user name
	 * @param password
	 *            The password
	 */
	@Override
	public ElementAction createNewResouceAction(SplashElement splashElement,
			String serialNumber, String userName, String password) {

		// The splash may be null; a null reference survives the cast, but a splash from another
		// factory would throw ClassCastException.
		return new NewResourceAction(controller,
				(AndroidSplashElement) splashElement, serialNumber, userName,
				password);
	}

	/**
	 * This class invokes the Panel Action
	 * 
	 * @param documentId
	 *            The source document that has the panel
	 * @param topicUrl
	 *            The topic of the panel.
	 * @param replacePrevPanel
	 *            whether the previous panel is replaced
	 */
	@Override
	public ElementAction createPanelAction(String documentId,
			String topicUrl, boolean replacePrevPanel) {
		return new PanelAction(controller, documentId, topicUrl, replacePrevPanel);
	}

	/**
	 * This class invokes the Popup Action
	 * 
	 * @param documentId
	 *            the document that has the topic.
	 * @param topicUrl
	 *            the Path to the topic to be displayed in the popup.
	 */
	@Override
	public ElementAction createPopupAction(String documentId, String topicUrl) {
		return new PopupAction(controller, documentId, topicUrl);
	}

	/**
	 * This class invoked a resource dialog.
	 * 
	 * @param splashElement
	 *            The splash screen to show can be null.
	 * @param documentId
	 *            Array of TItles that must be look for before the dialog can be
	 *            displayed
	 * @param indexPos
	 *            The index position
	 * @param topicUrl
	 *            The topic url
	 * @param searchTerm
	 *            The search term
	 */
	@Override
	public ElementAction createResourceAction(SplashElement splashElement,
			String[] documentId, int indexPos, String topicUrl, String searchTerm) {
		// The constructor takes the ids before the splash, the reverse of this method's parameter
		// order.
		return new ResourceAction(controller, documentId,
				(AndroidSplashElement) splashElement, indexPos, topicUrl,
				searchTerm);
	}

	/**
	 * This class invoke an action to show the library.
	 */
	@Override
	public ElementAction createUniverseAction() {
		// The library action is created from this package, not from the action package.
		return new AndroidUniverseAction(controller);
	}

	/**
	 * This method creates the update resources action
	 * 
	 * @param splashElement
	 *            The splash screen to show can be null.
	 * @param documentIds
	 *            Array of TItles that must be look for before the dialog can be
	 *            displayed
	 */
	@Override
	public ElementAction createUpdateResourcesAction(
			SplashElement splashElement, String[] documentIds) {

		return new UpdateResourcesAction(controller,
				(AndroidSplashElement) splashElement, documentIds);
	}

	/**
	 * This method creates a MenuItem
	 * 
	 * @param name
	 *            The name of the element
	 * @param sourceDocId
	 *            The document that has this item
	 * @param iconTopicUrl
	 *            The url for the image
	 * @param action
	 *            An action to be created to be performed when the item is
	 *            selected.
	 */
	@Override
	public MenuItemElement createMenuItemElement(String name,
			String sourceDocId, String iconTopicUrl, ElementAction action) {
		return new AndroidMenuItemElement(name, sourceDocId, iconTopicUrl, action);
	}

	/**
	 * This method creates a SettingsMenu Navigation Item
	 * 
	 * @param itemName
	 *            the name of the item
	 * @param iconUrl
	 *            The topic URL for the icon image
	 * @param elementAction
	 *            The Action to be performed
	 */
	@Override
	public NavigationItem createNavigationItem(String itemName, String iconUrl,
			ElementAction elementAction) {
		// The navigation item stores the action as AndroidElementAction, so only actions built
		// here may be passed; others fail the cast.
		return new AndroidNavigationItem(itemName, iconUrl,
				(AndroidElementAction) elementAction);
	}

	/**
	 * This returns a SplashElement
	 * 
	 * @param documentId
	 *            the document ID where the splash element is located.
	 * @param imageTopicUrl
	 *            the image topic url to be displayed in thw splash.
	 * @param minDuration
	 *            the minimum duration that the splash must be displayed
	 *            before the screen can be closed.
	 * @param autoCloseDuration
	 *            the duration that this splash should be displayed before
	 *            being closed automatically.
	 * @param clickWillClose
	 *            indicates whether a click will close the screen.
	 * @param frequecy
	 *            defines the frequency with which the splash screen should be
	 *            displayed: "always", "launch" or "once".
	 */
	@Override
	public SplashElement createSplashElement(String documentId,
			String imageTopicUrl, int minDuration, int autoCloseDuration,
			boolean clickWillClose, String frequecy) {

		return new AndroidSplashElement(documentId, imageTopicUrl,
				minDuration, autoCloseDuration, clickWillClose, frequecy);
	}

	/**
	 * This Method creates the application element
	 * 
	 * @param name
	 *            The Display name of the applications element
	 * @param description
	 *            The description of this element
	 * @param sourceDocId
	 *            The source document id
	 * @param icon
	 *            location URL
	 */
	@Override
	public ApplicationElement createApplicationElement(String name,
			String description, String sourceDocId, String icon,
			String missingDispaly, String missingMessage, ElementAction action) {
		// The action must be an AndroidApplicationAction, as made by createApplicationAction; a
		// different action throws ClassCastException and null passes through.
		return new AndroidApplicationElement(name, description, sourceDocId,
				icon, missingDispaly, missingMessage,
				(AndroidApplicationAction) action);
	}

	/**
	 * This method creates the LaunchElement
	 * 
	 * @param os
	 *            the operating system
	 * @param path
	 *            the path to launch
	 * @param args
	 *            the launch arguments
	 */
	@Override
	public LaunchElement createLaunchElement(String os,
			String path, String args) {
		// Launch elements need no platform behaviour, so the base class is returned as is.
		return new LaunchElement(os, path, args);
	}

	/**
	 * The ApplicationAction class is used for launching a related application
	 * or activity
	 * 
	 * @param splashElement
	 *            splashElement
	 * @param launchElements
	 *            an array of LaunchElements
	 */
	@Override
	public ElementAction createApplicationAction(SplashElement splashElement,
			LaunchElement[] launchElements) {
		// The launch array is passed unchanged; the splash cast follows the same rule as the other
		// splash actions.
		return new AndroidApplicationAction(controller,
				(AndroidSplashElement) splashElement, launchElements);
	}

	/**
	 * This method creates a MediaAction
	 * 
	 * @param topicUrl
	 *            The url to the multimedia topic to be launched.
	 * @param webUrl
	 *            The web url of the media.
	 */
	@Override
	public ElementAction createMediaAction(String topicUrl, String webUrl) {
		return new MediaAction(controller, topicUrl, webUrl);
	}

	/**
	 * This action goes to the previous panel
	 */
	@Override
	public ElementAction createBackAction() {
		return new BackAction(controller);
	}

	/**
	 * This action is used to access the web
	 * 
	 * @param name
	 *            the name
	 * @param headerImage
	 *            the header image
	 * @param webUrl
	 *            the web url
	 */
	@Override
	public ElementAction createWebAction(String name,
			String headerImage, String webUrl) {
		// The web action is built without the controller.
		return new WebAction(name, headerImage, webUrl);

	}

	@Override
	public ElementAction createHomeAction() {
		// Home receives this factory instead of the controller, unlike every other action.
		return new HomeAction(this);
	}

	/**
	 * This creates a Smart Search Action
	 * 
	 * @param searchTerm
	 *            : If you want to search for a term this should be filled.
	 */
	@Override
	public ElementAction createSmartSearchAction(String searchTerm) {
		return new SmartSearchAction(controller, searchTerm);
	}

	/**
	 * This method shows all Smart Links
	 */
	@Override
	public ElementAction createShowSmartLinkAction() {
		return new SmartLinkAction(controller);
	}

	/**
	 * This method shows See Also Topic
	 */
	@Override
	public ElementAction createSeeAlsoAction() {
		return new SeeAlsoAction(controller);
	}

	/**
	 * This method shows about resource topic.
	 */
	@Override
	public ElementAction createAboutResourceAction() {
		return new AboutResourceAction(controller);
	}

	/**
	 * This method shows settings
	 */
	@Override
	public ElementAction createSettingsAction() {
		return new SettingsAction(controller);

	}

	/**
	 * This method shows index panel
	 */
	@Override
	public ElementAction createIndexAction() {
		return new IndexAction(controller);
	}
}
