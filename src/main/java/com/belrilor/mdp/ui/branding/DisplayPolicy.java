/*
 * Pairs a display frequency with the action that performs the display, and builds a key string
 * from a document id and popup name.
 */
package com.belrilor.mdp.ui.branding;

public class DisplayPolicy 
{
	
	public static final int DISPLAY_ALWAYS = 0;
	public static final int DISPLAY_ONCE = 1;
	public static final int DISPLAY_INITIAL = 2;	
	
	private int frequency;
	private ElementAction elementAction;
	
	public DisplayPolicy(String frequency, ElementAction elementAction)
	{
		this.elementAction = elementAction;
		setFrequency(frequency);
	}
	
	public int getFrequency() {
		return frequency;
	}
	
	public ElementAction getElementAction() {
		return elementAction;
	}
	
	/**
	 * Matching ignores case, so "Once" maps to DISPLAY_ONCE. Null or any other text leaves the
	 * frequency at -1, which matches none of the constants.
	 */
	public void setFrequency(String frequency) 
	{
		int freq = -1;
		
		if ("always".equalsIgnoreCase(frequency)) {
			freq = DISPLAY_ALWAYS;
		}
		else if ("once".equalsIgnoreCase(frequency)) {
			freq = DISPLAY_ONCE;
		}
		else if ("initial".equalsIgnoreCase(frequency)) {
			freq = DISPLAY_INITIAL;
		}		
		
		this.frequency = freq;
	}
	

	public void setElementAction(ElementAction elementAction) {
		this.elementAction = elementAction;
	}
	
	public void performAction()
	{
		elementAction.performAction();
	}
	
	public static String getDisplayPolicyKey(String docId, String popupName)
	{
		// <docId>/displayPolicy/<popupName>
		String key = docId + "/displayPolicy/" + popupName;
		return key;
		
	}
}
