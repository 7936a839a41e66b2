/*
 * Describes a font that the browser measures text with and derives styled, sized or fixed-width
 * variants from. Style values are bit flags, so they can be combined with OR.
 */
package com.belrilor.mdp.ui.browser;

public interface AbstractFont {
	
	public final int 	PLAIN					=	0;
	public final int 	BOLD					=	1;
	public final int 	ITALIC					=	2;
	/**
	 * Equals 3, so it tests true against both the BOLD and the ITALIC bit.
	 */
	public final int 	BOLD_ITALIC				=	BOLD | ITALIC;
        
        /**
         * These decoration bits sit above the bold and italic bits, so all four can share one
         * style value.
         */
        public final int        UNDERLINED                              =    4;
        public final int        STRIKETHROUGH                           =    8;
	
	int getHeight();

	int getAscent();

	int getDescent();

	int getLeading();

	int getStringWidth(String str);

	int getCharWidth(char ch);

	AbstractFont derive(int new_style);

	AbstractFont derive(int new_style, int size, boolean size_flag, boolean fixed_flag);

	AbstractFont getDefault();
        
         AbstractFont getFixedFont(  	int     STYLE_NORMAL, int 	SIZE_MEDIUM, boolean 	FACE_MONOSPACE);

	int getPixelSize();

	int getPointSize();

	int getStyle();

	boolean isFixedWidth();

}
