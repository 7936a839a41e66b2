/*
 * Common state for branded UI elements: a name, the source document id, an optional font, and text
 * and background colors in which -1 means not set. Font color lives in the font object, apart from
 * textColor.
 */
package com.belrilor.mdp.ui.branding;

public class BaseElement 
{

	protected FontElement font;
	protected int textColor = -1;
	protected int backgroundColor = -1;
	protected String name;
	protected String sourceDocumentId;

	public BaseElement(String keyword, String sourceDocId)
	{
		this.name = keyword;
		this.sourceDocumentId = sourceDocId;
	}

	public String getName()
	{
		return this.name;
	}

	public String getSourceDocId()
	{
		return this.sourceDocumentId;
	}

	public void setFont(FontElement font)
	{
		this.font = font;
	}

	public FontElement getFont()
	{
		return this.font;
	}

	/**
	 * Creates a default FontElement on first use so the color has somewhere to go.
	 */
	public void setFontColor(int color)
	{
		if (font==null) {
			font = new FontElement();
		}
		font.setColor(color);
	}

	/**
	 * Returns -1 when no font exists, the same unset value the color fields use.
	 */
	public int getFontColor()
	{
		return font==null ? -1 : font.getColor();
	}
	
	public int getTextColor()
	{
		return textColor;
	}
	
	
	public int getBackgroundColor()
	{
		return backgroundColor;
	}
	
	
	public void setTextColor(int textColor)
	{
		this.textColor = textColor;
	}
	
    
    public void setBackgroundColor(int bgColor)
    {
    	backgroundColor = bgColor;    	
    }	
	

    /**
     * Only textColor is checked, so a color set through setFontColor does not count.
     */
    public boolean hasCustomTextColor()
    {
        return textColor != -1;
    }    	
}
