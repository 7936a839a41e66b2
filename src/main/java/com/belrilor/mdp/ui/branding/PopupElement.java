/*
 * Describes a popup container with its own name, source topic URL, splash, icon topic, colour
 * scheme and display policy. It has no tabs, so getElement searches only the popup's items, then
 * its message element, then its web element. It returns the first name match, or null when nothing
 * matches.
 */
package com.belrilor.mdp.ui.branding;

import com.belrilor.mdp.art.ColorScheme;

public class PopupElement extends ElementContainer {
    
    private ColorScheme colorScheme = null;
	private String topicUrl;
	private SplashElement splashElement; 
    private String iconTopicUrl;	
    private DisplayPolicy displayPolicy;
    
	public PopupElement( String sourceDocumentId, String topicUrl, SplashElement splashElement, String name, String iconTopicUrl) {
		super(name, sourceDocumentId);
		this.topicUrl = topicUrl;
		this.splashElement = splashElement;
        this.iconTopicUrl = iconTopicUrl;
	}    
    
    public ColorScheme getColorScheme() {
    	return colorScheme;
   	}
   	   
   	public void setColorScheme(ColorScheme colorScheme) {
   		this.colorScheme = colorScheme;
   	}
	
    public boolean isPopup() {
        return true;        
    }    
    
	/**
	 * Returns the topic URL given to the constructor.
	 */
	public String getSourceTopicUrl() {
	 return topicUrl;
	} 
	
    public String getIconTopicUrl() {
        return iconTopicUrl;
    } 	
	
	public SplashElement getSplashElement() {
	 return splashElement;
	}	
	
	public BaseElement getElement(String name) {
      ItemElement itemElement = getItemElement(name);
	  if (itemElement != null) {
		return itemElement;
	  }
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
     * Null until set; this class only stores the policy and hands it back.
     */
    public void setDisplayPolicy(DisplayPolicy displayPolicy) {
      	this.displayPolicy = displayPolicy;
    }	
    
    public DisplayPolicy getDisplayPolicy() {
      	return this.displayPolicy;
    }		
	
}
