package com.belrilor.mdp.ui.branding;

import com.belrilor.mdp.art.Index;

/** ElementFactory
 * This creates various elements used as
 * UI components. This serves similar to
 * a widget factory.
 * 
 * 
 */
public class ElementFactory 
{

	/**
	 * get template panel element
	 * @return panel element
	 */
	public PanelElement getTemplatePanelElement()
	{

		// A template panel has no document, topic, splash or image.
		return createPanelElement(null, null, null, null);
	}
	
	
	/** createAboutAction
	 * @return about action
	 */
	public ElementAction createAboutAction()
	{
		// The action creators in this factory return null; elements built with them treat a null
		// action as doing nothing when performed, though DisplayPolicy.performAction will throw.
		return null;
	}

	/** createBookmarkAction
	 * @param documentId document ID
	 * @return bookmark action
	 */
	public ElementAction createBookmarkAction(String documentId)
	{
		return null;
	}

	/**
	 * create button element
	 * @param keyword keyword
	 * @param sourceDocId source document Id
	 * @param action applied element action
	 * @param minDuration min duration
	 * @param scrollToEnd scroll to end
	 * @return ButtonElement
	 */
	public ButtonElement createButtonElement(String keyword, String sourceDocId, ElementAction action, int minDuration, boolean scrollToEnd) {
		return new ButtonElement(keyword, sourceDocId, action, minDuration, scrollToEnd);
	}
	
	/** createCMEAction
	 * @return CME action
	 */
	public ElementAction createCMEAction()
	{
		return null;
	}

	/**
	 * create generic element action
	 * @return generic element action
	 */
	public ElementAction createGenericAction()
	{
		return null;
	}	
	

    /** createCmeElement
     * @return CME element
     */
    public DisplayElement createCmeElement(String keyword) {
    	// A CME element carries only its keyword, with no source document and no action.
    	return new DisplayElement(keyword, null, null);
    }
    
    /**
     * create DisplayElement
     * @param name name of the display element
     * @param description description of the display element
     * @param documentId document ID 
     * @param iconTopicUrl icon topic URL
     * @param action action to be performed
     * @return new element
     * 
     */
    public DisplayElement createDisplayElement(
		String name, String description, String documentId, String iconTopicUrl, ElementAction action)
    {
        return new DisplayElement(name, description, documentId, iconTopicUrl, action);
    }

    /**
     * getSectionHeaderElement
     * @param keyword keyword
     * @param sourceDocId source document ID
     * @param imageUrl image URL
     * @return SectionHeaderElement
     */
    public SectionHeaderElement createSectionHeaderElement(String keyword, String sourceDocId, String imageUrl, int textColor, int bgColor) 
    {
    	// When an image URL is given the color arguments are ignored; colors are applied only to
    	// image-less headers.
    	return imageUrl!=null 
    		? new SectionHeaderElement(keyword, sourceDocId, imageUrl) 
    		: new SectionHeaderElement(keyword, sourceDocId, imageUrl, textColor, bgColor);
    }

	/**
	 * create free resources action
	 * @param splashElement
	 * @param docIds
	 * @return ElementAction
	 */
	public ElementAction createFreeResourcesAction(SplashElement splashElement, String[] docIds) {
		return null;
	}

	/** 
	 * getGroupElement method
	 * @param keyword keyword
	 * @param description description of element
	 * @param docId document ID
	 * @param iconUrl icon image URL of group element
	 * @param groupIds group ID
	 * @param style style
	 * @param whenMissing when missing
	 * @param missingMessage missing message
	 * @return
	 */
	public GroupElement createGroupElement(String keyword, String description,
			String docId, String iconUrl, String[] groupIds, int style, String whenMissing,
			String missingMessage)
	{
		// Arguments are passed straight through in the same order; whenMissing keeps its raw
		// string here, with any default applied later by the element.
		return new GroupElement(keyword, description, docId, iconUrl, 
			groupIds, style, whenMissing, missingMessage);
	}
	

    /**
     * createHistoryAction method
     * @param documentId document ID
     * @return ElementAction
     */
    public ElementAction createHistoryAction(String documentId)
    {
        return null;
    }


