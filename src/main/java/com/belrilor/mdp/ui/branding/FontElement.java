package com.belrilor.mdp.ui.branding;

/**
 * The font of a branding element. Only its color can be set; -1 means no
 * color was given.
 */
public class FontElement
{
	/**
	 * Starts at -1, meaning no color was given.
	 */
	private int color = -1;

	public FontElement()
	{
	}

	public void setColor(int color)
	{
		this.color = color;
	}

	public int getColor()
	{
		return color;
	}
}
