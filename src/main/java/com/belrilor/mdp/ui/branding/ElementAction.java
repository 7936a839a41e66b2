package com.belrilor.mdp.ui.branding;

/**
 * What a branding element does when the user chooses it (open a resource,
 * a panel, a popup, the history, ...). The platform factory creates the
 * actions; see ElementFactory.
 */
public interface ElementAction
{
	/**
	 * Run each time the user chooses the element.
	 */
	public void performAction();
}
