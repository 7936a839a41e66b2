/*
 * Models a page panel: a container named "panel" that adds a topic URL, an optional splash and
 * image topic, a colour scheme, a personality, transient and skip-on-home flags, and an ordered
 * list of tabs. Tabs are appended one at a time through addTabElement, which rejects names already
 * present, so a lookup by tab name finds at most one tab. getElement searches tabs first, then the
 * elements inside each tab, then the panel's own items, message and web element. equals compares
 * structure and names rather than every field. hashCode is built from the source document id and
 * topic URL, which equals always compares.
 */
package com.belrilor.mdp.ui.branding;

import com.belrilor.mdp.art.ColorScheme;

import java.util.Vector;

public class PanelElement extends ElementContainer {

	private ColorScheme colorScheme = null;
	private String topicUrl;
	private SplashElement splashElement;
	private String imageTopicUrl;
	/**
	 * Null until the first addTabElement call; getTabCount and hasTabElements treat null as zero
	 * tabs.
	 */
	private TabElement[] tabElements;
	private PersonalityElement personalityElement;
    private boolean isTransient = false;
	private boolean isSkipOnHome = false;

	public ColorScheme getColorScheme() {
		return colorScheme;
	}

	public void setColorScheme(ColorScheme colorScheme) {
		this.colorScheme = colorScheme;
	}
    
    public PanelElement(String sourceDocumentId, String topicUrl) {
    	// Every panel gets the fixed name "panel", so equals and hashCode tell panels apart by
    	// source document and topic URL.
    	super("panel", sourceDocumentId);
   		this.topicUrl = topicUrl;
    }
    
	public PanelElement( String sourceDocumentId, String topicUrl, SplashElement splashElement, String imageTopicUrl) {

		// Delegates so the name and topic URL are set in one place before the splash and image
		// topic are added.
		this(sourceDocumentId, topicUrl);
		this.splashElement = splashElement;
		this.imageTopicUrl = imageTopicUrl;		
	}

  public boolean isPanel() {
    return true;
  }
  		
	public String getTopicUrl() {
	 return topicUrl;
	}
	 
	public String getImageTopicUrl() {
	 return imageTopicUrl;
	}
	
	public SplashElement getSplashElement() {
	 return splashElement;
	}	
	public TabElement[] getTabElements() {
	  return tabElements;
	}
	
	public int getTabCount() {
	  return tabElements == null ? 0 : tabElements.length;
	}
	
	public boolean hasTabElements() {
	  return tabElements != null && tabElements.length > 0;
	}
	
	/**
	 * Builds a fresh array of the old tabs plus the new one. The field is replaced only after
	 * every existing name has been checked, so a duplicate leaves the current tabs untouched.
	 * Names are compared case-sensitively: adding "B" to ["A"] gives ["A","B"], and adding "A"
	 * again throws.
	 */
	public void addTabElement(TabElement tabElement) throws Exception {
	  Vector newTabElements = new Vector();
	  if (tabElements != null) {
		for (int i = 0; i < tabElements.length; i++) {
		  if (tabElements[i].getName().equals(tabElement.getName())) {
			throw new Exception("PanelElement.addTabElement: Duplicate Tab Element");
		  }
		  newTabElements.addElement(tabElements[i]);
		}
	  }
		newTabElements.addElement(tabElement);
	  tabElements = new TabElement[newTabElements.size()];
	  newTabElements.copyInto(tabElements);
	}  

