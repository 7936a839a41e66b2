package com.belrilor.mdp.ui.branding;

/**
 * for displaying the element
 * 
 * 
 */
public class DisplayElement extends ItemElement 
{

	private Updates update;
	private String description;
	private String icon;
	protected ElementAction action;

	public DisplayElement(String keyword, String sourceDocId, ElementAction action)
	{
		super(keyword, sourceDocId);
		this.action = action;
	}

	public DisplayElement(String keyword, String description, String docId, String iconUrl, ElementAction action)
	{
		this(keyword, docId, action);
		this.description = description;
		this.icon = iconUrl;
	}

	/** setUpdates
	 * @param update updates of the display element
	 */
	public void setUpdates(Updates update)
	{
		this.update = update;
	}

	/** getUpdates
	 * @return updates of the display element
	 */
	public Updates getUpdates()
	{
		return this.update;
	}

	/** getDescription
	 * @return description of the display element
	 */
	public String getDescription()
	{
		return description;
	}
	
	/**
	 * get icon image URL of the display element
	 * @return icon image URL
	 */
	public String getIconUrl() {
		return icon;
	}
	/**
	 * Returns true only when an action was run, letting the caller tell whether opening did
	 * anything.
	 */
	@Override
	public boolean open() {
		boolean retVal = false;
		if (action!=null) {
			action.performAction();
			retVal = true;
		}
		return retVal;
	}
	
	/**
	 * Same as open but discards whether an action ran.
	 */
	public void performAction() {
		if (action!=null) {
			action.performAction();
		}
	}
	public void setDescription(String description) {
		this.description = description;
	}	
}
