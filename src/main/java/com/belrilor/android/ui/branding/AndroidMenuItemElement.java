/*
 * Wraps a menu entry so that selecting it passes on to the element action it was built with; the
 * private fields repeat the constructor arguments already given to the superclass.
 */
package com.belrilor.android.ui.branding;

import com.belrilor.mdp.ui.branding.ElementAction;
import com.belrilor.mdp.ui.branding.MenuItemElement;

/**
 * Android implementation of a menu item element
 * 
 */
public class AndroidMenuItemElement extends MenuItemElement {

	private String name;
	private String documentId;
	private String iconTopicUrl;
	private ElementAction action;

	public AndroidMenuItemElement(String name, String sourceDocId,
			String iconTopicUrl, ElementAction action) {
		super(name, sourceDocId, iconTopicUrl, action);

		this.name = name;
		this.documentId = sourceDocId;
		this.iconTopicUrl = iconTopicUrl;
		this.action = action;
	}

	@Override
	public void performAction() {
		// A null action turns selection into a no-op instead of an error.
		if (action != null) {
			action.performAction();
		}
	}

}
