/*
 * A button holding a keyword, source document, optional action, minimum duration and scroll-to-end
 * flag. The default and close options are set after construction.
 */
package com.belrilor.mdp.ui.branding;

/**
 * for button element
 * 
 * 
 */
public class ButtonElement extends BaseElement 
{
    private boolean isDefault;
    private boolean isActionClose;
    private int	minDuration;
    private boolean	scrollToEnd;
    private ElementAction action;
    
	public ButtonElement(String keyword, String sourceDocId, ElementAction action, int minDuration, boolean scrollToEnd) 
	{
		super(keyword, sourceDocId);
        this.action = action;
        this.minDuration = minDuration;
        this.scrollToEnd = scrollToEnd;
	}

	public int getMinDuration()
	{
		return minDuration;
	}

	public boolean isScrollToEnd() 
	{
		return scrollToEnd;
	}
	
    /**
     * When the close option is set, the held action is skipped, and hasCloseAction reports that
     * case. With no action, nothing happens either way.
     */
    public void performAction()
    {
        if (action != null && !isActionClose)
        {
            action.performAction();
        }
    }
    public void setCloseOption(boolean b) {
        this.isActionClose = b;
    }
    public boolean hasCloseAction() {
        return this.isActionClose;
    }
    public boolean isDefault() {
        return this.isDefault;
    }
    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }    
    /**
     * set action element
     * @param action
     */
    public void setElementAction(ElementAction action) {
        this.action = action;
    }
    public ElementAction getElementAction() {
        return this.action;
    }
}