	/**
	 * Returns the first match in this order. A tab named "X" wins over an item "X" inside any tab,
	 * and tab contents win over the panel's own items.
	 */
	public BaseElement getElement(String name) {
	  TabElement tabElement = getTabElement(name);
	  if (tabElement != null) {
		return tabElement;
	  }
	  
	  // First check the tab elements
	  if (tabElements != null) {
		for (int i = 0; i < tabElements.length; i++) {
		  BaseElement baseElement = tabElements[i].getElement(name);
		  if (baseElement != null) {
			return baseElement;
		  }
		}
	  }
	  
	  // Now check the panel level
	  ItemElement itemElement = getItemElement(name);
	  if (itemElement != null) {
		return itemElement;
	  }
	  // The message and web element are matched by exact name, so each must have a non-null name
	  // when present.
	  MessageElement messageElement = getMessageElement();
	  if (messageElement != null) {
		if (messageElement.getName().equals(name)) {
		  return messageElement;
		}
	  }
	  WebElement webElement = getWebElement();
	  if (webElement != null) {
		if (webElement.getName().equals(name)) {
		  return webElement;
		}
	  }

	  return null;
	}
	
	/**
	 * Keeps the last match instead of stopping early; because addTabElement refuses duplicate
	 * names, there is at most one match.
	 */
	public TabElement getTabElement(String name) {
	  if (tabElements == null) {
		return null;
	  }
	  TabElement result = null;
	  for (int i = 0; i < tabElements.length; i++) {
		if (tabElements[i].getName().equals(name)) {
		  result = tabElements[i];
		}
	  }
	  return result;
	}	

	public boolean hasPersonality() {
		return personalityElement != null;
	}
	
	public void setPersonalityElement(PersonalityElement personalityElement) {
		this.personalityElement = personalityElement;
	}

	public PersonalityElement getPersonalityElement() {
		return personalityElement; 
	}
	
	/**
	 * Unlike getHomeText, this does not check hasPersonality, so it throws NullPointerException
	 * when no personality is set; call hasPersonality first.
	 */
	public String getPersonalityType() {
		return personalityElement.getType();
	}
	  
	public String getHomeText() {
		return hasPersonality() ? personalityElement.getHomeText() : null;
	}
    
    public boolean isTransient() {
      return isTransient;
    }
    
    public void setTransient(boolean value) {
      isTransient = value;
    }
	
	public boolean isSkipOnHome() {
	  return isSkipOnHome;
	}

	public void setSkipOnHome(boolean isSkipOnHome) {
	  this.isSkipOnHome = isSkipOnHome;
	}

