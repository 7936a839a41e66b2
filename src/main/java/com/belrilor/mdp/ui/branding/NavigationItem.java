package com.belrilor.mdp.ui.branding;

/**
 * An entry of a title's navigation menu: a label, an icon topic and the
 * action it runs.
 */
public class NavigationItem
{
	private String name;
	private String iconUrl;
	private ElementAction action;

	public NavigationItem(String name, String iconUrl, ElementAction action)
	{
		this.name = name;
		this.iconUrl = iconUrl;
		this.action = action;
	}

	public String getName()
	{
		return name;
	}

	public String getIconUrl()
	{
		return iconUrl;
	}

	public ElementAction getAction()
	{
		return action;
	}

	/**
	 * Runs the action of the item.
	 * @return true if there was an action to run
	 */
	public boolean open()
	{
		// An item without an action does nothing and returns false, leaving the caller to handle
		// it.
		if (action == null)
			return false;
		action.performAction();
		return true;
	}
}
