/*
 * Represents a tab of the main tab pane, built on ElementContainer, with a header image URL, an
 * icon URL, a selected-icon URL and an optional Updates. getElement resolves a name by checking
 * item elements first, then the message element, then the web element. equals compares the names,
 * the item elements (count, names and kinds, with title and group items compared in depth), and
 * the web, message and menu item elements by name only. It ignores the URLs, the updates and the
 * source doc id. hashCode uses the name alone, so equal tabs hash alike.
 */
package com.belrilor.mdp.ui.branding;

public class TabElement extends ElementContainer
{
    private String headerImageTopicUrl;
    private String iconTopicUrl;
    private String iconSeclectedTopicUrl;
    private Updates update;
        
    /**
     * With this constructor the header image and icon URLs stay null.
     */
    public TabElement(String name, String sourceDocId)
    {
        super(name, sourceDocId);
    }

    /**
     * The header image URL comes before the icon URL, the reverse of the order in which they are
     * assigned.
     */
    public TabElement(String name, String sourceDocId, String headerImageTopicUrl, String iconTopicUrl)
    {
        super(name, sourceDocId);
        this.iconTopicUrl = iconTopicUrl;
        this.headerImageTopicUrl = headerImageTopicUrl;
    }
    
    public void setSelectedIconTopicUrl(String url)
    {
        this.iconSeclectedTopicUrl = url;
    }
    
    /**
     * All TabElements are UI Tabs for the main tab pane
     * @return (boolean) true
     */
    @Override
    public boolean isTab()
    {
        return true;
    }

    public void setUpdates(Updates update)
    {
        this.update = update;        
    }
    
    public Updates getUpdates()
    {
        return this.update;
    }

    public String getHeaderImageTopicUrl()
    {
        return headerImageTopicUrl;
    }

    public String getIconTopicUrl()
    {
        return iconTopicUrl;
    }
    
    public String getSeclectedIconTopicUrl()
    {
        return iconSeclectedTopicUrl;
    }

    /**
     * Returns null when nothing matches. An item element wins even when the message or web element
     * has the same name.
     */
    public BaseElement getElement(String name)
    {
        BaseElement element = null;
        ItemElement itemElement = super.getItemElement(name);
        if (itemElement != null)
            element = itemElement;
        else
        {
            MessageElement message = super.getMessageElement();
            if (message != null && message.getName().equals(name))
                element = message;
            else
            {
                WebElement web = super.getWebElement();
                if (web != null && web.getName().equals(name))
                    element = web;
            }
        }
        return element;
    }

    @Override
    public boolean equals(Object object)
    {
        boolean result = false;
        if (object == null)
            result = false;
        else if (! (object instanceof TabElement))
            result = false;
        else
        {
            TabElement tab = (TabElement)object;
            // Names must be equal before any children are compared.
            if (! this.getName().equals(tab.getName()))
                result = false;
            else if (this.hasItemElements() && !tab.hasItemElements())
                result = false;
            else if (!this.hasItemElements() && tab.hasItemElements())
                result = false;
            else
            {
                // Item elements are compared only when both tabs have them, after a count check.
                // Each of the other tab's items must then be found by name in this tab: for
                // example, this tab with {A, B} and the other with {A, C} is unequal because C is
                // not found.
                if (this.hasItemElements())
                {
                    // test all the other tab's items are also in this tab
                    if(this.getItemElementsCount() != tab.getItemElementsCount())
                        return false;
                    
                    ItemElement[] argTabItemElements = tab.getItemElements();
                    for (int i=0;i<argTabItemElements.length;i++)
                    {
                        String argTabItemName = argTabItemElements[i].getName();
                        // An item without a name falls back to its image name URL; with neither,
                        // it is skipped and can never make the tabs unequal.
                        if (argTabItemName == null)
                        {
                            argTabItemName = argTabItemElements[i].getImageNameURL();
                            if (argTabItemName == null)
                                continue;
                        }
                        
                        ItemElement myTempItem = this.getItemElement(argTabItemName);
                        if (myTempItem == null)
                            return false;
                        
                        // This check and the three after it require both items to be title
                        // elements or both not, and likewise both group elements or both not.
                        if (myTempItem instanceof TitleElement && !(argTabItemElements[i] instanceof TitleElement))
                            return false;
                        
                        if (!(myTempItem instanceof TitleElement) && (argTabItemElements[i] instanceof TitleElement))
                            return false;
                        
                        
                        if (myTempItem instanceof GroupElement && !(argTabItemElements[i] instanceof GroupElement))
                            return false;
                        
                        if (!(myTempItem instanceof GroupElement) && (argTabItemElements[i] instanceof GroupElement))
                            return false;
                        
                        
                        // Only title and group items are compared in depth with equals; other item
                        // kinds match by name alone.
                        if ((myTempItem instanceof TitleElement || myTempItem instanceof GroupElement) && !myTempItem.equals(argTabItemElements[i]))
                            return false;
                        
                    }
                }

                // If the items matched, the web element and then the message element must both be
                // present or both absent, with equal names. Menu items must then have equal
                // counts, and each of this tab's menu item names must exist in the other tab.
                if (this.hasWebElement() && ! tab.hasWebElement())
                    result = false;
                else if (! this.hasWebElement() && tab.hasWebElement())
                    result = false;
                else if (this.hasWebElement() && ! this.getWebElement().getName().equals(tab.getWebElement().getName()))
                    result = false;
                else if (this.hasMessageElement() && !tab.hasMessageElement())
                    result = false;
                else if (!this.hasMessageElement() && tab.hasMessageElement())
                    result = false;
                else if (this.hasMessageElement() && !this.getMessageElement().getName().equals(tab.getMessageElement().getName()))
                    result = false;
                else if (this.getMenuItemElementCount() <= 0 && tab.getMenuItemElementCount() > 0)
                    result = false;
                else if (this.getMenuItemElementCount() > 0 && tab.getMenuItemElementCount() <= 0)
                    result = false;
                else if (this.getMenuItemElementCount() != tab.getMenuItemElementCount())
                    result = false;
                else
                {
                    if (this.getMenuItemElementCount() > 0)
                    {
                        MenuItemElement[] menuItems = this.getMenuItemElements();
                        for(int i=0;menuItems.length>i;i++)
                        {
                            if (tab.getMenuItemElement(menuItems[i].getName()) == null)
                                return false;                            
                        }                        
                    }
                    result = true;
                }
            }
        }
        return result;
    }
    
    /**
     * String.valueOf turns a null name into "null", so hashCode does not throw where equals would.
     */
    @Override
    public int hashCode()
    {
        // Built from name only, as equals does not compare the source doc id.
        return String.valueOf(this.getName()).hashCode();
    }
}