	/**
	 * create LinkAction
	 * @param documentId document id
	 * @param searchTerms search terms
	 * @return ElementAction
	 */
	public ElementAction createLinkAction(
		String documentId, String[] searchTerms)
	{
		return null;
	}    
    
	/**
	 * Each create method returns a fresh element on every call; nothing is cached or shared.
	 */
	public MenuItemElement createMenuItemElement(
		String name, String sourceDocId, String iconTopicUrl, ElementAction action)
	{
		return new MenuItemElement(name, sourceDocId, iconTopicUrl, action);
	}

	public MessageElement createMessageElement(
			String keyword, String sourceDocId, String iconTopicUrl, 
			String topicUrl, ButtonElement[] buttonElements)
	{
		return new MessageElement(keyword, sourceDocId, iconTopicUrl, 
				topicUrl, buttonElements);
	}	

	public ApplicationElement createApplicationElement(
		String keyword, String description, String docId, 
		String iconUrl, String whenMissing,
		String missingMessage, ElementAction action)
	{
		// whenMissing may be null; ApplicationElement then reports "hide".
		return new ApplicationElement(keyword, description, docId, 
			iconUrl, whenMissing, missingMessage, action);
	}

	/**	createLaunchElemenet
	 * @param platformName platform name
	 * @param urlPath url path
	 * @param argument argument
	 * @return
	 */
	public LaunchElement createLaunchElement(
		String platformName, String urlPath, String argument)
	{
		// Values are passed unchanged to the constructor.
		return new LaunchElement(platformName, urlPath, argument);
	}

	/** createMedAlertUpdates
	 * @param singular singular name
	 * @param plural plural name
	 * @param iconUrl icon URL
	 * @param updateUrl update URL
	 * @return MedAlertUpdates
	 */
	public MedAlertUpdates createMedAlertUpdates(
		String singular, String plural, String iconUrl, 
		String updateUrl)
	{
		// No validation here; null arguments go straight to the update object.
		return new MedAlertUpdates(singular, plural, iconUrl, updateUrl);
	}

	/** createFreeProductUpdates
	 * @param singular singular name
	 * @param plural plural name
	 * @param iconUrl icon URL
	 * @param docIds document IDs
	 * @return FreeProductUpdates
	 */
	public FreeProductUpdates createFreeProductUpdates(
		String singular, String plural, 
		String iconUrl, String[] docIds)
	{
		// docIds are kept as given; FreeProductUpdates.hasDocId will throw if this array is null.
		return new FreeProductUpdates(singular, plural, iconUrl, docIds);
	}
	
	/** createProductUpdates
	 * @param singular singular name
	 * @param plural plural name
	 * @param iconUrl icon URL
	 * @param docIds document IDs
	 * @return ProductUpdates
	 */
	public ProductUpdates createProductUpdates(
		String singular, String plural, 
		String iconUrl, String[] docIds)
	{
		return new ProductUpdates(singular, plural, iconUrl, docIds);
	}

	/** createFontElement
	 * @return FontElement
	 */
	public FontElement createFontElement()
	{
		// Returns a font with default settings, the same object setFontColor creates on demand.
		return new FontElement();
	}
	
	
	/**
	 * Create new resource action
	 * 
	 * @param splashElement
	 * @return ElementAction
	 */
	public ElementAction createNewResouceAction(SplashElement splashElement, String serialNumber, String userName, String password)
	{
		return null;
	}
	
	

	/**
	 * createApplicationAction method
	 * @param splashElement splash element
	 * @param launchElements launch elements
	 * @return
	 */
	public ElementAction createApplicationAction(SplashElement splashElement, LaunchElement[] launchElements)
	{
		return null;
	}
	
	

	public ElementAction createPanelAction(
		String documentId, String topicUrl, boolean replacePrevPanel) 
	{
		return null;
	}

