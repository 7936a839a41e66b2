/*
 * Describes a grouping item that holds a list of group ids, a display type (popup or inline), an
 * optional description and icon topic, and what to do when its data is missing. The short
 * constructor leaves the description, the icon topic and both missing-data fields null. In that
 * case getMissingDataAction reports the hide setting. Group ids are matched ignoring case, both in
 * hasGroupId and in equals, which builds on it. hashCode uses only the name.
 */
package com.belrilor.mdp.ui.branding;

public class GroupElement extends ItemElement {
 
	public static final int TYPE_POPUP = 1;
	public static final int TYPE_INLINE = 2;

	private String description;
	private String iconTopicUrl;
	private String[] groupIds;
	private int type;
  private String missingDisplay, missingMessage;

	public GroupElement(String name, String sourceDocumentId, String[] groupIds, int type) {
		super(name, sourceDocumentId);
		this.groupIds = groupIds;
		this.type = type;
	}

	public GroupElement(String name,
                      String description,
                      String sourceDocumentId,
                      String iconTopicUrl,
                      String[] groupIds,
                      int type,
                      String missingDisplay,
                      String missingMessage) {
		super(name, sourceDocumentId);
		this.description = description;
		this.iconTopicUrl = iconTopicUrl;
		this.groupIds = groupIds;
		this.type = type;
    this.missingDisplay = missingDisplay;
    this.missingMessage = missingMessage;             
	}

   public String getDescription() {
        return description;
    }

  public String [] getGroupIds() {
    return groupIds;
  }

  /**
   * Linear scan that ignores case; groupIds must not be null, and a null groupId throws on the
   * first comparison when the array is not empty.
   */
  public boolean hasGroupId(String groupId) {
    int n = groupIds.length;
    for (int i = 0; i < n; i++) {
      if (groupId.equalsIgnoreCase(groupIds[i])) {
        return true;        
      }
    }
    return false;
  }

  public String getIconTopicUrl() {
    return iconTopicUrl;
  }

  public int getType() {
    return type;
  }

  public boolean isPopupType() {
    return type == TYPE_POPUP;
  }

  public boolean isInlineType() {
    return type == TYPE_INLINE;
  }
                          
  public String getMissingDataAction() {
    return missingDisplay == null ? ItemElement.WHEN_MISSING_HIDE : missingDisplay;  
  }
    
  public String getMissingMessage() {
    return missingMessage;  
  }  

	/**
	 * Each optional field is compared only when it is non-null on this object, so a null here
	 * accepts any value on the other side.
	 */
	public boolean equals(Object obj) {
    if (obj == null) return false;
    if (obj instanceof GroupElement == false) return false;
    GroupElement g = (GroupElement)obj;
    String myName = this.getName();
    if (myName != null) if (myName.equals(g.getName()) == false) return false;    
    String myImageUrl = this.getImageNameURL();
    if (myImageUrl != null) if (myImageUrl.equals(g.getImageNameURL())== false) return false;        
    
    // Ids are matched by count, then each of the other's ids is looked up in this one, ignoring
    // case, so {"A","b"} equals {"b","a"}.
    if (this.getGroupIds().length != g.getGroupIds().length) return false;
    String[] docIds = g.getGroupIds();
    int n = docIds.length;
    for (int i = 0; i < n; i++) 
      if (this.hasGroupId(docIds[i]) == false) return false;    

    if (this.getType() != g.getType()) return false;  
    
    if (iconTopicUrl != null) if (this.getIconTopicUrl().equals(g.getIconTopicUrl()) == false) return false;

    if (description != null) if (this.getDescription().equals(g.getDescription()) == false) return false;      
    
    // getMissingDataAction falls back to "hide", so this check always runs, and a null
    // missingDisplay equals an explicit "hide".
    if (this.getMissingDataAction() != null) if (this.getMissingDataAction().equals(g.getMissingDataAction()) == false) return false;          
    if (this.getMissingMessage() != null) if (this.getMissingMessage().equals(g.getMissingMessage()) == false) return false;                
    
    return true;    
  }
    
  public int hashCode() {
      // Built from name only. A null name is turned into the text
      // "null", so it never throws.
      return String.valueOf(getName()).hashCode();
  }      

}
