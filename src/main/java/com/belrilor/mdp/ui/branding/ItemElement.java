package com.belrilor.mdp.ui.branding;

/**
 * Base for entries shown on the home page. Subclasses override open, about, isHidden and isGrayed
 * to add behaviour.
 */
public class ItemElement extends BaseElement {
  
  public static final String WHEN_MISSING_GRAY = "gray";
  public static final String WHEN_MISSING_HIDE = "hide";
  public static final String WHEN_MISSING_SOLID = "solid";
  
  static final public String KEY_EXPLANATION_SHOWN = "/ItemElement/Explanation";

  private String shortName;
  protected String imageNameURL;
  private MessageElement messageElement; 
  private String identifier;
  /**
   * Defaults to true, so items can be removed unless a caller says otherwise.
   */
  private boolean canDelete = true; // True means it can be deleted form the home page and in the edit mode.
  private boolean isLaunchFromHome = false;
  private String explanationTopicUrl;
  
  public ItemElement(String name, String sourceDocumentId) {
    super(name, sourceDocumentId);
  }
  
  public void setExplanationUrl(String topicUrl) {
    this.explanationTopicUrl = topicUrl;
  }
  
  public String getExplationUrl() {
    return explanationTopicUrl;
  }

  /**
   * Always false here. Subclasses that offer an about action override this.
   */
  public boolean hasAbout() {
    return false;
  }
  
  /**
   * If this is a back, personalize, about or help item then it will display
   * a message before taking the person back to the home screen.
   * @return true if a corresponding UI element has been created that tells the
   * person what is happening.
   */
  public boolean open() {
    return false;  // no action defined
  }
  public void about() {  }

  public boolean isHidden() { return false; }
  public boolean isGrayed() { return false; }
  
  public String getImageNameURL() {
    return imageNameURL;
  }
  
  public void setImageNameURL(String parsedImageNameURL) {
    imageNameURL = parsedImageNameURL;
  }
  
  public MessageElement getMessageElement() {
    return messageElement;
  }
  
  public void setMessageElement(MessageElement me) {
    messageElement = me;
  }

  public String getShortName() {
    return shortName;
  }
  
  void setShortName(String shortName) {
    this.shortName = shortName;
  }  
  
  public String getIdentifier() {
    return identifier;
  }
  
  /**
   * Returns an identifier or name that can be used in test scripts. The
   * identifier is only returned in elements that can be considered "root"
   * level elements. The name of the item is returned if an identifier is
   * not returned.
   * @return An identifier that can be used when specifying test script steps.
   */
  public String getPrimaryKey() {
    // Falls back to the name, so it is null only when both identifier and name are null.
    return identifier == null ? getName() : identifier;
  } 
  
  /**
   * Package-private, so only code in this package can assign identifiers.
   */
  void setIdentifier(String identifier) {
    this.identifier = identifier;
  }
  
  public boolean canDelete() {
    return canDelete;
  }
  
  public void setCanDelete(boolean canDelete) {
    this.canDelete = canDelete;
  }  
  
  public void setLaunchFromHome(boolean launchFromHome) {
    this.isLaunchFromHome = launchFromHome;
  }
  
  public boolean isLaunchFromHome() {
    return this.isLaunchFromHome;
  }
}