	/**
	 * createPanelElement method
	 * @param documentId document ID
	 * @param topicUrl topic URL
	 * @param panelSplashElement panel splash element
	 * @param imageTopicUrl image topic URL
	 * @return
	 */
	public PanelElement createPanelElement(String documentId, String topicUrl, SplashElement panelSplashElement, String imageTopicUrl)
	{
		// Null document and topic are allowed, as the template panel shows.
		return new PanelElement(documentId, topicUrl, 
			panelSplashElement, imageTopicUrl);
	}

	/**
	 * createPanelElement method
	 * @param panelSplashElement panel splash element
	 * @param imageTopicUrl image topic URL
	 * @return
	 */
	public PanelElement createPanelElement(SplashElement panelSplashElement, String imageTopicUrl)
	{
		// Equivalent to the four-argument form with a null document and topic.
		return new PanelElement(null, null,
			panelSplashElement, imageTopicUrl);
	}

	public ElementAction createPopupAction(
		String documentId, String topicUrl) 
	{
		return null;
	}

	/**
	 * createPopupElement method
	 * @param documentId document ID
	 * @param topicUrl topic URL
	 * @param popupSplashElement popup splash element
	 * @param name popup name
	 * @param iconTopicUrl icon topic URL
	 * @return
	 */
	public PopupElement createPopupElement(String documentId, String topicUrl, SplashElement popupSplashElement, String name, String iconTopicUrl) 
	{
		// Arguments pass through in constructor order; note name comes after the splash element.
		return new PopupElement(documentId, topicUrl, 
			popupSplashElement, name, iconTopicUrl);
	}
	
	public DisplayPolicy  createDisplayPolicyElement(String frequency, ElementAction elementAction)
	{
		// An unrecognized frequency string yields a policy whose frequency is -1.
		return new DisplayPolicy(frequency, elementAction);
	}

	/**
	 * createResourceAction
	 * @param splashElement splash element
	 * @param documentIds document IDs
	 * @param indexPos index position
	 * @param topicUrl topic URL
	 * @param searchTerm search term
	 * @return
	 */
	public ElementAction createResourceAction(SplashElement splashElement, String[] documentIds, int indexPos, String topicUrl, String searchTerm)
	{
		return null;
	}

	public PersonalityElement createPersonalityElement(String type, String homeText, String[] docIds)
	{
		return new PersonalityElement(type, homeText, docIds);
	}

	/**
	 * createSplashElement method
	 * @param documentId document ID
	 * @param imageTopicUrl image topic URL
	 * @param minDuration min duration
	 * @param autoCloseDuration autoclose duration
	 * @param clickWillClose click will close
	 * @param frequency frequency
	 * @return
	 */
	public SplashElement createSplashElement(String documentId, String imageTopicUrl, int minDuration, int autoCloseDuration, boolean clickWillClose, String frequency)
	{
		// frequency is passed as the raw string; interpretation is left to the splash element.
		return new SplashElement(documentId, imageTopicUrl, minDuration, autoCloseDuration, clickWillClose, frequency);
	}

	public ElementAction createUninstallAction(String sourceDocId, String[] documentIds, boolean isIndividual)
	{
		return null;
	}

	/**
	 * create SmartSearchAction method
	 * @param searchTerm search term
	 * @return ElementAction
	 */
	public ElementAction createSmartSearchAction(String searchTerm)
	{
		return null;
	}

	/** createMedAlertAction
	 * @return MedAlert action
	 */
	public ElementAction createMedAlertAction()
	{
		return null;
	}

	/**
	 * create a TabElement
	 * @param keyword keyword
	 * @param sourceDocId source document ID
	 * @param headerImageUrl header image url
	 * @param iconTopicUrl icon topic url
	 */
	public TabElement createTabElement(
		String keyword, String sourceDocId, String headerImageUrl, String iconTopicUrl) 
	{
		// Values are passed unchanged to the tab constructor.
		return new TabElement(keyword, sourceDocId, headerImageUrl, iconTopicUrl);
	}

	public TitleElement createTitleElement(String keyword, String documentId, String iconTopicUrl, boolean useTitleInfo, String[] documentIds, String whenMissing, String missingMessage)
	{
		// whenMissing and missingMessage are passed unchanged, as for applications and groups.
		return new TitleElement(keyword, documentId, iconTopicUrl, useTitleInfo, documentIds, whenMissing, missingMessage);
	}

