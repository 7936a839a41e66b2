/*
 * Holds the singular and plural labels and the icon topic URL given at construction; a TabElement
 * holds one of these through setUpdates.
 */
package com.belrilor.mdp.ui.branding;

public class Updates
{
	protected String singular;
	protected String plural;
	protected String iconTopicUrl;
	
	public Updates(String sigular, String plural, String iconTopicUrl)
	{
		this.singular = sigular;
		this.plural = plural;
		this.iconTopicUrl = iconTopicUrl;
	}
	
	public String getSingular()
	{
		return singular;
	}
	
	public String getPlural()
	{
		return plural;
	}
	
	public String getIconTopicUrl()
	{
		return iconTopicUrl;
	}
}