	/**
	 * Panels must agree on the null-ness and value of the source document id and topic URL. They
	 * must then agree on tabs, item elements, web element, message element and menu items, checked
	 * in that order, and the first difference returns false.
	 */
	public boolean equals(Object obj) {
		if (obj == null) {
	        return false;
	    }
	    if (obj instanceof PanelElement == false) {
	    	return false;
	    }
	    PanelElement panelElement = (PanelElement)obj;
	    
	    if (panelElement.getSourceDocId() == null && this.getSourceDocId() != null) {
	    	return false;
	    } else if (panelElement.getSourceDocId() != null && this.getSourceDocId() == null) {
	    	return false;
	    } else if (panelElement.getTopicUrl() != null && this.getTopicUrl() == null) {
	    	return false;
	    } else if (panelElement.getTopicUrl() == null && this.getTopicUrl() != null) {
	    	return false;
	    } else if (this.getSourceDocId() != null && this.getSourceDocId().equals(panelElement.getSourceDocId()) == false) { 
	    	return false;
	    } else if (this.getTopicUrl() != null && this.getTopicUrl().equals(panelElement.getTopicUrl()) == false) { 
	    	return false;
	    } else if (hasTabElements() && panelElement.hasTabElements() == false) {	    	
	    	return false;
	    } else if (hasTabElements() == false && panelElement.hasTabElements() == true) {	    	
	    	return false;	    	
	    } else if (hasTabElements()) {
	    	if (this.getTabCount() != panelElement.getTabCount()) return false;    	
		   	TabElement[] tabElements = ((PanelElement)obj).getTabElements();
	    	for (int i = 0; i < tabElements.length; i++) {
	    		if (this.getTabElement(tabElements[i].getName()) == null) return false;
	    		else {
	    			if (this.getTabElement(tabElements[i].getName()).equals(tabElements[i]) == false) {
	    				return false;
	    			}
	    		} 
	    	}
	    }
	    if (hasItemElements() && panelElement.hasItemElements() == false) {
	    	return false;
	    } else if (hasItemElements() == false && panelElement.hasItemElements() == true) {	    	
	    	return false;	    	
	    } else if (hasItemElements()) {
	    	// Items are matched by count and name. A title or group on one side must be the same
	    	// kind on the other and is then compared with its own equals; any other item counts as
	    	// equal once its name is found.
	    	if (this.getItemElementsCount() != panelElement.getItemElementsCount()) return false;    	
		   	ItemElement[] itemElements = panelElement.getItemElements();
	    	for (int i = 0; i < itemElements.length; i++) {
	    		if (this.getItemElement(itemElements[i].getName()) == null) return false;
	    		else {
	    			if (this.getItemElement(itemElements[i].getName()) instanceof TitleElement && itemElements[i] instanceof TitleElement == false) 
	    				return false;
	    			if (this.getItemElement(itemElements[i].getName()) instanceof TitleElement == false  && itemElements[i] instanceof TitleElement == true) 
	    				return false;
	    			if (this.getItemElement(itemElements[i].getName()) instanceof GroupElement && itemElements[i] instanceof GroupElement == false) 
	    				return false;
	    			if (this.getItemElement(itemElements[i].getName()) instanceof GroupElement == false  && itemElements[i] instanceof GroupElement == true) 
	    				return false;
	    			if (this.getItemElement(itemElements[i].getName()) instanceof TitleElement   
	    					|| this.getItemElement(itemElements[i].getName()) instanceof GroupElement )
	    				if (this.getItemElement(itemElements[i].getName()).equals(itemElements[i]) == false) {
	    					return false;
	    				}
	    		} 
	    	}
	    } 
	    if (hasWebElement() && panelElement.hasWebElement() == false) {	    	
	    	return false;
	    } else if (hasWebElement() == false && panelElement.hasWebElement() == true) {	    	
	    	return false;	    	
	    } else if (hasWebElement() && this.getWebElement().getName().equals(panelElement.getWebElement().getName()) == false) {	    	
	    	return false;  // assume they are the same if they have the same name; url,icon could be different    
	    } 
	    if (hasMessageElement() && panelElement.hasMessageElement() == false) {	    	
	    	return false;
	    } else if (hasMessageElement() == false && panelElement.hasMessageElement() == true) {	    	
	    	return false;	    	
	    } else if (hasMessageElement() && this.getMessageElement().getName().equals(panelElement.getMessageElement().getName()) == false) {	    	
	    	return false;  // assume they are the same if they have the same name; url,icon could be different    
	    } else if (this.getMenuItemElementCount() > 0 && panelElement.getMenuItemElementCount() <= 0) {
	    	return false;
	    } else if (this.getMenuItemElementCount() <= 0 && panelElement.getMenuItemElementCount() > 0 ) {	    	
	    	return false;
	    } else if (this.getMenuItemElementCount() != panelElement.getMenuItemElementCount()) {	    	
	    	return false;	  
	    } else {
	    	if (this.getMenuItemElementCount() > 0) {
		    	MenuItemElement[] menuItems = this.getMenuItemElements();
		    	int i = 0;
		    	while (menuItems.length > i) {
		    		if (panelElement.getMenuItemElement(menuItems[i].getName()) == null) return false;
		    		else i++;
		    	}
	    	}
	    }
	    
	    // The panels are the same the equals method returns true.
	    return true;
	}
	
	/**
	 * Concatenates the two strings, turning nulls into "null"; a panel with document "d1" and
	 * topic "t.htm" hashes "d1t.htm". Equal panels agree on both values, so they share a hash.
	 */
	public int hashCode() {
	    return (getSourceDocId() + getTopicUrl()).hashCode() ;
	}	
}