	public ElementAction createUniverseAction() 
	{
		return null;
	}

	public ElementAction createUpdateResourcesAction(SplashElement splashElement, String[] titleIds)
	{
		return null;
	}

	/**
	 * createMediaAction method
	 * @param topicUrl topic URL
	 * @param webUrl web URL
	 * @return
	 */
	public ElementAction createMediaAction(String topicUrl, String webUrl)
	{
		return null;
	}

	public NavigationItem createNavigationItem(String label, String image, ElementAction action) 
	{
		// A navigation item may receive a null action from the creators here.
		return new NavigationItem(label, image, action);
	}
	
	/**
	 * createBackAction method
	 * @return
	 */
	public ElementAction createBackAction()
	{
		return null;
	}

	/**
	 * createWebAction method
	 * @param name name
	 * @param headerImage header image
	 * @param webUrl web URL
	 * @return
	 */
	public ElementAction createWebAction(String name, String headerImage, String webUrl) 
	{
		return null;
	}
	
	/**
	 * createHomeAction method
	 * @return
	 */
	public ElementAction createHomeAction() 
	{
		return null;
	}
	
	/**
	 * createIndexAction method
	 * @return
	 */
	public ElementAction createIndexAction() 
	{
		return null;
	}	

	/**
	 * createShowSmartLinkAction method
	 * @return
	 */
	public ElementAction createShowSmartLinkAction() 
	{
		return null;
	}
	
	/**
	 * createSeeAlsoAction method
	 * @return
	 */
	public ElementAction createSeeAlsoAction() 
	{
		return null;
	}
	
	/**
	 * createAboutResourceAction method
	 * @return
	 */
	public ElementAction createAboutResourceAction()
	{
		return null;
	}

	/**
	 * createSettingsAction method
	 * @return
	 */
	public ElementAction createSettingsAction()
	{
		return null;
	}
	
	
	
	/**
	 * create WebElement
	 * @param keyword keyword
	 * @param sourceDocId source document ID
	 * @param imageUrl url for image
	 * @param webPath web path
	 * @param buttonElements button elements
	 * @return 
	 */
	public WebElement createWebElement(String keyword, String sourceDocId, String imageUrl, String webPath, ButtonElement[] buttonElements) {
		// The button array is handed over as given, not copied.
		return new WebElement(keyword, sourceDocId, imageUrl, webPath, buttonElements);
	}
	
	
	/**
	 * create SpecialSearchButton element
	 * @param keyword
	 * @param sourceDocId
	 * @param label
	 * @param buttonType
	 * @return
	 */
	public SpecialSearchButton createSpecailSearchButton(String keyword, String sourceDocId, String label, int buttonType) {
		// Spelled Specail in the method name; callers must use that spelling.
		return new SpecialSearchButton(keyword, sourceDocId, label, buttonType);
	}
	
	/**
	 * create SpecialSearchField element
	 * @param keyword
	 * @param fieldType
	 * @param index
	 * @return
	 */
	public SpecialSearchField createSpecialSearchField(String keyword, int fieldType, Index index) {
		return new SpecialSearchField(keyword, fieldType, index);
	}	
	
	

	
	/**
	 * create a SpecialSearchElement element
	 * @param keyword
	 * @param searchFieldElements
	 * @param searchButtons
	 * @return
	 */
	public SpecialSearchElement createSpecialSearchElement(String keyword, SpecialSearchField[] searchFieldElements, SpecialSearchButton[] searchButtons) {
		// Array form; the single-field overload below builds the same element from one field and
		// one button.
		return new SpecialSearchElement(keyword, searchFieldElements, searchButtons);
	}
	
	
	/**
	 * create a SpecialSearchElement element
	 * @param keyword
	 * @param searchFieldElement
	 * @param searchButton
	 * @return
	 */
	public SpecialSearchElement createSpecialSearchElement(String keyword, SpecialSearchField searchFieldElement, SpecialSearchButton searchButton) {
		return new SpecialSearchElement(keyword, searchFieldElement, searchButton);
	}	
}
