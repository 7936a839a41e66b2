/*
 * Pairs a named menu entry and its icon topic with an ElementAction; performAction only forwards
 * to that action, so the action passed in must not be null.
 */
package com.belrilor.mdp.ui.branding;

public class MenuItemElement extends BaseElement {

	String iconTopicUrl; 
    ElementAction action;

	public MenuItemElement(String name, String sourceDocumentId, String iconTopicUrl, ElementAction action) {
		super(name, sourceDocumentId);
		this.iconTopicUrl = iconTopicUrl;
        this.action = action;
	}

	public String getIconTopicUrl() {
		return iconTopicUrl;
	}
    
    public void performAction() {
        action.performAction();
    }

}
