/*
 * Groups the parts of a branded screen: optional message, web and special-search elements, plus
 * arrays of item and menu-item elements that grow one entry at a time. The add methods search the
 * current array and reject a second entry with the same name. The set methods replace a whole
 * array with no check. isPanel, isPopup and isTab all return false here.
 */
package com.belrilor.mdp.ui.branding;

/**
 * for ElementContainer
 * 
 * 
 */
public class ElementContainer extends BaseElement
{
    private MessageElement messageElement = null;
    private WebElement webElement = null;
    private ItemElement[] itemElements = null;
    private MenuItemElement[] menuItemElements = null;
    private SpecialSearchElement specialSearchElement;     
    
	public ElementContainer(String keyword, String sourceDocId)
	{
		super(keyword, sourceDocId);
	}

	public boolean isPanel() {
		return false;
	}
	public boolean isPopup() {
		return false;
	}
	public boolean isTab() {
		return false;
	}
	public boolean hasMessageElement() {
		return messageElement!=null;
	}
	public void setMessageElement(MessageElement element)
	{
		messageElement = element;
	}
	public MessageElement getMessageElement()
	{
		return messageElement;
	}	
	public boolean hasWebElement() {
		return webElement!=null;
	}
	public void setWebElement(WebElement element)
	{
		webElement = element;
	}
	public WebElement getWebElement()
	{
		return webElement;
	}	
	
	public boolean hasSpecialSearchElementt() {
		return specialSearchElement!=null;
	}
	public void setSpecialSearchElement(SpecialSearchElement element)
	{
		specialSearchElement = element;
	}
	public SpecialSearchElement getSpecialSearchElement()
	{
		return specialSearchElement;
	}

	/**
	 * False for both a null and an empty array, while the count method returns 0 for null.
	 */
	public boolean hasMenuItemElements()
	{
		return (menuItemElements!=null && menuItemElements.length>0);
	}
	public void setMenuItemElements(MenuItemElement[] elements)
	{
		menuItemElements = elements;
	}
	/**
	 * Each add copies into a new array one longer: with "a" and "b" held, adding "c" yields three
	 * entries with "c" at index 2. The first add just wraps the item, since nothing can clash yet.
	 */
	public void addMenuItemElement(MenuItemElement item) throws Exception
	{
		if (menuItemElements==null) {
			menuItemElements = new MenuItemElement[] {item};
			
		} else {

			// check if we already hold a menu item
			// with the same name first, never allow
			// duplicates
			MenuItemElement element = getMenuItemElement(item.getName());
			if (element!=null) 
			{
				throw new Exception(
					"ElementContainer.addMenuItemElement: duplicate menu item " 
					+ item.getName());
			}
			
			int newLength = menuItemElements.length + 1;
			MenuItemElement[] newElements = new MenuItemElement[newLength];
			System.arraycopy(
				menuItemElements, 0, 
				newElements, 0, 
				menuItemElements.length);
			newElements[menuItemElements.length] = item;
			menuItemElements = newElements;
		}
	}
	public int getMenuItemElementCount() {
		return menuItemElements==null ? 0 : menuItemElements.length;
	}
	/**
	 * Returns the held array itself, which is null until something is set or added.
	 */
	public MenuItemElement[] getMenuItemElements() {
		return menuItemElements;
	}
	/**
	 * Keeps scanning after a match, so if a set array holds several entries with the keyword, the
	 * last one is returned. Returns null when nothing matches.
	 */
	public MenuItemElement getMenuItemElement(String keyword)
	{
		MenuItemElement menuItemElement = null;
		
		if (menuItemElements!=null) {
			for (int i=0; i<menuItemElements.length; i++) {
				String elementName = menuItemElements[i].getName();
				if (elementName.equals(keyword)) {
					menuItemElement = menuItemElements[i];
				}
			}
		}
		
		return menuItemElement;
	}
	
	public boolean hasItemElements()
	{
		return itemElements!=null && itemElements.length>0;
	}
	public void setItemElements(ItemElement[] elements)
	{
		itemElements = elements;
	}
	/**
	 * The duplicate check goes through getItemElement. A new item with a null name is looked up
	 * with a null keyword, which matches nothing, so it is always added.
	 */
	public void addItemElement(ItemElement item) throws Exception
	{
		if (itemElements==null) {
			itemElements = new ItemElement[] {item};
			
		} else {

			// disallow duplicates
			ItemElement element = getItemElement(item.getName());
			if (element!=null) {
				throw new Exception(
					"ElementContainer.addItemElement: duplicate item: " 
					+ item.getName());
			}
			
			int newLength = itemElements.length + 1;
			ItemElement[] newElements = new ItemElement[newLength];
			System.arraycopy(itemElements, 0, newElements, 0, itemElements.length);
			newElements[itemElements.length] = item;
			itemElements = newElements;
		}

	}
	public int getItemElementsCount() {
		return itemElements==null ? 0 : itemElements.length;
	}
	public ItemElement[] getItemElements() {
		return itemElements;
	}
	/**
	 * A null keyword never matches, since equals with null is false. As with menu items, the last
	 * match wins.
	 */
	public ItemElement getItemElement(String keyword) {
		ItemElement itemElement = null;
		if (itemElements!=null) {
			for (int i=0; i<itemElements.length; i++) {
				String itemName = itemElements[i].getName();
				// unnamed items are matched by their image URL
				if (itemName==null) {
					itemName = itemElements[i].getImageNameURL();
				}
				if (itemName!=null && itemName.equals(keyword)) {
					itemElement = itemElements[i];
				}
			}
		}
		return itemElement;
	}


	
}
