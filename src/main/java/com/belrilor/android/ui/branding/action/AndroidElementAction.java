package com.belrilor.android.ui.branding.action;

import android.graphics.drawable.Drawable;

import com.belrilor.mdp.ui.branding.ElementAction;

/**
 * Branding action that can also be opened directly and gives a fallback icon.
 */
public interface AndroidElementAction extends ElementAction {

	/**
	 * Opens the android activity
	 */
	public void open();
	
	 /**
     * Obtain an Drawable to use when an icon is not available for this object.
     * 
     */
    public Drawable getDefaultDrawable();

}
