/*
 * Holds one named special search: its input fields, its buttons, a description, a result limit
 * with its message, an icon URL and an optional splash element. Fields and buttons are kept in
 * arrays that grow one element at a time, by copying the old array into a Vector and back into a
 * new, longer array. The count getters report 0 while an array is still null. The array
 * constructor copies the fields but keeps the caller's button array itself, while the single-item
 * constructor wraps each non-null argument in a one-element array. iconUrl and splashElement are
 * not assigned anywhere in this class; because they are package-private, code in the same package
 * can set them.
 */
package com.belrilor.mdp.ui.branding;

import java.util.Vector;

public class SpecialSearchElement
{

    String name;
    String description;
    String iconUrl;
    /**
     * Stays 0 until setResultMaxLimit is called.
     */
    int resultMax;
    String resultMaxMessage;
    SpecialSearchField[] searchFieldElements;
    SpecialSearchButton[] searchButtons;
    SplashElement splashElement; 
    
    public static final String KEY_EXPLANATION_SHOWN = "/SpecialSearchElement/Explanation";
    
    public SpecialSearchElement(String name, 
            SpecialSearchField[] searchFieldElement,
            SpecialSearchButton[] searchButton)
    {
        this.name = name;
        // Fields are copied into a new array, so later writes to the caller's array do not show
        // here, and an empty array is stored as null.
        this.searchFieldElements = getMatchingSpecialSearchFields(searchFieldElement);
        // Buttons are not copied: this element and the caller share the same array until
        // addSpecialSearchButtons replaces it.
        this.searchButtons = searchButton;
    }

    public SpecialSearchElement(String name, SpecialSearchField searchFieldElement,
            SpecialSearchButton searchButton)
    {
        this.name = name;
        // A null argument leaves its array null, so the matching count getter returns 0 and the
        // array getter returns null.
        if (searchFieldElement != null)
        {
            searchFieldElements = new SpecialSearchField[1];
            searchFieldElements[0] = searchFieldElement;
        }
        if (searchButton != null)
        {
            searchButtons = new SpecialSearchButton[1];
            searchButtons[0] = searchButton;
        }
    }

    public String getName()
    {
        return name;
    }
    
    public void setResultMaxLimit(int limit)
    {
        resultMax = limit;
    }
    
    public int getResultMaxLimit()
    {
        return resultMax;
    }

    public void setResultMaxMessage(String message)
    {
        resultMaxMessage =  message;
    }

    public String getResultMaxMessage()
    {
        return resultMaxMessage;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }
    
    public String getIconUrl()
    {
        return iconUrl;
    }
    
    /**
     * True exactly when splashElement is non-null.
     */
    public boolean hasSplash()
    {
        boolean hasSplash = false;
        
        if (splashElement != null)
            hasSplash = true;
        
        return hasSplash;
    }

    public SplashElement getSplashElement()
    {
        return splashElement;
    }
    
    //---------------------------------------------------
    // copies the given search fields into a new array,
    // or returns null when there are none
    //---------------------------------------------------
    private SpecialSearchField[] getMatchingSpecialSearchFields(
            SpecialSearchField[] initialSearchFieldElements)
    {
        SpecialSearchField[] searchFieldElements;
        Vector newSpecialSearchFields = new Vector();
        
        // An empty array is treated like null and gives null, not a zero-length array; for example
        // {a, b} gives a new array {a, b} that holds the same field objects.
        if (initialSearchFieldElements != null && initialSearchFieldElements.length > 0)
        {
            int count = initialSearchFieldElements.length;
            for (int i = 0; i < count; i++)
            {
                newSpecialSearchFields.addElement(initialSearchFieldElements[i]);
            }
     
            searchFieldElements = new SpecialSearchField[newSpecialSearchFields.size()];
            newSpecialSearchFields.copyInto(searchFieldElements);
            // The temporary vector is cleared only after copyInto has moved its references into
            // the new array.
            newSpecialSearchFields.removeAllElements();
        }
        else
        {
            searchFieldElements = null;
        }
        return searchFieldElements;
    }
    
    /**
     * Appends by rebuilding the whole array, so each call copies all existing fields and accepts
     * null or duplicate fields. With two fields, the new one lands at index 2 of a new
     * three-element array, and an array handed out earlier by getSpecialSearchFields no longer
     * reflects the element.
     */
    public void addSpecialSearchField(SpecialSearchField searchFieldElement)
    {
        Vector newSpecialSearchFields = new Vector();
        if (searchFieldElements != null)
        {
            int count = searchFieldElements.length;
            for (int i = 0; i < count; i++)
            {
                newSpecialSearchFields.addElement(searchFieldElements[i]);
            }
        }
        newSpecialSearchFields.addElement(searchFieldElement);
 
        searchFieldElements = new SpecialSearchField[newSpecialSearchFields.size()];
        newSpecialSearchFields.copyInto(searchFieldElements);
        newSpecialSearchFields.removeAllElements();
    }
    
    public int getSpecialSearchFieldCount()
    {
        return searchFieldElements != null ? searchFieldElements.length : 0;
    }

    /**
     * Returns the internal array itself, or null, so a caller writing into it changes this
     * element.
     */
    public SpecialSearchField[] getSpecialSearchFields()
    {
        return searchFieldElements;
    }

    /**
     * Does no checking: an out-of-range index throws ArrayIndexOutOfBoundsException, and an
     * element with no fields throws NullPointerException.
     */
    public SpecialSearchField getSpecialSearchField(int index)
    {
        return searchFieldElements[index];
    }
    
    /**
     * Works like addSpecialSearchField for buttons; because it always builds a new array, the
     * array passed to the constructor is left unchanged.
     */
    public void addSpecialSearchButtons(SpecialSearchButton searchButton)
    {
        Vector newSearchButtons = new Vector();
        if (searchButtons != null)
        {
            int count = searchButtons.length;
            for (int i = 0; i < count; i++)
            {
                newSearchButtons.addElement(searchButtons[i]);
            }
        }
        newSearchButtons.addElement(searchButton);
 
        searchButtons = new SpecialSearchButton[newSearchButtons.size()];
        newSearchButtons.copyInto(searchButtons);
        newSearchButtons.removeAllElements();
    }
    
    public int getSpecialSearchButtonCount()
    {
        return searchButtons != null ? searchButtons.length : 0;
    }

    public SpecialSearchButton[] getSpecialSearchButtons()
    {
        return searchButtons;
    }
}
