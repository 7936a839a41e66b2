/*
 * Describes one application entry on top of ItemElement: a keyword and source document, an
 * optional action, display text and icon, and what to show when the application is unavailable.
 * The long constructor chains to the short one, so both set the action and base fields the same
 * way. The missing-message element is attached afterwards through its setter.
 */
package com.belrilor.mdp.ui.branding;

/**
 * for load application
 * 
 * 
 */
public class ApplicationElement extends ItemElement 
{

	private MessageElement missingMessageElement;	
	protected ElementAction action;
	private String description;
	private String icon;
	private String missingDisplay;
	private String missingMessage;

	public ApplicationElement(String keyword, String sourceDocId, ElementAction action)
	{
		super(keyword, sourceDocId);
		this.action = action;
	}

	public ApplicationElement(String keyword, String description, 
		String docId, String iconUrl, String whenMissing,
		String missingMessage, ElementAction action)
	{
		this(keyword, docId, action);
		this.description = description;
		this.icon = iconUrl;
		this.missingDisplay = whenMissing;
		this.missingMessage = missingMessage;
	}

	/** getDescription
	 * @return description of the application element
	 */
	public String getDescription()
	{
		return description;
	}
	
	/**
	 * get icon image URL of the application element
	 * @return icon image URL
	 */
	public String getIconUrl() {
		return icon;
	}
	
	/**
	 * Does nothing when no action was given.
	 */
	public void performAction() {
		if (action!=null) {
			action.performAction();
		}
	}
	
	/**
	 * Falls back to "hide" when no when-missing value was supplied, so the result is never null.
	 */
	public String getMissingDataAction() {
		return missingDisplay==null 
			? "hide" : missingDisplay;
	}
	
	public String getMissingMessage() {
		return missingMessage;
	}
	
	public void setMissingMessageElement(MessageElement messageElement)
	{
		this.missingMessageElement = messageElement;
	}
	
	public MessageElement getMissingMessageElement()
	{
		return this.missingMessageElement;
	}
	
}
